/*
 * WorkManager worker that runs the tomorrow-temperature check on the host executor and then
 * reports success. startWork builds a future through CallbackToFutureAdapter, and its resolver
 * posts a task to the host. That task stores the completer, shows a toast when debug toasts are
 * on, and calls finishWork. finishWork asks the temperature leap controller to check tomorrow's
 * temperature and then completes the future with success. A CompletionListener is attached to the
 * future on the worker executor.
 */
package yo.notification.temperatureleap;

import android.content.Context;
import android.widget.Toast;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import rs.lib.Logger;
import rs.lib.core.DebugFlags;
import rs.lib.core.Task;

import yo.host.Host;
import yo.host.future.HostFuture;
import yo.host.worker.WorkerExecutors;

public final class NotificationWorker extends ListenableWorker {
	private CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer;

	public NotificationWorker(Context appContext, WorkerParameters workerParams) {
		super(appContext, workerParams);
	}

	@Override
	public ListenableFuture<ListenableWorker.Result> startWork() {
		Logger.log("temperatureleap.NotificationWorker", "startWork");
		ListenableFuture<ListenableWorker.Result> future = CallbackToFutureAdapter.getFuture(new CallbackToFutureAdapter.Resolver<ListenableWorker.Result>() {
			@Override
			public Object attachCompleter(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
				// The value returned here becomes the future's debug label; here it is the
				// HostFuture of the posted task.
				return attach(completer);
			}


			public final HostFuture attach(final CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
				return Host.geti().execute(new Task() {
					@Override
					public void run() {
						// The completer is stored before finishWork runs, because finishWork reads
						// this field instead of taking the completer as an argument.
						NotificationWorker.this.completer = completer;
						if (DebugFlags.showToasts) {
							Toast.makeText(getApplicationContext(), "Tomorrow temperature check ...", Toast.LENGTH_LONG).show();
						}
						finishWork();
					}
				});
			}

		});
		future.addListener(new CompletionListener(), WorkerExecutors.INSTANCE.getExecutor());
		return future;
	}

	/**
	 * Precondition: completer was set by the task in startWork; otherwise it is null.
	 */
	private final void finishWork() {
		Host.geti().getTemperatureLeapController().checkTomorrowTemperature();
		this.completer.set(ListenableWorker.Result.success());
	}
}
