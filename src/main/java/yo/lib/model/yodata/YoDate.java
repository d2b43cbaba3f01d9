package yo.lib.model.yodata;

/**
 * A GMT time in ms; 0 when it isn't provided.
 */
public class YoDate {
    public long value;
}
