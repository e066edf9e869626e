package meteor.test.and.grade.internet.connection.speee.monster;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * When the animation ends, sets the title to the dialog's current title and fades it in over 200
 * ms. The title is read at that moment, not when the animation started.
 */
public final class MonsterDialogFadeListener extends AnimatorListenerAdapter {

    final MonsterDialog dialog;

    public MonsterDialogFadeListener(MonsterDialog dialog){
        super();
        this.dialog = dialog;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        dialog.titleView.setText(dialog.title);
        // The view keeps one animator, so this listener is taken off it first; left on, the
        // fade-in would end in this method again and restart itself without end.
        dialog.titleView.animate().setListener(null).alpha(1).setDuration(200).start();
    }
}
