/*
 * Event here is rs.lib.l.b.Event itself, not a subclass.
 */
package rs.lib.core.event

typealias Event = rs.lib.l.b.Event
