package meteor.test.and.grade.internet.connection.speee.monster;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import meteor.test.and.grade.internet.connection.speee.Application;
import meteor.test.and.grade.internet.connection.speee.R;
import meteor.test.and.grade.internet.connection.speee.customviews.CircularTextView;
import meteor.test.and.grade.internet.connection.speee.tracking.PerformanceColors;

/**
 * view for the monster extension legend dialog. see attached xml
 */
public final class MonsterLegendDialog {
    public View legendView;

    /**
     * Inflated with no parent for the caller to place. The casts require both ids to be
     * CircularTextView in this layout. Both legend entries take awesomeTextColor.
     */
    public MonsterLegendDialog() {
        LayoutInflater layoutInflater = (LayoutInflater) Application.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        legendView = layoutInflater.inflate(R.layout.monster_extension_dialog_legend, null);

        ((CircularTextView)legendView.findViewById(R.id.awesomeLegend)).setTextColor(PerformanceColors.INSTANCE.awesomeTextColor);
        ((CircularTextView)legendView.findViewById(R.id.awesomeLegendReduced)).setTextColor(PerformanceColors.INSTANCE.awesomeTextColor);
    }
}
