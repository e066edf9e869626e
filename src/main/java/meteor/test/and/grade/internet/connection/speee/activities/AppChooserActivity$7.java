package meteor.test.and.grade.internet.connection.speee.activities;

import android.view.View;

import meteor.test.and.grade.internet.connection.speee.R;
import meteor.test.and.grade.internet.connection.speee.data.PreferenceStore;
import meteor.test.and.grade.internet.connection.speee.monster.MonsterDialog;
import meteor.test.and.grade.internet.connection.speee.callback.TapListener;

final class AppChooserActivity$7 implements TapListener {

    final AppChooserActivity activity;

    AppChooserActivity$7(AppChooserActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onTap() {
        // The dialog is kept on the activity so the button's click handler can hide that same
        // instance.
        activity.monsterDialog = MonsterDialog.getInstance();
        // The button is wired before showMessage so it is ready when the dialog appears.
        activity.monsterDialog.setPrimaryButton(activity.getString(R.string.got_it), new android.view.View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                PreferenceStore.getInstance();
                // The flag is recorded only when the user taps the button, not when the dialog is
                // merely shown.
                PreferenceStore.setFlag("pref_monster_dialog_app_chooser");
                activity.monsterDialog.hide();
            }
        });
        activity.monsterDialog.showMessage(activity.getString(R.string.monster_dialog_appchooser_title), activity.getString(R.string.monster_dialog_appchooser_message));
    }
}
