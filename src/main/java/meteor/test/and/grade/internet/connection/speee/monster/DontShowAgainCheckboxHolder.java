package meteor.test.and.grade.internet.connection.speee.monster;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import meteor.test.and.grade.internet.connection.speee.Application;
import meteor.test.and.grade.internet.connection.speee.R;

/**
 * a view for an additional CheckBox to choose that they want to dismiss this in the future
 */
public final class DontShowAgainCheckboxHolder {
    public View inflatedView;

    /**
     * Inflates the same layout as DontShowAgainCheckbox; each instance builds its own view tree.
     */
    public DontShowAgainCheckboxHolder() {
        LayoutInflater inflater = (LayoutInflater) Application.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflatedView = inflater.inflate(R.layout.monster_extension_dont_show_again_checkbox, null);
    }
}
