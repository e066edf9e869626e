/*
 * Lists saved speed results as history rows, wrapping each SpeedResult in a ConnectionInfo whose
 * time-ago text and rating the row shows. Each bound row registers its holder as that
 * ConnectionInfo's listener, so later text updates arrive through onText and fade in, and
 * rebinding moves that link to the new item. A swipe deletes the result from SpeedDatabase, stops
 * its ConnectionInfo, removes the row and tells the hosting ItemListener, while tapping a row
 * hands its item to the shared SelectListener.
 */
package meteor.test.and.grade.internet.connection.speee.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import meteor.test.and.grade.internet.connection.speee.Application;
import meteor.test.and.grade.internet.connection.speee.R;
import meteor.test.and.grade.internet.connection.speee.callback.ItemListener;
import meteor.test.and.grade.internet.connection.speee.callback.SelectListener;
import meteor.test.and.grade.internet.connection.speee.callback.TextListener;
import meteor.test.and.grade.internet.connection.speee.customviews.CircularTextView;
import meteor.test.and.grade.internet.connection.speee.storage.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speee.results.ConnectionInfo;
import meteor.test.and.grade.internet.connection.speee.results.SpeedResult;
import meteor.test.and.grade.internet.connection.speee.swipe.SwipeListener;
import meteor.test.and.grade.internet.connection.speee.tracking.AppUtils;
import meteor.test.and.grade.internet.connection.speee.tracking.LayoutUtils;

public final class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SwipeListener {
    /**
     * Static, so all instances share it; each new adapter replaces the listener that row taps in
     * earlier adapters also use.
     */
    static SelectListener callback;
    public List<ConnectionInfo> items = new ArrayList<>();
    /**
     * Set only when the constructor's context implements ItemListener; otherwise swipes are not
     * reported.
     */
    private ItemListener activityListener;

    public HistoryAdapter(List<SpeedResult> speedResults, SelectListener selectListener, Context context) {
        if(items == null) {
            items = new ArrayList<>();
        }
        callback = selectListener;
        if(context != null && context instanceof ItemListener)
            activityListener = (ItemListener)context;
        updateItems(speedResults);
    }


    /**
     * index must be a current position in items. The database row is deleted before the list
     * entry, and the deleted result is still passed to the activity listener afterwards.
     */
    @Override public void onSwiped(int index) {
        ConnectionInfo item = items.get(index);
        SpeedResult speedResult = item.result;

        SpeedDatabase.getInstance();
        SpeedDatabase.deleteSpeed(speedResult.rowId);

        // The item is stopped before it is dropped from the list, just as replaceItems stops every
        // old item.
        item.stop();
        HistoryAdapter.this.items.remove(index);
        notifyItemRangeRemoved(index, 1);
        if (activityListener != null) {
            activityListener.onItemSelected(speedResult);
        }
    }

    /**
     * Stops each given item but leaves the list itself unchanged.
     */
    public static void cancelAll(List<ConnectionInfo> mercury) {
        for (ConnectionInfo mercuryConnections: mercury) {
            mercuryConnections.stop();
        }
    }

    public final void replaceItems(List<SpeedResult> speedResults) {
        cancelAll(items);

        updateItems(speedResults);
    }

    /**
     * A null list leaves the rows as they were. Otherwise all old rows are reported as removed and
     * the new ones as inserted from 0; for example, 3 old and 5 new results give a removal of 0 to
     * 2 and an insertion of 0 to 4. Old items are not stopped here, which is why replaceItems
     * calls cancelAll first.
     */
    private void updateItems(List<SpeedResult> speedResults) {
        if (speedResults != null) {
            int pastSize = items.size();
            int size = speedResults.size();
            items.clear();
            notifyItemRangeRemoved(0, pastSize);
            for (SpeedResult speedResult: speedResults) {
                ConnectionInfo mercuryConnections = new ConnectionInfo(speedResult);
                items.add(mercuryConnections);
            }
            notifyItemRangeInserted(0, size);
        }
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the application context rather than the parent's, so the row takes the
        // application's theme.
        Context context = Application.getAppContext();
        View view = LayoutInflater.from(context).inflate(R.layout.history_row_header,parent, false);
        return new HistoryViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder h, final int position) {
        final HistoryViewHolder holder = (HistoryViewHolder) h;
        if (holder == null || items.isEmpty()) {
            return;
        }
        final ConnectionInfo info = items.get(position);
        if(info == null || info.result == null || info == null){
            return;
        }
        // The row this holder showed before stops sending its time-ago updates here.
        if (holder.item != null && holder.item.listener == holder) {
            holder.item.listener = null;
        }
        holder.item = info;
        holder.item.listener = holder;
        holder.nameEdit.setText(holder.item.result.getDisplayName());
        holder.nameText.setText(holder.item.result.getDisplayName());
        // Shows the item's current text now; later changes arrive through onText while this holder
        // stays linked.
        holder.timeAgoText.setText(holder.item.currentValue);

        holder.performanceView.setPerformance(holder.item.overallRating);
        // The click captures info rather than holder.item, so it selects the item from this bind;
        // the keyboard is hidden before selecting.
        holder.headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                AppUtils.hideKeyboard(view);
                if(callback != null) {
                    callback.onSelect(info);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return (items != null && !items.isEmpty()) ? items.size() : 0;
    }

    /**
     * Every row uses the same header layout, so one view type is enough.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * Also serves as the TextListener of the ConnectionInfo it shows, so updates reach it directly
     * while it is linked to that item.
     */
    public static final class HistoryViewHolder extends RecyclerView.ViewHolder implements TextListener {
        public TextView nameText;
        ConnectionInfo item;
        LinearLayout layoutRow;
        RelativeLayout headerLayout;
        EditText nameEdit;
        TextView timeAgoText;
        CircularTextView performanceView;

        HistoryViewHolder(View view) {
            super(view);
            layoutRow = (LinearLayout)view.findViewById(R.id.layoutRow);
            nameEdit = (EditText)view.findViewById(R.id.etName);
            nameText = (TextView)view.findViewById(R.id.tvName);
            timeAgoText = (TextView)view.findViewById(R.id.tvTimeAgo);
            performanceView = (CircularTextView)view.findViewById(R.id.ctvPerformance);
            headerLayout = (RelativeLayout)view.findViewById(R.id.layoutHistoryRowHeader);
            // Text alignment follows the layout direction, read once when the holder is created.
            boolean rtl = LayoutUtils.isRtl(Application.getAppContext());
            if (rtl) {
                nameEdit.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                nameText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            } else {
                nameEdit.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                nameText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            }
        }

        @Override
        public void onText(final String text) {
            AlphaAnimation outAnimation = new AlphaAnimation(1f, 0f);
            outAnimation.setDuration(250);
            outAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {
                }

                @Override public void onAnimationEnd(Animation animation) {
                    timeAgoText.setText(String.valueOf(text));
                    AlphaAnimation inAnimation = new AlphaAnimation(0f, 1f);
                    inAnimation.setDuration(250);
                    timeAgoText.startAnimation(inAnimation);
                }

                @Override public void onAnimationRepeat(Animation animation) {
                }
            });
            timeAgoText.startAnimation(outAnimation);
        }
    }
}
