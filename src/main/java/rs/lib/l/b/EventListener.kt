/*
 * A fun interface, so a lambda can listen; Signal.dispatch() may pass null.
 */
package rs.lib.l.b

fun interface EventListener<T> {
    fun onEvent(e: T?)
}
