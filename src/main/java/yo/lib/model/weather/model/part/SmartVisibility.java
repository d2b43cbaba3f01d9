/*
 * Wraps a raw visibility reading that is NaN when absent; set copies only the float, so the two
 * objects stay independent.
 */
package yo.lib.model.weather.model.part;

import yo.lib.model.yodata.YoNumber;

/**
 * Visibility in metres.
 */
public class SmartVisibility {
    public final YoNumber raw = new YoNumber();

    public boolean isProvided() {
        return raw.isProvided();
    }

    public void set(SmartVisibility other) {
        raw.value = other.raw.value;
    }
}
