package meteor.test.and.grade.internet.connection.speee.monster;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import meteor.test.and.grade.internet.connection.speee.Application;
import meteor.test.and.grade.internet.connection.speee.R;

/**
 * a view for an additional CheckBox to choose that they want to dismiss this in the future
 */
public final class DontShowAgainCheckbox {
    public View inflatedView;

    /**
     * Inflated with the app context and no parent, so layout attributes on the XML root are
     * ignored until the caller adds the view with its own params.
     */
    public DontShowAgainCheckbox() {
        LayoutInflater inflater = (LayoutInflater) Application.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflatedView = inflater.inflate(R.layout.monster_extension_dont_show_again_checkbox, null);
    }
}
