package rs.lib.core;

import rs.lib.l.Job;

/**
 * A piece of work that the host runs.
 */
public interface Task extends Job {
}
