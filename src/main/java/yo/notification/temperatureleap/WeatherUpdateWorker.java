/*
 * Worker that refreshes the weather for the temperature leap check through the shared
 * AbstractWeatherUpdateWorker flow. doOnStartWork starts the controller's weather update and
 * passes the resulting future straight to onFinished. The decisions on retrying and on failure are
 * delegated to the controller, which is looked up once when the worker is constructed.
 */
package yo.notification.temperatureleap;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import rs.lib.Logger;
import rs.lib.util.ObjectUtil;

import yo.host.Host;
import yo.notification.AbstractWeatherUpdateWorker;

public final class WeatherUpdateWorker extends AbstractWeatherUpdateWorker {
	private static final String TAG = "TemperatureLeapCheckWeatherUpdateWorker";
	private final TemperatureLeapNotificationController controller;

	public WeatherUpdateWorker(Context appContext, WorkerParameters workerParams) {
		super(TAG, appContext, workerParams);
		this.controller = Host.geti().getTemperatureLeapController();
	}

	@Override
	protected void doOnStartWork() {
		Logger.logf(TAG, "doOnStartWork");
		this.onFinished(this.controller.updateWeather());
	}

	@Override
	protected void onFinished(ListenableFuture<ListenableWorker.Result> future) {
		try {
			boolean cancelled = future.isCancelled();
			// future.get() blocks until the update finishes, so onFinished waits for the weather
			// update on the calling thread; a cancelled future is not read.
			ListenableWorker.Result result = cancelled?null:future.get();
			Logger.log(TAG, "onFinished: cancelled=" + cancelled + ", result=" + result);
			// A cancelled run (null result) and any result other than failure() do not report failure.
			if(!ObjectUtil.equal(result, ListenableWorker.Result.retry())) {
				// Only an explicit failure() result notifies the controller; a retry() result is
				// excluded by the outer check.
				if(result != null && ObjectUtil.equal(result, ListenableWorker.Result.failure())) {
					this.controller.onWeatherUpdateFailed();
				}

			}
		} catch (Throwable thrown) {
			// Checked exceptions from get(), such as ExecutionException or InterruptedException,
			// leave unwrapped through rethrow.
			throw rethrow(thrown);
		}
	}

	@Override
	protected boolean shouldRetry() {
		return this.controller.shouldRetryWeatherUpdate();
	}

	@Override
	protected boolean hasFailed() {
		return this.controller.hasWeatherUpdateFailed();
	}

	// Lets checked exceptions from future.get() propagate unchanged
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Type erasure makes the cast to T a no-op at run time, so the original Throwable is
		// thrown as it is. The RuntimeException return type only lets callers write throw
		// rethrow(...).
		throw (T) thrown;
	}
}
