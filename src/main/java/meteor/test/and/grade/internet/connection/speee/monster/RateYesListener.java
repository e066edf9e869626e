/*
 * Handles the accept button of the rating extension: it closes the dialog, reports the rating and
 * opens this app's store page. Only a successful launch marks the dialog as rated.
 */
package meteor.test.and.grade.internet.connection.speee.monster;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import meteor.test.and.grade.internet.connection.speee.rating.Preferences;
import meteor.test.and.grade.internet.connection.speee.tracking.AnalyticsTracker;

public final class RateYesListener implements View.OnClickListener {

    final MonsterRateView rateView;

    public RateYesListener(MonsterRateView rateView){
        this.rateView = rateView;
    }

    @Override
    public void onClick(View v) {
        // The dialog is closed first, so it is gone even when the store cannot be opened.
        rateView.monsterDialog.hide();
        AnalyticsTracker.INSTANCE.sendEvent(
                "MonsterRateView",
                "Monster dialog rate 5 stars",
                "Go to google play",
                rateView.rating
        );
        try {
            // A market URI built from this app's package name.
            rateView.context.startActivity(
                    new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(
                                    "market://details?id=" + rateView.context.getPackageName()
                            )
                    )
            );
            // Reached only if startActivity did not throw, so the rated event and flag follow an
            // actual launch.
            AnalyticsTracker.INSTANCE.sendEvent(
                "MonsterRateView",
                "Monster dialog, rate",
                "User has rated",
                rateView.rating
            );
            Preferences.getInstance().setMonsterDialogRated();
        } catch (ActivityNotFoundException anfe) {
            // With no app to handle the URI, only a toast is shown, and the dialog is not marked
            // as rated.
            Toast.makeText(rateView.context, " unable to find market app", Toast.LENGTH_LONG).show();
        }
    }
}
