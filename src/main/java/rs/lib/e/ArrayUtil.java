/*
 * filter writes each list item into the Condition's item field, calls condition(), and keeps the
 * accepted items in order.
 */
package rs.lib.e;

import java.util.ArrayList;
import java.util.List;

public class ArrayUtil {
    public abstract static class Condition<T> {
        protected T item;

        protected abstract boolean condition();
    }

    /**
     * The items for which the condition holds, in their order.
     */
    public static <T> List<T> filter(List<T> list, Condition<T> condition) {
        List<T> result = new ArrayList<>();
        for (T item : list) {
            // One Condition object is reused, so item is overwritten on each pass.
            condition.item = item;
            if (condition.condition()) result.add(item);
        }
        return result;
    }
}
