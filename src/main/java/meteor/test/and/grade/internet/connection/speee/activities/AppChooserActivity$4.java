package meteor.test.and.grade.internet.connection.speee.activities;

import android.view.View;

import meteor.test.and.grade.internet.connection.speee.tracking.AnalyticsTracker;

final class AppChooserActivity$4 implements android.view.View.OnClickListener {

    final AppChooserActivity activity;

    AppChooserActivity$4(AppChooserActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // The event is sent first, so it is logged even if access$4600 throws.
        AnalyticsTracker.INSTANCE.sendEvent("AppChooserActivity", "Test app performance", "", -1L);
        AppChooserActivity.access$4600(activity);
    }
}
