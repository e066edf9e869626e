/*
 * Callback run when the badge's scale animation ends: backToPoint passes it to scaleTo, so the
 * badge then slides to the given point over 300 ms with the controller's overshoot interpolator.
 */
package meteor.test.and.grade.internet.connection.speee.monster;

import android.graphics.PointF;

import meteor.test.and.grade.internet.connection.speee.callback.ActionListener;

final class ReturnToPointCallback implements ActionListener {
    private final PointF point;
    private final MonsterBadgeController controller;

    ReturnToPointCallback(MonsterBadgeController controller, PointF point) {
        this.controller = controller;
        this.point = point;
    }

    @Override
    public final void onAction() {
        // The controller's fields are read when the callback runs, not when it is built, so it
        // moves whatever badge the controller holds at that moment.
        controller.positionAnimator.animateMove(
                controller.badgeLayout,
                point.x,
                point.y,
                0,
                300,
                null,
                controller.overshoot
        );
    }
}
