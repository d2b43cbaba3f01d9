/*
 * An Event that also carries one value of any type, set at creation.
 */
package rs.lib.g;

import rs.lib.l.b.Event;

public class ValueEvent extends Event {
    public final Object value;

    public ValueEvent(String type, Object value) {
        super(type);
        this.value = value;
    }
}
