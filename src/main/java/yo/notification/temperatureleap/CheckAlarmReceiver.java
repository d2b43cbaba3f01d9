/*
 * Handles an alarm broadcast by queuing a CheckAlarmTask on the host executor, which runs the
 * temperature leap controller's alarm check.
 */
package yo.notification.temperatureleap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import yo.host.Host;

public final class CheckAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Host.geti().execute(new CheckAlarmTask());
    }
}
