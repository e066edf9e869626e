/*
 * Lists stored speed-test results for a chosen time period, with a header giving the result count
 * and a data total. onCreateView looks up the views, reports the fragment to its host, registers
 * it as the time slider's listener and calls reload. Each slider change goes through onProgress
 * into reload, which queries SpeedDatabase for the period, fills the adapter and switches between
 * list and empty text. onPause clears each adapter item's listener and then cancels the items.
 */
package meteor.test.and.grade.internet.connection.speee.history;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;

import meteor.test.and.grade.internet.connection.speee.R;
import meteor.test.and.grade.internet.connection.speee.adapters.HistoryAdapter;
import meteor.test.and.grade.internet.connection.speee.callback.FragmentListener;
import meteor.test.and.grade.internet.connection.speee.callback.ProgressListener;
import meteor.test.and.grade.internet.connection.speee.callback.SelectListener;
import meteor.test.and.grade.internet.connection.speee.customviews.TimeSlider;
import meteor.test.and.grade.internet.connection.speee.storage.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speee.results.ConnectionInfo;
import meteor.test.and.grade.internet.connection.speee.results.SpeedResult;
import meteor.test.and.grade.internet.connection.speee.swipe.SwipeDeleteCallback;
import meteor.test.and.grade.internet.connection.speee.tracking.AppUtils;
import meteor.test.and.grade.internet.connection.speee.tracking.DateFormatter;
import meteor.test.and.grade.internet.connection.speee.tracking.ErrorLogger;

public final class HistoryFragment
        extends Fragment
        implements ProgressListener {
    public HistoryAdapter adapter;
    public List<SpeedResult> items;
    /**
     * Picks the query range in reload: 0 is a day, 1 a week, 2 a month, and any other value three
     * months, so the default of 2 starts on the month view.
     */
    private int selectedPeriod = 2;
    private TextView headerView;
    private RecyclerView recyclerView;
    public SelectListener dataSource;
    private TextView noResultsView;

    /**
     * The page number is only stored in the arguments bundle under the key "object".
     */
    public static HistoryFragment newInstance(int page) {
        Bundle bundle = new Bundle();
        bundle.putInt("object", page);
        HistoryFragment historyFragment = new HistoryFragment();
        historyFragment.setArguments(bundle);
        return historyFragment;
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_history, viewGroup, false);
        // The host context must implement FragmentListener, or the cast in the following call
        // throws ClassCastException.
        this.noResultsView = (TextView) view.findViewById(R.id.tvNoResults);
        ((FragmentListener) this.getContext()).onFragmentChanged(this);
        this.recyclerView = (RecyclerView) view.findViewById(R.id.recyclerViewHistory);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));
        ((TimeSlider) view.findViewById(R.id.timeSlider)).setOnTimeSliderValueChange(this);
        this.headerView = (TextView) view.findViewById(R.id.tvHistoryListHeader);
        // Runs last because reload uses the recycler, header and no-results views found above.
        this.reload();
        return view;
    }

    private void updateHeader(List<SpeedResult> speeds) {
        // The shown figure is the summed download bytes divided by 1000 with integer division, so
        // a total of 2,499 displays as 2.
        long dataUsed = 0L;
        for (SpeedResult speed : speeds) {
            dataUsed += speed.getDownloadBytes();
        }
        // The literal text stays as the fallback when getString throws IllegalStateException; the
        // exception is logged and the header still gets a value.
        String value = String.format("%d Results | %d MB of data used", speeds.size(), dataUsed / 1000L);
        try {
            value = String.format(this.getString(R.string.data_used_header), speeds.size(), dataUsed / 1000L);
        } catch (IllegalStateException e) {
            ErrorLogger.logException(e);
        }
        this.headerView.setText(value);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Listeners are cleared before cancelAll, so the cancelled items are left without a
        // listener to call back into.
        if (this.adapter != null) {
            HistoryAdapter historyAdapter = this.adapter;
            if (historyAdapter.items != null) {
                Iterator<ConnectionInfo> iterator = historyAdapter.items.iterator();
                while (iterator.hasNext()) {
                    ConnectionInfo item = iterator.next();
                    item.listener = null;
                }
                HistoryAdapter.cancelAll(historyAdapter.items);
            }
        }
    }

    @Override
    public final void onProgress(int value) {
        // Only a change of value reloads; reporting the same period twice does no query.
        if (this.selectedPeriod != value) {
            this.selectedPeriod = value;
            this.reload();
        }
    }

    public final void reload() {
        // When AppUtils reports the fragment not ready, nothing is loaded, but a period already
        // set in onProgress is kept for the next reload.
        if (!AppUtils.isFragmentReady(this)) {
            return;
        }
        SpeedDatabase.getInstance();
        this.items = null;
        switch (this.selectedPeriod) {
            case 0: {
                this.items = SpeedDatabase.getSpeedsSince(DateFormatter.TimeRange.DAY);
                break;
            }
            case 1: {
                this.items = SpeedDatabase.getSpeedsSince(DateFormatter.TimeRange.WEEK);
                break;
            }
            case 2: {
                this.items = SpeedDatabase.getSpeedsSince(DateFormatter.TimeRange.MONTH);
                break;
            }
            default: {
                this.items = SpeedDatabase.getSpeedsSince(DateFormatter.TimeRange.THREE_MONTHS);
                break;
            }
        }
        // The adapter and swipe-to-delete helper are created once for each list view. Later reloads
        // only swap the adapter's items, so the helper is never attached twice.
        if (this.adapter == null || this.recyclerView.getAdapter() == null) {
            this.adapter = new HistoryAdapter(this.items, this.dataSource, this.getActivity());
            this.recyclerView.setAdapter(this.adapter);
            new ItemTouchHelper(new SwipeDeleteCallback(this.adapter, this.getContext())).attachToRecyclerView(this.recyclerView);
        } else {
            this.adapter.replaceItems(items);
        }
        // The header is updated even for an empty result, showing a count of 0 before it is hidden
        // below.
        this.updateHeader(this.items);
        boolean isEmpty = this.items.isEmpty();
        // An empty period hides the list and header and
        // shows only the no-results text.
        this.recyclerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        this.headerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        isEmpty = this.items.isEmpty();
        this.noResultsView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }
}
