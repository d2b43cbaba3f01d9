package rs.lib.g

import rs.lib.l.b.EventListener

/**
 * Calls its listeners in the order they were added. A listener removed while a dispatch runs is
 * not called by that dispatch, and one added meanwhile is called from the next dispatch on.
 */
class Signal<T> {
    private val listeners = ArrayList<EventListener<T>>()

    fun add(listener: EventListener<T>) {
        listeners.add(listener)
    }

    fun remove(listener: EventListener<T>) {
        listeners.remove(listener)
    }

    @JvmOverloads
    fun dispatch(e: T? = null) {
        for (listener in listeners.toTypedArray()) {
            if (listeners.contains(listener)) listener.onEvent(e)
        }
    }
}
