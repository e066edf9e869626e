package meteor.test.and.grade.internet.connection.speee.activities;

import android.view.MotionEvent;
import android.view.View;

final class AppChooserActivity$2 implements View.OnTouchListener {

    final AppChooserActivity activity;

    /**
     * Raw screen coordinates become the view's position, so its top-left corner follows the
     * finger.
     */
    private static void moveView(View view, MotionEvent motionEvent) {
        view.setX(motionEvent.getRawX());
        view.setY(motionEvent.getRawY());
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // Action 0 is ACTION_DOWN and 2 is ACTION_MOVE; every event is consumed by returning true,
        // handled or not.
        switch (motionEvent.getAction()) {
        default:
            return true;

        case 0:
            moveView(view, motionEvent);
            return true;

        case 2:
            moveView(view, motionEvent);
            break;
        }
        return true;
    }

    AppChooserActivity$2(final AppChooserActivity activity) {
        this.activity = activity;
    }
}
