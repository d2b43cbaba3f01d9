package yo.lib.model.weather;

import rs.lib.l.e.TaskItem;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheRecord;

/**
 * Gets the record of its request: from the cache, or downloaded when the cache lacks it or its
 * record has expired. The cached record stays when the download fails; the record is null when
 * neither has it.
 */
public class WeatherRecordLoadTask extends TaskItem {
    private final WeatherRequest myRequest;
    private WeatherCacheRecord myRecord;

    public WeatherRecordLoadTask(WeatherRequest request) {
        myRequest = request;
    }

    public WeatherCacheRecord getRecord() {
        return myRecord;
    }

    @Override
    protected void doStart() {
        WeatherCache cache = WeatherManager.geti().getCache();
        cache.asyncRequestRecord(myRequest, record -> {
            if (isFinished()) return;
            if (record != null && !record.isExpired()) {
                myRecord = record;
                done();
                return;
            }
            WeatherLoadTask load = new WeatherLoadTask(myRequest);
            load.onFinishCallback = e -> {
                myRecord = cache.findRecord(myRequest);
                done();
            };
            load.start();
        });
    }
}
