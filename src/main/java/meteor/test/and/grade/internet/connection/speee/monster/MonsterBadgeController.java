package meteor.test.and.grade.internet.connection.speee.monster;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import meteor.test.and.grade.internet.connection.speee.Application;
import meteor.test.and.grade.internet.connection.speee.R;
import meteor.test.and.grade.internet.connection.speee.animation.PositionAnimator;
import meteor.test.and.grade.internet.connection.speee.animation.ScaleAnimator;
import meteor.test.and.grade.internet.connection.speee.callback.ActionListener;
import meteor.test.and.grade.internet.connection.speee.callback.CancelListener;
import meteor.test.and.grade.internet.connection.speee.callback.RefreshListener;
import meteor.test.and.grade.internet.connection.speee.callback.TapListener;
import meteor.test.and.grade.internet.connection.speee.rating.Preferences;
import meteor.test.and.grade.internet.connection.speee.tracking.AppUtils;
import meteor.test.and.grade.internet.connection.speee.tracking.LayoutUtils;

/**
 * Singleton that overlays a draggable badge on a host container. The badge rests on one of six
 * anchor slots at the left and right edges. A short tap triggers a refresh. Dropping the badge on
 * the X turns the extension off.
 */
public final class MonsterBadgeController implements View.OnTouchListener {
    private static MonsterBadgeController instance;
    public RefreshListener refreshListener;
    private TextView countLabel;
    public boolean ready = false;
    ViewGroup container;
    int containerHeight = 0;
    /**
     * size available to attach the {@link ViewGroup}
     */
    private int containerWidth = 0;
    /**
     * badge size
     */
    private int badgeSize = 0;
    private int labelSize = 0;
    private int labelTextSize = 0;
    private int deleteSize = 0;
    /**
     * the actual badge button
     */
    private ImageView badgeButton;
    ViewGroup badgeLayout;
    ScaleAnimator scaleAnimator;
    PositionAnimator positionAnimator;
    /**
     * the delete button (X)
     */
    ImageView deleteButton;
    private boolean inDeleteZone = false;
    private boolean outsideDeleteZone = true;
    private boolean deleteEnabled = true;
    private boolean wasNotInDelete = true;
    private TapListener readyListener;
    /**
     * gradient shown behind the delete button while dragging
     */
    View gradientView;
    /**
     * possible points
     */
    private PointF[] anchorPoints;
    /**
     * currently selected point/slot
     */
    private int currentSlot = 0;
    Interpolator overshoot = new OvershootInterpolator(2f);
    /**
     * true when the actions/touch events are disabled
     */
    boolean locked = false;
    private Vibrator vibrator;

    private float downRawX = 0f;
    private float downRawY = 0f;
    private float rawX = 0f;
    private float rawY = 0f;
    private long downTime = 0;
    private long pressDuration = 0;

    private boolean dragging = false;

    private PositionAnimator returnAnimator;

    private MonsterBadgeController() {

    }

    /**
     * Lazily created with no locking. Every method here touches views, so all calls belong on the
     * UI thread.
     */
    public static MonsterBadgeController getInstance() {
        if (instance == null) {
            instance = new MonsterBadgeController();
        }
        return instance;
    }

    /**
     * Attaching the same container again only cancels a drag and refreshes the drawable. A new
     * container gets the old views removed and new ones built. A null group or null app context
     * makes this a no-op.
     */
    public final void attachTo(final ViewGroup viewGroup) {
        // curcuit breaker: container must not be null
        if (viewGroup == null) {
            return;
        }
        final Context appContext = Application.getAppContext();
        if (appContext == null) {
            return;
        }
        // container is currently set
        if (container == viewGroup) {
            // but the monster extension is off
            if (!Preferences.getInstance().isMonsterEnabled()) {
                return;
            }
            // if currently in drag mode (without modal shown)
            // then cancel
            if (dragging && !MonsterDialog.getInstance().isShown()) {
                cancelDrag();
                if (positionAnimator != null && deleteButton != null && gradientView != null) {
                    positionAnimator.moveTo(gradientView, 0, containerHeight, 0, 130);
                    // cancel dragging
                    scaleAnimator.scaleTo(deleteButton, deleteSize, 130, new ActionListener() {
                        @Override
                        public void onAction() {
                            positionAnimator.moveTo(deleteButton,
                                    deleteButton.getX(),
                                    containerHeight,
                                    0,
                                    130
                            );
                        }
                    });
                }
            }
            // always set drawable
            if (badgeButton != null) {
                badgeButton.setImageResource(AppUtils.getMonsterDrawable());
            }
            return;
        }

        locked = false;
        dragging = false;

        // we have an old view group
        if (container != null) {
            // does the badge layout still have a parent?
            if (badgeLayout != null && badgeLayout.getParent() != null) {
                // if so, remove from parent
                container.removeView(badgeLayout);
                // remove the delete button
                container.removeView(deleteButton);
                // remove the gradient view
                container.removeView(gradientView);
            }
        }

        container = null;
        badgeLayout = null;
        readyListener = null;
        ready = false;

        // attach container
        container = viewGroup;

        vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
        scaleAnimator = new ScaleAnimator(appContext);
        positionAnimator = new PositionAnimator(appContext);

        // Dimensions are measured only for the first container. Later attaches reuse the stored
        // sizes and anchor points.
        if (containerHeight == 0 && containerWidth == 0) {
            container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Global layout fires repeatedly, so the listener removes itself and the build
                    // runs once.
                    container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    containerWidth = container.getMeasuredWidth();
                    containerHeight = container.getMeasuredHeight();
                    // Worked example: a width of 1080 gives a badge of 216, capped at dpToPx(80).
                    // Then delete = 216/1.75 = 123, label = 54, label text = 13.
                    badgeSize = containerWidth / 5;
                    int maxSize = AppUtils.dpToPx(container.getContext(), 80);
                    if (badgeSize > maxSize) {
                        badgeSize = maxSize;
                    }
                    deleteSize = (int) (badgeSize / 1.75);
                    labelSize = badgeSize / 4;
                    labelTextSize = labelSize / 4;
                    // Slots 0 to 2 sit on the left edge and 3 to 5 on the right, with a quarter of
                    // the badge outside the container. The y values use int division first: a
                    // height of 1803 gives 450, 900 and 1350.
                    anchorPoints = new PointF[6];
                    anchorPoints[0] = new PointF(-badgeSize * 0.25f, containerHeight / 4);
                    anchorPoints[1] = new PointF(-badgeSize * 0.25f, containerHeight / 4 * 2);
                    anchorPoints[2] = new PointF(-badgeSize * 0.25f, containerHeight / 4 * 3);
                    anchorPoints[3] = new PointF(containerWidth - (badgeSize * 0.75f), containerHeight / 4);
                    anchorPoints[4] = new PointF(containerWidth - (badgeSize * 0.75f), containerHeight / 4 * 2);
                    anchorPoints[5] = new PointF(containerWidth - (badgeSize * 0.75f), containerHeight / 4 * 3);
                    // buildViews reads anchorPoints, so it must run only after they are filled.
                    buildViews(appContext);
                }
            });
        } else {
            // dimensions are already known
            buildViews(appContext);
        }
    }

    /**
     * builds all views for the badge layout
     *
     * @param appContext to access resources
     */
    private void buildViews(Context appContext) {
        // take stored anchor point, first one as default
        currentSlot = Preferences.getInstance().getMonsterPosition();
        // A stored slot outside 0 to 5 falls back to 0 and is written back.
        if (currentSlot < 0 || currentSlot > anchorPoints.length - 1) {
            currentSlot = 0;
            Preferences.getInstance().setMonsterPosition(currentSlot);
        }

        badgeLayout = new RelativeLayout(appContext);
        badgeLayout.setX(anchorPoints[currentSlot].x);
        badgeLayout.setY(anchorPoints[currentSlot].y);

        // add button
        badgeButton = new ImageButton(appContext);
        // stay transparent
        badgeButton.setBackgroundColor(Color.TRANSPARENT);
        // set image
        badgeButton.setImageResource(AppUtils.getMonsterDrawable());
        badgeButton.setScaleType(ImageView.ScaleType.FIT_XY);
        // getLayoutParams returns null until the view has a parent, so addView must come before
        // sizing.
        badgeLayout.addView(badgeButton);
        // customize size
        ViewGroup.LayoutParams layoutParams = badgeButton.getLayoutParams();
        layoutParams.width = badgeSize;
        layoutParams.height = badgeSize;
        badgeButton.setLayoutParams(layoutParams);
        // remove padding. this is important for the padding of drawables
        LayoutUtils.setPaddingCompat(badgeButton, 0, 0, 0, 0);
        // only relevant if layout
        badgeButton.setX(0);
        badgeButton.setY(0);

        // add count display on top of the button
        countLabel = new TextView(appContext);
        // hide initially
        countLabel.setVisibility(View.INVISIBLE);
        countLabel.setText("1");
        countLabel.setGravity(Gravity.CENTER);
        countLabel.setBackgroundResource(R.drawable.circle_badge_monster);
        badgeLayout.addView(countLabel);
        // customize size
        layoutParams = countLabel.getLayoutParams();
        layoutParams.width = labelSize;
        layoutParams.height = labelSize;
        countLabel.setLayoutParams(layoutParams);
        // setTextSize treats this number as sp, so a value of 13 renders as 13 sp.
        countLabel.setTextSize(labelTextSize);
        countLabel.setTextColor(Color.WHITE);
        // remove padding. this is important for the padding of drawables
        LayoutUtils.setPaddingCompat(countLabel, 0, 0, 0, 0);
        // only relevant if layout
        // if we are on the right side, move to left
        if (currentSlot > ((anchorPoints.length / 2) - 1)) {
            countLabel.setX(0);
        } else {
            countLabel.setX(badgeSize - labelSize);
        }
        countLabel.setY(badgeSize - labelSize);

        // Added order sets drawing order: gradient, then badge, then X on top.
        gradientView = new View(appContext);
        gradientView.setBackgroundResource(R.drawable.beautiful_bottom_transparent_gradient_background);
        container.addView(gradientView);
        layoutParams = gradientView.getLayoutParams();
        layoutParams.width = containerWidth;
        layoutParams.height = containerHeight;
        gradientView.setLayoutParams(layoutParams);
        gradientView.setX(0);
        // hide below screen
        gradientView.setY(containerHeight);

        // add badge layout
        container.addView(badgeLayout);

        // add delete button/X
        deleteButton = new ImageView(appContext);
        deleteButton.setImageResource(R.drawable.delete);
        container.addView(deleteButton);
        layoutParams = deleteButton.getLayoutParams();
        layoutParams.width = deleteSize;
        layoutParams.height = deleteSize;
        deleteButton.setLayoutParams(layoutParams);
        // Centered horizontally, for example 540 - 61 = 479.
        deleteButton.setX(containerWidth / 2 - deleteSize / 2);
        deleteButton.setY(containerHeight);

        // Must follow creation of the button and label, because setTouchEnabled dereferences both.
        setTouchEnabled(true);

        // do not show badge if monster ext is off
        if (!Preferences.getInstance().isMonsterEnabled()) {
            badgeLayout.setVisibility(View.GONE);
        } else {
            badgeLayout.setVisibility(View.VISIBLE);
        }

        // attachTo clears readyListener, so a listener set before attachTo is lost. One set during
        // the pending layout fires just below.
        ready = true;
        // call ready listener if available
        if (readyListener != null) {
            readyListener.onTap();
        }
    }

    /**
     * A null listener makes touches fall through; showBadge uses this during its hop.
     */
    private void setTouchEnabled(boolean enabled) {
        if (badgeLayout == null) {
            return;
        }
        badgeLayout.setClickable(enabled);
        badgeLayout.setOnTouchListener(enabled ? this : null);
        badgeButton.setOnTouchListener(enabled ? this : null);
        countLabel.setOnTouchListener(enabled ? this : null);
    }

    /**
     * sets the listeners that should invoked when
     * {@link MonsterBadgeController#attachTo(ViewGroup)} has finished making components
     *
     * @param readyListener is the callback
     */
    public final void setReadyListener(final TapListener readyListener) {
        this.readyListener = readyListener;
        // directly call callback
        // if restoration has already succeeded
        if (ready && this.readyListener != null) {
            this.readyListener.onTap();
        }
    }

    /**
     * DOWN and UP return false so the views' own handling still runs. MOVE consumes the event only
     * once a drag has started.
     */
    @Override
    public final boolean onTouch(final View v, final MotionEvent event) {
        if (locked) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                inDeleteZone = false;
                outsideDeleteZone = true;
                deleteEnabled = true;
                wasNotInDelete = true;
                dragging = false;

                // touch started
                downTime = System.currentTimeMillis();
                pressDuration = 0;
                downRawX = event.getRawX();
                downRawY = event.getRawY();

                return false;
            case MotionEvent.ACTION_UP:
                rawX = event.getRawX();
                rawY = event.getRawY();

                pressDuration = System.currentTimeMillis() - downTime;
                // A tap needs the release inside the badge bounds, under 100 px of movement per
                // axis, and under 1000 ms of press.
                boolean isTap = rawX >= badgeLayout.getX() &&
                        rawX <= badgeLayout.getX() + badgeSize &&
                        rawY >= badgeLayout.getY() &&
                        rawY <= badgeLayout.getY() + badgeSize &&
                        Math.abs(rawX - downRawX) < 100 &&
                        Math.abs(rawY - downRawY) < 100 &&
                        pressDuration < 1000;
                if (isTap) {
                    // there was only a tap on it or something
                    hideBadge();
                    if (refreshListener != null) {
                        // callback for refresh
                        refreshListener.onRefresh();
                    }
                } else {
                    positionAnimator.moveTo(deleteButton, deleteButton.getX(), containerHeight, 0, 130);
                    positionAnimator.moveTo(gradientView, 0, containerHeight, 0, 130);

                    // badge was dropped on the enlarged delete button
                    if (deleteButton.getWidth() == badgeSize) {
                        // The flag is cleared before the slide. The host receives onCancel only if
                        // its context implements CancelListener.
                        Preferences.getInstance().setMonsterEnabled(false);
                        dragging = false;
                        positionAnimator.moveToAndNotify(badgeLayout, deleteButton.getX(), containerHeight, 130, new ActionListener() {
                            @Override
                            public void onAction() {
                                if (container.getContext() instanceof CancelListener) {
                                    ((CancelListener) container.getContext()).onCancel();
                                }
                            }
                        });
                    } else {
                        // scale down
                        scaleAnimator.resize(countLabel, labelSize);
                        scaleAnimator.scaleTo(badgeLayout, badgeSize, 100, new ActionListener() {
                            @Override
                            public void onAction() {
                                // slide to nearest slot/anchor point
                                int slot = findClosestSlot();
                                positionAnimator.animateMove(
                                        /* target */
                                        badgeLayout,
                                        anchorPoints[slot].x,
                                        anchorPoints[slot].y,
                                        0,
                                        300,
                                        null,
                                        overshoot
                                );
                                dragging = false;
                            }
                        });
                    }
                }

                downTime = 0;
                pressDuration = 0;

                return false;
            case MotionEvent.ACTION_MOVE:
                rawX = event.getRawX();
                rawY = event.getRawY();

                // only drag if the press duration has
                // exceeded one second or the badge has been moved
                if (dragging
                        || System.currentTimeMillis() - downTime > 1000
                        || (Math.abs(rawX - downRawX) >= 100)
                        || (Math.abs(rawY - downRawY) >= 100)) {
                    // First drag frame only: the badge shrinks to 1/1.2 (216 to 180) and the label
                    // to a fifth, then a 100 ms vibration.
                    if (!dragging) {
                        // start scaling down immediately
                        scaleAnimator.scaleTo(badgeLayout, badgeSize / 1.2f, 100, null);
                        scaleAnimator.scaleTo(countLabel, labelSize / 5f, 100, null);

                        // give a small vibration to indicate the dragging mode
                        vibrator.vibrate(100);

                        dragging = true;
                        // reset cross below the screen
                        deleteButton.setY(containerHeight);
                        // slide cross into view
                        positionAnimator.moveTo(deleteButton,
                                containerWidth / 2 - deleteSize / 2,
                                containerHeight - deleteSize * 2,
                                0,
                                130
                        );

                        // The gradient stays hidden until the finger moves outside the delete
                        // zone.
                        gradientView.setY(containerHeight);
                    }
                    /*
                     * transfer the exact position to new view
                     */
                    // true if the badge is currently on top of the delete button
                    if (rawX > deleteButton.getX() - badgeSize / 2 &&
                            rawX < deleteButton.getX() + deleteButton.getWidth() + badgeSize / 2 &&
                            rawY > deleteButton.getY() &&
                            deleteEnabled) {
                        wasNotInDelete = false;
                        // only react once when entering the zone
                        if (!inDeleteZone) {
                            vibrator.vibrate(50);
                            inDeleteZone = true;
                            outsideDeleteZone = false;

                            // increase delete icon size
                            scaleAnimator.scaleTo(deleteButton, badgeSize, 130, new ActionListener() {
                                @Override
                                public void onAction() {
                                    // center the badge on the delete button
                                    badgeLayout.setX(
                                            deleteButton.getX() + (badgeSize - (badgeSize / 1.2f)) / 2
                                    );
                                    badgeLayout.setY(
                                            deleteButton.getY() + (badgeSize - (badgeSize / 1.2f)) / 2
                                    );
                                    outsideDeleteZone = true;
                                }
                            });
                        }
                    } else {
                        outsideDeleteZone = true;

                        badgeLayout.setX(rawX - badgeSize / 2);
                        badgeLayout.setY(rawY - badgeSize / 2);

                        // The X moves half as far as the finger: at rawX 0 it sits at (540 - 123)
                        // / 2 = 208, and at 1080 at 748.
                        deleteButton.setX((containerWidth / 2 - deleteSize) / 2 + rawX / 2);
                        // follow the finger slightly
                        deleteButton.setY(
                                containerHeight - deleteSize * 2 + (rawY / 25.0f)
                        );

                        // The gradient rises as the finger goes down. A finger at 1500 in a
                        // 1803-tall container puts its top at 303; past the bottom it shows fully.
                        gradientView.setY(rawY > containerHeight ? 0 : containerHeight - rawY);

                        inDeleteZone = false;
                        // skip excessive method calls
                        if (!wasNotInDelete) {
                            wasNotInDelete = true;
                            deleteEnabled = false;

                            scaleAnimator.scaleTo(deleteButton, deleteSize, 130, new ActionListener() {
                                @Override
                                public void onAction() {
                                    deleteEnabled = true;
                                }
                            });
                        }
                    }
                    return true;
                }
            // A parent took the gesture over: the drag ends as if cancelled.
            case MotionEvent.ACTION_CANCEL:
                cancelDrag();
                return false;
            // A MOVE below the drag threshold falls through to here.
            default:
                return false;
        }
    }

    /**
     * finds the anchor point the {@link MonsterBadgeController#badgeLayout} is closest to
     *
     * @return the index into {@link MonsterBadgeController#anchorPoints}
     */
    private int findClosestSlot() {
        // Compares the badge's top-left corner to each anchor. A strict comparison keeps the lower
        // index on ties. Side effects: the label moves to the matching corner and the slot is
        // stored.
        int closest = 0;
        float closestDistance = containerHeight * containerWidth;
        float distance;
        for (int i = 0; i < anchorPoints.length; i++) {
            // check current distance
            float xDist = anchorPoints[i].x - badgeLayout.getX();
            float yDist = anchorPoints[i].y - badgeLayout.getY();
            distance = (float) Math.sqrt(xDist * xDist + yDist * yDist);
            if (distance < closestDistance) {
                closestDistance = distance;
                closest = i;
            }
        }
        // right side
        if (closest >= (anchorPoints.length / 2)) {
            if (countLabel.getX() != 0) {
                positionAnimator.moveTo(countLabel, 0, countLabel.getY(), 0, 300);
            }
        } else {
            // left side
            if (countLabel.getX() == 0) {
                positionAnimator.moveTo(countLabel, badgeSize - labelSize, countLabel.getY(), 0, 300);
            }
        }
        // use this slot as the starting anchor
        currentSlot = closest;
        // store last anchor point
        Preferences.getInstance().setMonsterPosition(currentSlot);
        return closest;
    }

    /**
     * tells the badge to show the count of 1
     */
    public final void showBadge() {
        // Shows the count and hops the badge up a quarter of its height (54 px at 216) for 150 ms,
        // then back for 150 ms. Touch is restored only when the hop ends. Does nothing before the
        // build, while locked, or while dragging.
        if (badgeLayout == null) {
            return;
        }
        if (badgeButton == null) {
            return;
        }
        if (countLabel == null) {
            return;
        }
        // not while locked
        if (locked) {
            return;
        }
        // don't do if dragging
        if (dragging) {
            return;
        }
        // reveal count label
        if (countLabel.getVisibility() != View.VISIBLE) {
            countLabel.setVisibility(View.VISIBLE);
        }

        setTouchEnabled(false);

        // set text to "1"
        countLabel.setText("1");

        // fly a tiny bit up :)

        // cancel a still running animation and reset the position
        if (returnAnimator != null) {
            if (returnAnimator.animator != null && returnAnimator.animator.isRunning()) {
                returnAnimator.animator.cancel();
                returnAnimator.listener = null;
            }
            // Snapping back to the anchor keeps an interrupted hop from starting the next one
            // above the resting position.
            if (badgeLayout != null) {
                badgeLayout.setX(anchorPoints[currentSlot].x);
                badgeLayout.setY(anchorPoints[currentSlot].y);
            }
        }
        // get new one
        returnAnimator = new PositionAnimator(container.getContext());

        returnAnimator.moveToAndNotify(badgeLayout, badgeLayout.getX(), badgeLayout.getY() - badgeLayout.getHeight() / 4, 150, new ActionListener() {
            @Override
            public void onAction() {

                // the badge may have been removed in the meantime
                if (badgeLayout == null) {
                   return;
                }
                // move back
                returnAnimator.animateMove(
                        badgeLayout,
                        badgeLayout.getX(),
                        badgeLayout.getY() + badgeLayout.getHeight() / 4, 0,150, new ActionListener() {
                            @Override
                            public void onAction() {
                                setTouchEnabled(true);
                            }
                        },
                        null
                );
            }
        });
    }

    /**
     * is the badge telling the user that there has been an update
     */
    public final boolean isBadgeVisible() {
        if (countLabel == null) {
            return false;
        }
        return countLabel.getVisibility() == View.VISIBLE;
    }

    /**
     * hides the displayed badge count
     */
    public final void hideBadge() {
        if (badgeButton == null) {
            return;
        }
        if (countLabel == null) {
            return;
        }
        if (countLabel.getVisibility() == View.VISIBLE) {
            // hide
            countLabel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * cancels dragging
     */
    public final void cancelDrag() {
        // Acts only while locked or dragging, and clears both. Needs attachTo to have run: the
        // animators and views are used without checks. The badge returns to currentSlot, which a
        // cancelled drag never updated.
        if (locked || dragging) {
            locked = false;
            // move delete button, back to normal size, and gradient below the screen
            scaleAnimator.resize(deleteButton, deleteSize);
            positionAnimator.moveTo(deleteButton, deleteButton.getX(), containerHeight, 0, 100);
            positionAnimator.moveTo(gradientView, 0, containerHeight, 0, 100);

            dragging = false;
            // scale to normal
            scaleAnimator.resize(countLabel, labelSize);
            scaleAnimator.scaleTo(badgeLayout, badgeSize, 100, new ActionListener() {
                @Override
                public void onAction() {
                    positionAnimator.animateMove(
                            /* target */
                            badgeLayout,
                            anchorPoints[currentSlot].x,
                            anchorPoints[currentSlot].y,
                            0,
                            300,
                            null,
                            overshoot
                    );
                }
            });
        }
    }

    /**
     * locks the badge, scales it to the given size and moves it to the point (the dialog's monster
     * image); cancelDrag brings it back when the dialog hides
     */
    public final void backToPoint(int size, PointF point) {
        locked = true;
        scaleAnimator.scaleTo(badgeLayout, size, 100, point == null ? null : new ReturnToPointCallback(this, point));
    }

    /**
     * dismisses the badge menu and sets the {@link Preferences#isMonsterEnabled()} to false
     */
    public final void dismiss() {
        // slideAway returns early once the extension is off, so it must run before the flag is
        // cleared.
        slideAway();
        Preferences.getInstance().setMonsterEnabled(false);
    }

    /**
     * slides outside
     */
    public final void slideAway() {
        // already done
        if (!Preferences.getInstance().isMonsterEnabled()) {
            return;
        }
        if (badgeLayout == null) {
            return;
        }
        // animate away
        positionAnimator.animateMove(badgeLayout,
                (badgeLayout.getX() > containerWidth / 2 ? containerWidth : -containerWidth) * 2,
                anchorPoints[currentSlot].y,
                0,
                0,
                new ActionListener() {
                    @Override
                    public void onAction() {
                        if (badgeLayout == null) {
                            return;
                        }
                        badgeLayout.setVisibility(View.GONE);
                    }
                },
                null
        );
    }

    /**
     * shows the monster badge in the last used position
     */
    public final void reveal() {
        // Re-reads the stored slot with the same range fallback, scales the badge to full size,
        // then moves it there.
        if (!Preferences.getInstance().isMonsterEnabled()) {
            return;
        }
        if (badgeLayout == null) {
            return;
        }
        badgeLayout.setVisibility(View.VISIBLE);
        // take previous slot
        currentSlot = Preferences.getInstance().getMonsterPosition();
        if (currentSlot < 0 || currentSlot > anchorPoints.length - 1) {
            currentSlot = 0;
            Preferences.getInstance().setMonsterPosition(currentSlot);
        }

        scaleAnimator.scaleTo(badgeLayout, badgeSize, 100, new ActionListener() {
            @Override
            public void onAction() {
                positionAnimator.animateMove(
                        badgeLayout,
                        anchorPoints[currentSlot].x,
                        anchorPoints[currentSlot].y,
                        0,
                        0,
                        null,
                        null
                );
            }
        });
        // Resets the X and the count to normal size in case they are still enlarged or shrunk
        // from a drop on delete.
        scaleAnimator.resize(deleteButton, deleteSize);
        scaleAnimator.resize(countLabel, labelSize);
    }
}
