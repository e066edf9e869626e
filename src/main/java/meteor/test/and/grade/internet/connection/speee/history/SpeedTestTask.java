package meteor.test.and.grade.internet.connection.speee.history;

import android.os.AsyncTask;

import com.opensignal.datacollection.measurements.p;

import meteor.test.and.grade.internet.connection.speee.results.SpeedResult;
import meteor.test.and.grade.internet.connection.speee.storage.SpeedDatabase;

/**
 * Stores the executor's finished measurement as a new speed row and reads the row back. The
 * callback runs on the UI thread with the row id, or -1 and a null result when nothing was stored.
 */
public class SpeedTestTask extends AsyncTask<Void, Void, Long> {
    private final p executor;
    private final ResultCallback callback;
    private SpeedResult result;

    public interface ResultCallback {
        void onSpeedResult(long id, SpeedResult result);
    }

    public SpeedTestTask(p executor, ResultCallback callback) {
        this.executor = executor;
        this.callback = callback;
    }

    @Override
    protected Long doInBackground(Void... params) {
        SpeedDatabase.getInstance();
        long id = SpeedDatabase.insertSpeed(executor.b());
        if (id != -1) {
            result = SpeedDatabase.getSpeedById(id);
        }
        return id;
    }

    @Override
    protected void onPostExecute(Long id) {
        callback.onSpeedResult(id, result);
    }
}
