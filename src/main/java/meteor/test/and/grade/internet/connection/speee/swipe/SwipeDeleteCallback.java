/*
 * Lets a RecyclerView row be swiped toward its start edge, with no dragging or long-press drag.
 * When the swipe completes, it passes the adapter position to the SwipeListener. While a row of
 * view type 0 is swiped, the class draws that row itself: it fades and shifts the row, fills the
 * uncovered strip with gray and draws a white bin icon. The icon slides in with the finger until
 * it reaches a fixed margin. clearView restores the row's opacity after the swipe.
 */
package meteor.test.and.grade.internet.connection.speee.swipe;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import meteor.test.and.grade.internet.connection.speee.R;
import meteor.test.and.grade.internet.connection.speee.tracking.AppUtils;

/**
 * Swipe Delete implementation of ItemTouchHelper
 * Supports custom background and icons
 */
public final class SwipeDeleteCallback extends ItemTouchHelper.Callback {

    private Drawable background;
    private Drawable deleteIcon;
    private int iconMargin;
    private int swipeThreshold;

    /**
     * Receives only the adapter position. Removing the item from the adapter is left to the
     * listener.
     */
    private final SwipeListener listener;

    public SwipeDeleteCallback(SwipeListener listener, Context context) {

        this.listener = listener;

        background = new ColorDrawable(ContextCompat.getColor(context, R.color.gray));
        deleteIcon = ContextCompat.getDrawable(context, R.drawable.ic_bin);
        deleteIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        // The margin is 10% of the screen width, and the threshold is twice that. For example, a
        // 1080 px screen gives a 108 px margin and a 216 px threshold.
        iconMargin = (int) ((AppUtils.getScreenWidth() * 0.10));
        // The icon keeps sliding until the swipe passes this distance, then stays put at
        // iconMargin from the right edge.
        swipeThreshold = iconMargin * 2;
    }

    /**
     * START is the left edge in left-to-right layouts, so dX is negative during a swipe.
     */
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // movement flags: swipe only, no drag
        return makeMovementFlags(0, ItemTouchHelper.START);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Returning false means no move ever happens, so items are never reordered.
        return false;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // getAdapterPosition can return RecyclerView.NO_POSITION (-1) if the adapter changed
        // mid-swipe, and that value is passed on as is.
        listener.onSwiped(viewHolder.getAdapterPosition());
    }

    @Override
    public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

        // Holders with a non-zero view type get no drawing at all, not even the base class
        // drawing.
        if (viewHolder.getItemViewType() != 0) return;

        // swiping
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Get RecyclerView item from the ViewHolder
            View itemView = viewHolder.itemView;

            // fade slightly
            float alpha = 1.0f - Math.abs(dX) / viewHolder.itemView.getWidth();
            // Alpha drops in step with the swipe distance. With dX -270 on a 1080 px row it is
            // 0.75, and it reaches 0 at a full-width swipe.
            viewHolder.itemView.setAlpha(alpha);

            // follow swipe
            viewHolder.itemView.setTranslationX(dX);

            // draw background
            background.setBounds(
                    itemView.getRight() + (int) dX,
                    itemView.getTop(),
                    itemView.getRight(),
                    itemView.getBottom());

            // The background spans from right+dX to the right edge, which is the strip the shifted
            // row has uncovered.
            background.draw(canvas);

            // calculate icon place
            int itemHeight = itemView.getBottom() - itemView.getTop();
            int intrinsicWidth = deleteIcon.getIntrinsicWidth();
            int intrinsicHeight = deleteIcon.getIntrinsicHeight();

            // The icon's resting spot is iconMargin in from the right edge, centred vertically. A
            // 48 px icon on a row whose right edge is at 1080, with a 108 px margin, spans x 924
            // to 972. On a 200 px high row it sits 76 px below the top.
            int deleteIconLeft = itemView.getRight() - iconMargin - intrinsicWidth;
            int deleteIconRight = itemView.getRight() - iconMargin;
            int deleteIconTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
            int deleteIconBottom = deleteIconTop + intrinsicHeight;

            // Before the threshold, the icon is shifted right by threshold+dX. At dX -100 it moves
            // 116 px to x 1040, and from dX -216 onward it stays at 924.
            if (dX > -swipeThreshold) {
                deleteIconLeft += swipeThreshold + (int) dX;
                deleteIconRight += swipeThreshold + (int) dX;
            }

            // draw icon
            deleteIcon.setBounds(
                    deleteIconLeft,
                    deleteIconTop,
                    deleteIconRight,
                    deleteIconBottom);

            deleteIcon.draw(canvas);
            // Returning here skips super.onChildDraw, since this method already set the row's
            // translation.
            return;
        }

        // Idle and drag states, and swipes on type-0 rows that are not in swipe state, fall
        // through to the default drawing.
        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // super.clearView resets the translation. The alpha set in onChildDraw has to be restored
        // here, or the row would stay faded once reused.
        viewHolder.itemView.setAlpha(1f);
    }

}
