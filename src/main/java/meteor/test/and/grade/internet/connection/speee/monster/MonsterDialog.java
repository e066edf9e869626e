/*
 * Shows a single tip dialog over the badge controller's container. It can be centered on screen or
 * pointed at an anchor view. The show calls store a title and message, and optionally extension
 * views or an anchor, then call layoutAndShow. That method detaches and re-adds the overlay,
 * dialog and badge, and after one layout pass positions the dialog and reports the monster image
 * position to the host. hide reverses this and restores the idle badge views; the state field
 * records which of the two modes is current.
 */
package meteor.test.and.grade.internet.connection.speee.monster;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import meteor.test.and.grade.internet.connection.speee.Application;
import meteor.test.and.grade.internet.connection.speee.R;
import meteor.test.and.grade.internet.connection.speee.animation.PositionAnimator;
import meteor.test.and.grade.internet.connection.speee.rating.Preferences;
import meteor.test.and.grade.internet.connection.speee.tracking.AppUtils;
import meteor.test.and.grade.internet.connection.speee.tracking.LayoutUtils;

public final class MonsterDialog {
    //Singleton
    private static MonsterDialog instance;

    /**
     * Supplies the container, the badge views, readiness and drag handling; every public method
     * returns early while it is not ready.
     */
    public MonsterBadgeController host;

    //Monster view
    public RelativeLayout dialogView;
    private RelativeLayout overlayView;
    private ImageView monsterImage;
    public TextView titleView;
    private TextView messageView;
    public Button primaryButton;
    private Button secondaryButton;

    /**
     * Package-private so GradientShaderFactory can use it as the gradient's edge color; the
     * centered mode uses it as a flat tint.
     */
    static final int overlayColor = Color.parseColor("#BF56688A");

    private PositionAnimator animator;

    //Description
    public String title = "";
    public String message = "";

    //Initializes to hidden (4 = hidden, 0 = shown)
    private int state = View.INVISIBLE;

    /**
     * Set only by showForView and cleared by hide; when non-null, layoutAndShow uses the anchored
     * layout instead of centering.
     */
    public View anchorView;
    /**
     * Transparent view laid over the anchor; each anchored show replaces the previous one.
     */
    private View highlightView;
    public View arrowView;

    //Extensions
    public LinearLayout extensionLayout;
    /**
     * Tracks exactly the views added to extensionLayout, so clearExtensions removes those and
     * leaves the layout's own children.
     */
    public ArrayList<View> extensionViews;

    /**
     * If the host is not ready or has no container, this returns early and every view field stays
     * null. getInstance then builds a new instance on its next call.
     */
    private MonsterDialog() {
        extensionViews = new ArrayList<View>();

        host = MonsterBadgeController.getInstance();
        if (!host.ready) {
            return;
        }

        if (host.container == null) {
            return;
        }

        dialogView = (RelativeLayout) LayoutInflater.from(Application.getAppContext()).inflate(R.layout.monster_dialog_simple, null);
        monsterImage = (ImageView) dialogView.findViewById(R.id.ivMonster);
        titleView = (TextView) dialogView.findViewById(R.id.tvTitle);
        messageView = (TextView) dialogView.findViewById(R.id.tvMessage);

        //Pointer to anchor
        arrowView = dialogView.findViewById(R.id.bottomTriangle);
        // Hidden until showForView makes it visible for an anchor.
        arrowView.setVisibility(View.GONE);

        primaryButton = (Button) dialogView.findViewById(R.id.btPrimary);
        secondaryButton = (Button) dialogView.findViewById(R.id.btSecondary);
        // Both buttons stay hidden until bindButton gives them non-empty text.
        primaryButton.setVisibility(View.GONE);
        secondaryButton.setVisibility(View.GONE);

        // 8 dp converted to pixels for the current density; it is applied to the left and right
        // sides only.
        final int padding = AppUtils.dpToPx(Application.getAppContext(), 8);

        LayoutUtils.setPaddingCompat(dialogView, padding, 0, padding, 0);

        // Full-size layer placed under the dialog; being clickable, it takes touches that would
        // otherwise reach the views beneath it.
        overlayView = new RelativeLayout(Application.getAppContext());
        final ViewGroup.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        overlayView.setLayoutParams(layoutParams);
        overlayView.setClickable(true);

        overlayView.setBackgroundColor(ContextCompat.getColor(Application.getAppContext(), R.color.monster_obfuscate_view_color));
        overlayView.setClickable(true);
        overlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Overlay clicked (clicked elsewhere than main dialog)
            }
        });

        // Used to slide the arrow under the anchor after layout.
        animator = new PositionAnimator(Application.getAppContext());
    }


    /**
     * Created on first call and kept once its views are built, with no locking.
     */
    public static MonsterDialog getInstance() {
        if (instance == null || instance.dialogView == null) {
            instance = new MonsterDialog();
        }
        return instance;
    }

    public void showMessage(String title, String message) {
        if (!host.ready) {
            return;
        }
        if (!Preferences.getInstance().isMonsterEnabled()) {
            return;
        }
        // Removes views left by an earlier showWithExtension, so a plain message never shows old
        // extensions.
        clearExtensions();
        this.title = title;
        this.message = message;

        layoutAndShow();
    }

    public void showWithExtension(String title, String message, View view) {
        // Wraps the single view so the loop below can skip a null entry; a null view adds nothing.
        final View[] views = {view};
        if (!host.ready) {
            return;
        }
        if (!Preferences.getInstance().isMonsterEnabled()) {
            return;
        }
        this.title = title;
        this.message = message;

        clearExtensions();

        // The layout reference is kept so that clearExtensions can later remove these views.
        extensionLayout = (LinearLayout) dialogView.findViewById(R.id.layoutExtension);

        for (int i = 0; i <= views.length - 1; i++) {
            if (views[i] != null) {
                extensionViews.add(views[i]);
                extensionLayout.addView(views[i]);
            }
        }

        layoutAndShow();
    }

    public void clearExtensions() {
        // Does nothing until showWithExtension has set extensionLayout, or when nothing was added.
        if (extensionViews != null && extensionLayout != null && !extensionViews.isEmpty()) {
            for (View view : extensionViews) {
                extensionLayout.removeView(view);
            }
            extensionViews.clear();
        }
    }


    public void showForView(View anchor) {
        if (!host.ready) {
            return;
        }
        if (anchor == null) {
            return;
        }
        if (!Preferences.getInstance().isMonsterEnabled()) {
            return;
        }
        // A null arrow means the constructor returned before building the views.
        if (arrowView == null) {
            return;
        }
        clearExtensions(); // Cleanup even when rejecting the show call
        final Object tag = anchor.getTag();

        // Only a TitleMessagePair tag leads to a show; an anchor with any other tag, or none, just
        // gets its extensions cleared.
        if (tag != null && tag instanceof TitleMessagePair) {
            arrowView.setVisibility(View.VISIBLE);
            this.anchorView = anchor;
            final TitleMessagePair titleMessagePair = (TitleMessagePair) tag;
            this.title = titleMessagePair.title;
            this.message = titleMessagePair.message;

            layoutAndShow();
        }
    }

    public void layoutAndShow() {
        if (!host.ready) {
            return;
        }
        if (!Preferences.getInstance().isMonsterEnabled()) {
            return;
        }
        if (host.container == null) {
            return;
        }

        if (host.container.getContext() == null) {
            return;
        }

        // A dialog needs a title and also a message or at least one extension. Title "Hi" with an
        // empty message and one extension view shows, with the message view hidden below.
        if (title == null || title.isEmpty()) {
            return;
        }
        if (message == null || (message.isEmpty() && extensionViews.isEmpty())) {
            return;
        }

        messageView.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);

        state = View.VISIBLE;

        // addView fails for a view that already has a parent, so every view is detached before it
        // is added again.
        detachViews();

        titleView.setText(title);
        messageView.setText(message);

        // Order sets drawing order: the overlay is at the bottom, the dialog is above it and the
        // badge is on top.
        host.container.addView(overlayView);
        host.container.addView(dialogView);
        host.container.addView(host.badgeLayout);

        // Sizes are zero until the new views have been laid out, so positioning waits for the next
        // global layout.
        host.container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the positioning runs once per show rather than on every later
                // layout.
                host.container.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                final int width = host.container.getMeasuredWidth();
                final int height = host.container.getMeasuredHeight();

                if (anchorView != null) {
                    //Radial gradient centered on the anchor
                    final PaintDrawable paint = new PaintDrawable();
                    paint.setShape(new RectShape());
                    paint.setShaderFactory(new GradientShaderFactory(MonsterDialog.this));
                    // Replaces the flat overlay color with a gradient that leaves the anchor area
                    // clear.
                    overlayView.setBackground(paint);
                    //Place highlight view over the anchor, replacing one from an earlier show
                    detachFromParent(highlightView);
                    highlightView = new View(Application.getAppContext());
                    // Same size as the anchor, placed at the anchor's screen location below.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(anchorView.getWidth(), anchorView.getHeight());
                    highlightView.setLayoutParams(lp);
                    highlightView.setBackgroundColor(Color.TRANSPARENT);

                    final int[] anchorLocation = AppUtils.getLocationOnScreen(anchorView);

                    highlightView.setX(anchorLocation[0]);
                    highlightView.setY(anchorLocation[1]);

                    // A tap on the highlighted area passes the click on to the anchor, then closes
                    // the dialog.
                    highlightView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (anchorView != null) {
                                anchorView.performClick();
                            }
                            hide();
                        }
                    });

                    host.container.addView(highlightView);

                    // Puts the dialog above the anchor with a quarter of the arrow height as a
                    // gap. For an anchor at y 800, a dialog 300 high and an arrow 40 high, the
                    // result is 800 - 300 - 10 = 490.
                    float dialogY = anchorLocation[1] - dialogView.getHeight() - arrowView.getHeight() / 4;

                    // An anchor near the top would push the dialog above the screen, so it is
                    // pinned to the top edge.
                    if (dialogY < 0) {
                        dialogY = 0;
                    }

                    dialogView.setY(dialogY);
                    // Starts the arrow near the dialog's right edge, inside the right padding and
                    // 10 dp in from it.
                    arrowView.setX(dialogView.getWidth()
                            + dialogView.getX() - dialogView.getPaddingRight() - arrowView.getWidth()
                            - AppUtils.dpToPx(host.container.getContext(), 10)
                    );
                    final float arrowY = arrowView.getY();
                    // Slides the arrow horizontally under the anchor's center and keeps its Y; an
                    // anchor at x 100 and 60 wide with a 20-wide arrow gives 100 + 30 - 10 = 120.
                    animator.animateTo(arrowView, anchorLocation[0] + anchorView.getWidth() / 2 - arrowView.getWidth() / 2, arrowY, 0, 200);
                } else {
                    // Centers vertically; with a container height of 1000 and a dialog height of
                    // 300, Y is 500 - 150 = 350.
                    dialogView.setY(height / 2 - dialogView.getHeight() / 2);
                    // Also replaces any gradient left from an earlier anchored show.
                    overlayView.setBackgroundColor(overlayColor);
                }
                // Gives the host the monster image's width and its position in the container,
                // adding the dialog's offset and left padding. It passes 0 and null when the image
                // is missing.
                host.backToPoint(
                        monsterImage == null ? 0 : monsterImage.getWidth(),
                        monsterImage != null && dialogView != null ?
                                new PointF(
                                        monsterImage.getX() + dialogView.getX() + dialogView.getPaddingLeft(),
                                        monsterImage.getY() + dialogView.getY()
                                )
                                : null
                );
            }
        });
    }

    /**
     * Safe to call with null or with a view that has no parent; in both cases it does nothing.
     */
    private static void detachFromParent(View view) {
        if (view != null) {
            final ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        }
    }

    /**
     * Removes every view that either the dialog or the idle badge state may have added, so each
     * caller can re-add views in its own order.
     */
    private void detachViews() {
        detachFromParent(overlayView);
        detachFromParent(dialogView);
        detachFromParent(host.badgeLayout);
        detachFromParent(host.deleteButton);
        detachFromParent(host.gradientView);
        detachFromParent(highlightView);
    }

    public void hide() {
        if (!host.ready) {
            return;
        }
        // A second hide returns here and does not re-add the idle views.
        if (state == View.INVISIBLE) {
            return;
        }

        state = View.INVISIBLE;

        // With the title empty, a later layoutAndShow without new text returns at the title check.
        title = "";
        message = "";

        hideButton(primaryButton);
        hideButton(secondaryButton);

        detachViews();

        // Clearing the anchor makes the next plain show centered again.
        if (anchorView != null) {
            anchorView = null;
            arrowView.setVisibility(View.GONE);
        }

        // Restores the idle layering: the gradient at the bottom, then the badge, with the delete
        // button on top.
        host.container.addView(host.gradientView);
        host.container.addView(host.badgeLayout);
        host.container.addView(host.deleteButton);

        host.cancelDrag();
    }

    public void setPrimaryButton(String text, View.OnClickListener listener) {
        if (!host.ready) {
            return;
        }

        // Undoes any style or disabled state a caller applied to the primary button for an earlier
        // show.
        resetPrimaryStyle();

        bindButton(primaryButton, text, listener);
        bindButton(secondaryButton, "", null);
    }

    public void resetPrimaryStyle() {
        if (primaryButton != null) {
            primaryButton.setBackgroundResource(R.drawable.button_light_blue_border_transparent_selector);

            primaryButton.setEnabled(true);
        }
    }

    public void setSecondaryButton(String text, View.OnClickListener listener) {
        if (!host.ready) {
            return;
        }
        bindButton(secondaryButton, text, listener);
    }

    /**
     * Null or empty text leaves the button exactly as it was. With a null listener, the button
     * just closes the dialog.
     */
    private void bindButton(Button button, String text, View.OnClickListener listener) {
        if (text != null && !text.isEmpty()) {
            if (button == null) {
                return;
            }

            button.setVisibility(View.VISIBLE);
            button.setText(text);

            button.setOnClickListener(listener);

            if (listener == null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hide();
                    }
                });
            }
        }
    }

    private static void hideButton(Button button) {
        button.setVisibility(View.GONE);
        button.setOnClickListener(null);
    }

    /**
     * True between a successful layoutAndShow and the next hide.
     */
    public boolean isShown() {
        return state == View.VISIBLE;
    }

}
