/*
 * Hides the shared MonsterDialog instance on every click, whatever view was tapped, and keeps the
 * SpeedTestFragment it was built with in a field.
 */
package meteor.test.and.grade.internet.connection.speee.history;

import android.view.View;

import meteor.test.and.grade.internet.connection.speee.monster.MonsterDialog;

public final class GeneralInfoClickListener implements View.OnClickListener {
    final SpeedTestFragment fragment;

    public GeneralInfoClickListener(SpeedTestFragment speedTestFragment) {
        fragment = speedTestFragment;
    }

    @Override
    public final void onClick(View view) {
        MonsterDialog.getInstance().hide();
    }
}
