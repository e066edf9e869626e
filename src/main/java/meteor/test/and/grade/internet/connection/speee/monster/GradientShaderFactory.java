/*
 * Builds the overlay shader for an anchored dialog: a radial gradient centered on the anchor view,
 * transparent at the center and fading to the overlay color. It reads the anchor from the shared
 * MonsterDialog each time the drawable is resized.
 */
package meteor.test.and.grade.internet.connection.speee.monster;

import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;

import meteor.test.and.grade.internet.connection.speee.tracking.AppUtils;

final class GradientShaderFactory extends ShapeDrawable.ShaderFactory {
    final MonsterDialog dialog;
    GradientShaderFactory(MonsterDialog dialog) {
        super();
        this.dialog = dialog;
    }

    @Override
    public Shader resize(int width, int height) {
        final int[] anchorLocation = AppUtils.getLocationOnScreen(dialog.anchorView);
        // Center is the anchor's screen center and radius is twice its width; an anchor at (100,
        // 400) sized 60x40 gives center (130, 420) and radius 120. CLAMP keeps overlayColor beyond
        // the radius.
        return new RadialGradient(
                anchorLocation[0] + dialog.anchorView.getWidth() / 2,
                anchorLocation[1] + dialog.anchorView.getHeight() / 2,
                dialog.anchorView.getWidth() * 2, 0, MonsterDialog.overlayColor,
                Shader.TileMode.CLAMP
        );
    }
}
