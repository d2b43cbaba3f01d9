/*
 * An event is its type string; CHANGE names the "change" type.
 */
package rs.lib.l.b;

public class Event {
    public static final String CHANGE = "change";

    public final String type;

    public Event(String type) {
        this.type = type;
    }
}
