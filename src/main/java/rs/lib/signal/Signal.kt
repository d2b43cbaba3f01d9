/*
 * Signal here is the rs.lib.g.Signal class itself, under another package.
 */
package rs.lib.signal

typealias Signal<T> = rs.lib.g.Signal<T>
