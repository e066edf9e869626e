/*
 * Binds a list of app tiles that all use one row layout. Each AppExperience item shows its name
 * and icon, plus a rating that the app computes from a SpeedResult once one is supplied; any other
 * item becomes an "add apps" tile. Taps on app tiles go to listener with the tapped views and the
 * position, and taps on the add tile go to addListener. setPerformance rebinds every row at once,
 * which also applies the current clickEnabled value.
 */
package meteor.test.and.grade.internet.connection.speee.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import meteor.test.and.grade.internet.connection.speee.R;
import meteor.test.and.grade.internet.connection.speee.customviews.CircularTextView;
import meteor.test.and.grade.internet.connection.speee.results.SpeedResult;
import meteor.test.and.grade.internet.connection.speee.results.apps.AppExperience;

public final class AppListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Set by the caller after construction; while it is null, tapping an app tile does nothing.
     */
    public OnAppClickListener listener;

    public OnAddClickListener addListener;

    /**
     * Mixed list: AppExperience entries become app tiles, and every other object is shown as the
     * add tile.
     */
    private List<Object> items;

    private Context context;

    /**
     * Null until setPerformance is called; while it is null, binding leaves the rating view as it
     * was.
     */
    private SpeedResult performanceResult;

    private int layoutResId = -1;

    /**
     * Read only while binding, so a change shows on rows bound afterwards, for example after
     * setPerformance rebinds them.
     */
    public boolean clickEnabled = false;

    /**
     * Used to size each tile; zero or a negative value keeps the width given by the layout.
     */
    private int columnWidth = -1;
    public AppListAdapter(List<Object> items, Context context, int columnWidth) {
        this.items = items;
        this.context = context;
        this.layoutResId = R.layout.fragement_speedtest_app_row;
        this.columnWidth = columnWidth;
    }

    public final void setPerformance(SpeedResult speedResult) {
        performanceResult = speedResult;
        notifyDataSetChanged();
    }

    @Override
    public final int getItemCount() {
        return items != null? items.size(): 0;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutResId, parent, false);

        if (columnWidth > 0) {
            LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linearLayout);
            if (linearLayout != null) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) linearLayout.getLayoutParams();
                if (params != null) {
                    // Each tile gets columnWidth divided by 2.8, truncated to an int; for example,
                    // 280 gives 100.
                    params.width = (int) (columnWidth / 2.8f);
                    linearLayout.setLayoutParams(params);
                }
            }
        }

        return new AppViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int index) {
        final AppViewHolder appHolder = (AppViewHolder)viewHolder;
        // Only positions 0 to 6 are bound
        if (index < 0 || index > 6) {
            return;
        }

        Object object = this.items.get(index);
        if (object instanceof AppExperience) {
            final AppExperience app = (AppExperience) object;
            if (app != null) {
                appHolder.nameView.setText(app.name);
                int resId = app.getIconResId(context);
                appHolder.logoView.setImageResource(resId);
                appHolder.logoView.setBackgroundResource(R.drawable.shape_circle_white);

                appHolder.itemView.setTag(app);

                // INVISIBLE rather than GONE keeps the tile's space the same whether or not the
                // rating shows.
                appHolder.performanceView.setVisibility(clickEnabled ? View.VISIBLE : View.INVISIBLE);
                if (performanceResult != null) {
                    appHolder.performanceView.setPerformance(app.rate(performanceResult));
                }

                // A new listener is set on every bind, so a recycled holder reports the index of
                // its latest bind.
                appHolder.backgroundView.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        if (listener != null) {
                            listener.onAppClick(appHolder.logoView,
                                    appHolder.nameView, index);
                        }
                    }
                });
            }
        } else {
            // The add tile resets the icon, background and rating visibility because a recycled
            // holder may have shown an app before.
            appHolder.nameView.setText(R.string.add_apps);
            appHolder.performanceView.setVisibility(View.INVISIBLE);
            appHolder.logoView.setImageResource(R.drawable.plus);
            appHolder.logoView.setBackgroundResource(R.drawable.circle_transparent_white_border);

            appHolder.backgroundView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    if (addListener != null) {
                        addListener.onAddClick();
                    }
                }
            });
        }
    }

    /**
     * Looks up the four child views once per inflated row, so binding does not search the view
     * tree again.
     */
    public static final class AppViewHolder extends RecyclerView.ViewHolder {
        public View backgroundView;
        public ImageView logoView;
        public TextView nameView;
        public CircularTextView performanceView;

        public AppViewHolder(View view) {
            super(view);
            logoView = (ImageView)view.findViewById(R.id.ivAppLogo);
            nameView = (TextView)view.findViewById(R.id.tvName);
            backgroundView = view.findViewById(R.id.background);
            performanceView = (CircularTextView)view.findViewById(R.id.ctvPerformance);
        }
    }

    public interface OnAppClickListener {
        /**
         * index is the adapter position of the tapped tile.
         */
        public void onAppClick(View logoView, View nameView, int index);
    }

    public interface OnAddClickListener {
        public void onAddClick();
    }


}
