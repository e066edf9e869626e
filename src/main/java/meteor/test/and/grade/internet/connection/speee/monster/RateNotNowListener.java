/*
 * Handles the decline button of the rating extension: it reports the current star rating as a
 * not-now event, then closes the dialog.
 */
package meteor.test.and.grade.internet.connection.speee.monster;

import android.view.View;

import meteor.test.and.grade.internet.connection.speee.tracking.AnalyticsTracker;

public final class RateNotNowListener implements View.OnClickListener {

    final MonsterRateView rateView;

    public RateNotNowListener(MonsterRateView rateView){
        this.rateView = rateView;
    }

    @Override
    public void onClick(View v) {
        // Cancel
        AnalyticsTracker.INSTANCE.sendEvent(
            "MonsterRateView",
            "Monster dialog rate 5 stars",
            "Not now",
            rateView.rating
        );
        // Closing the dialog also restores the idle badge views.
        rateView.monsterDialog.hide();
    }
}
