/*
 * An immutable id and message pair that TaskItem.errorFinish keeps; toString joins them as "id:
 * message".
 */
package rs.lib;

public class ServiceError {
    private final String id;
    private final String message;

    public ServiceError(String id, String message) {
        this.id = id;
        this.message = message;
    }

    public String getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return id + ": " + message;
    }
}
