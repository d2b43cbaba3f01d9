/*
 * EventListener here is rs.lib.l.b.EventListener itself, under a second package.
 */
package rs.lib.core.event

typealias EventListener<T> = rs.lib.l.b.EventListener<T>
