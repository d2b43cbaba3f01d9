/*
 * A ValueEvent whose value is a delta; getDelta returns that value unchanged.
 */
package rs.lib.data;

import rs.lib.g.ValueEvent;

public class DeltaEvent extends ValueEvent {
    public DeltaEvent(String type, Object delta) {
        super(type, delta);
    }

    public Object getDelta() {
        return value;
    }
}
