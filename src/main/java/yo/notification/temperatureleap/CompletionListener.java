package yo.notification.temperatureleap;

import rs.lib.Logger;

/**
 * Logs that NotificationWorker's future has completed, the temperature check having run.
 */
final class CompletionListener implements Runnable {
	@Override
	public void run() {
		Logger.log("temperatureleap.NotificationWorker", "finished");
	}
}
