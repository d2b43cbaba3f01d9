package yo.lib.model.yodata;

/**
 * A float reading; NaN when it isn't provided.
 */
public class YoNumber {
    public float value = Float.NaN;

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public boolean isNan() {
        return Float.isNaN(value);
    }

    public boolean isProvided() {
        return !isNan();
    }

    /**
     * Moves the value the given part of the way to the other's, 0 staying here and 1 reaching it.
     */
    public void interpolate(YoNumber other, float part) {
        value += (other.value - value) * part;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
