/*
 * Pairs a TextView label with the MapFilter it applies, as a plain holder with no behaviour.
 */
package meteor.test.and.grade.internet.connection.speee.results;

import android.widget.TextView;

import meteor.test.and.grade.internet.connection.speee.rating.Preferences.MapFilter;

public final class FilterButton {
    public TextView view;
    public MapFilter filter;

    public FilterButton(TextView label, MapFilter filter) {
        this.view = label;
        this.filter = filter;
    }
}
