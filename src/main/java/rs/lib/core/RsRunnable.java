/*
 * A Job base for subclasses, which supply run().
 */
package rs.lib.core;

import rs.lib.l.Job;

public abstract class RsRunnable implements Job {
}
