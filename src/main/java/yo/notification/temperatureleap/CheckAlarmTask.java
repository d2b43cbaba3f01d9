/*
 * Runs the temperature leap controller's onCheckAlarm when the host executor executes it.
 */
package yo.notification.temperatureleap;

import rs.lib.core.Task;

import yo.host.Host;

public final class CheckAlarmTask implements Task {
	CheckAlarmTask() {
	}

	@Override
	public void run() {
		Host.geti().getTemperatureLeapController().onCheckAlarm();
	}
	
}
