package meteor.test.and.grade.internet.connection.speee.activities;

import android.content.Intent;
import android.view.View;

import meteor.test.and.grade.internet.connection.speee.tracking.AnalyticsTracker;

/**
 * Logs the request, then opens MessageMonsterActivity with a REQUEST_MORE_APPS extra.
 */
final class AppChooserActivity$3 implements android.view.View.OnClickListener {

    final AppChooserActivity activity;

    AppChooserActivity$3(AppChooserActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Empty label and value -1 are sent with this event.
        AnalyticsTracker.INSTANCE.sendEvent("AppChooserActivity", "Request more apps", "", -1L);
        Intent intent = new Intent(activity, MessageMonsterActivity.class);
        intent.putExtra("REQUEST_MORE_APPS", "REQUEST_MORE_APPS");
        activity.startActivity(intent);
    }
}
