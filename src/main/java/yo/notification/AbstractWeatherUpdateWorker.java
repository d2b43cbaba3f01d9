package yo.notification;

import android.content.Context;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import rs.lib.Logger;

import yo.host.worker.WorkerExecutors;

/**
 * A worker that updates weather. startWork() runs doOnStartWork() off the main thread, on the
 * workers' executor; doOnStartWork() hands the update's future to onFinished(). The work then ends
 * as retry when shouldRetry() says so, as failure when hasFailed() does (so that the work chained
 * after it doesn't run), else as success.
 */
public abstract class AbstractWeatherUpdateWorker extends ListenableWorker {
	private final String myLogTag;

	public AbstractWeatherUpdateWorker(String logTag, Context appContext, WorkerParameters workerParams) {
		super(appContext, workerParams);
		myLogTag = logTag;
	}

	@Override
	public ListenableFuture<ListenableWorker.Result> startWork() {
		Logger.log(myLogTag, "startWork");
		return CallbackToFutureAdapter.getFuture(completer -> {
			WorkerExecutors.INSTANCE.getExecutor().execute(() -> {
				try {
					doOnStartWork();
					completer.set(shouldRetry() ? ListenableWorker.Result.retry()
							: hasFailed() ? ListenableWorker.Result.failure() : ListenableWorker.Result.success());
				} catch (Throwable e) {
					completer.setException(e);
				}
			});
			return myLogTag;
		});
	}

	protected abstract void doOnStartWork();

	protected abstract void onFinished(ListenableFuture<ListenableWorker.Result> future);

	protected abstract boolean shouldRetry();

	protected abstract boolean hasFailed();
}
