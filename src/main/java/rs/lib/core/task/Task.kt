/*
 * Task in this package means TaskItem, not the parent Task of rs.lib.l.e.
 */
package rs.lib.core.task

typealias Task = rs.lib.l.e.TaskItem
