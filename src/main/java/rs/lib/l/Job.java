/*
 * Work with one entry point; ThreadController.queue posts it to a thread.
 */
package rs.lib.l;

public interface Job {
    void run();
}
