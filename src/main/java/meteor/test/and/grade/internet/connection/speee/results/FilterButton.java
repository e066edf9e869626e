package meteor.test.and.grade.internet.connection.speee.results;

import android.widget.TextView;

import meteor.test.and.grade.internet.connection.speee.ui.FilterBar.MapFilter;

/**
 * Pairs a filter bar label with the map filter it selects.
 */
public final class FilterButton {
    public TextView label;
    public MapFilter source;

    public FilterButton(TextView label, MapFilter source) {
        this.label = label;
        this.source = source;
    }
}
