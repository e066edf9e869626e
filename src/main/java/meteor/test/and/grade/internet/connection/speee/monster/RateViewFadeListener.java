/*
 * Fades the store text of a rating view in over 200 ms once the animation it listens to has ended.
 */
package meteor.test.and.grade.internet.connection.speee.monster;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class RateViewFadeListener extends AnimatorListenerAdapter {

    final MonsterRateView rateView;

    public RateViewFadeListener(MonsterRateView rateView){
        super();
        this.rateView = rateView;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        rateView.googlePlayText.animate().alpha(1).setDuration(200).start();
    }
}
