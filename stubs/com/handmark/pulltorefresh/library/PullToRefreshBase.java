// Stand-in for the pull-to-refresh library class com.handmark.pulltorefresh.library.PullToRefreshBase (the
// project used a customised copy of it, with members the published library lacks: onRefreshComplete(String),
// setLoadingImage, setColor, and an overridable onInterceptTouchEvent). Own code written from the callers
// (GenericViews/ListViewController.java, Views/PullToRefreshListView.java), not the library's: a vertical
// LinearLayout holding a header above the refreshable view; dragging down past the header's height while the
// view is at its top and releasing calls the refresh listener, and onRefreshComplete slides the header away.
package com.handmark.pulltorefresh.library;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /**
     * Which pulls start a refresh.
     */
    public enum Mode {
        /** No pull; the view behaves as the plain refreshable view. */
        DISABLED,
        /** Pulling down while the view is at its top. */
        PULL_FROM_START
    }

    /**
     * How the header's indicator moves.
     */
    public enum AnimationStyle {
        /** The indicator turns over (180 degrees) once a release would refresh. */
        FLIP
    }

    /**
     * Told when the user has pulled far enough and let go.
     */
    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private enum State {
        RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING
    }

    /** The finger moves this many times as far as the header. */
    private static final float FRICTION = 2.0f;
    private static final int HEADER_HEIGHT_DP = 60;
    private static final int INDICATOR_SIZE_DP = 32;
    private static final int SCROLL_DURATION_MS = 200;

    private static final String PULL_LABEL = "Pull to refresh";
    private static final String RELEASE_LABEL = "Release to refresh";
    private static final String REFRESHING_LABEL = "Loading...";

    private Mode mode;
    private AnimationStyle animationStyle;
    private State state = State.RESET;
    private T refreshableView;
    private OnRefreshListener<T> onRefreshListener = null;

    private LinearLayout header;
    private int headerHeight;
    private ImageView indicatorImage;
    private ArrowDrawable arrow;
    private boolean customLoadingImage = false;
    private ProgressBar spinner;
    private TextView nameText;
    private TextView descriptionText;

    private final int touchSlop;
    private boolean isBeingDragged = false;
    private float initialMotionY, lastMotionX, lastMotionY;
    private ValueAnimator scrollAnimator = null;

    public PullToRefreshBase(Context context) {
        this(context, Mode.PULL_FROM_START, AnimationStyle.FLIP, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        init(context, attrs, Mode.PULL_FROM_START, AnimationStyle.FLIP);
    }

    public PullToRefreshBase(Context context, Mode mode) {
        this(context, mode, AnimationStyle.FLIP, null);
    }

    public PullToRefreshBase(Context context, Mode mode, AnimationStyle animStyle) {
        this(context, mode, animStyle, null);
    }

    private PullToRefreshBase(Context context, Mode mode, AnimationStyle animStyle, AttributeSet attrs) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        init(context, attrs, mode, animStyle);
    }

    /**
     * Creates the view that is scrolled and refreshed (a ListView for PullToRefreshListView).
     */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /**
     * True when the refreshable view shows its very top, so a downward drag pulls the header.
     */
    protected abstract boolean isReadyForPull();

    private void init(Context context, AttributeSet attrs, Mode mode, AnimationStyle animStyle) {
        this.mode = mode == null ? Mode.PULL_FROM_START : mode;
        this.animationStyle = animStyle == null ? AnimationStyle.FLIP : animStyle;
        setOrientation(VERTICAL);

        headerHeight = dp(HEADER_HEIGHT_DP);
        header = createHeader(context);
        // The header sits above the top edge; pulling scrolls this layout down to uncover it.
        LayoutParams headerParams = new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
        headerParams.topMargin = -headerHeight;
        addView(header, headerParams);

        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));

        header.setVisibility(this.mode == Mode.DISABLED ? INVISIBLE : VISIBLE);
    }

    private LinearLayout createHeader(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(HORIZONTAL);
        layout.setGravity(Gravity.CENTER);

        FrameLayout indicator = new FrameLayout(context);
        int indicatorSize = dp(INDICATOR_SIZE_DP);
        LayoutParams indicatorParams = new LayoutParams(indicatorSize, indicatorSize);
        indicatorParams.rightMargin = dp(12);
        layout.addView(indicator, indicatorParams);

        arrow = new ArrowDrawable(dp(3));
        indicatorImage = new ImageView(context);
        indicatorImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        indicatorImage.setImageDrawable(arrow);
        indicator.addView(indicatorImage, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        spinner.setVisibility(GONE);
        indicator.addView(spinner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.addView(texts, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        nameText = new TextView(context);
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        nameText.setSingleLine(true);
        nameText.setText(PULL_LABEL);
        texts.addView(nameText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        descriptionText = new TextView(context);
        descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        descriptionText.setSingleLine(true);
        descriptionText.setVisibility(GONE);
        texts.addView(descriptionText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return layout;
    }

    public final T getRefreshableView() {
        return refreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
    }

    /**
     * Replaces the header's default arrow with bitmap (null brings the arrow back). The image
     * turns over like the arrow and spins while refreshing.
     */
    public void setLoadingImage(Bitmap bitmap) {
        if (bitmap == null) {
            customLoadingImage = false;
            indicatorImage.setImageDrawable(arrow);
        } else {
            customLoadingImage = true;
            indicatorImage.setImageBitmap(bitmap);
        }
    }

    /**
     * Colours a part of the header: "image" the default arrow and the spinner (not a loading image
     * set with setLoadingImage), "name" the state text, "description" the text under it (the
     * last-updated label). Other names are ignored.
     */
    @SuppressWarnings("deprecation")
    public void setColor(String part, int color) {
        if ("image".equals(part)) {
            arrow.setColor(color);
            Drawable spinnerDrawable = spinner.getIndeterminateDrawable();
            if (spinnerDrawable != null) {
                spinnerDrawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        } else if ("name".equals(part)) {
            nameText.setTextColor(color);
        } else if ("description".equals(part)) {
            descriptionText.setTextColor(color);
        }
    }

    /**
     * Ends a refresh in progress: the header slides back out of sight. Does nothing otherwise.
     * May be called from any thread.
     */
    public void onRefreshComplete() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(new Runnable() {
                @Override
                public void run() {
                    onRefreshComplete();
                }
            });
            return;
        }
        if (state == State.REFRESHING) {
            setState(State.RESET);
            smoothScrollTo(0);
        }
    }

    /**
     * Shows lastUpdatedLabel under the header's state text (kept for later pulls), then ends a
     * refresh in progress as onRefreshComplete() does.
     */
    public void onRefreshComplete(final String lastUpdatedLabel) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(new Runnable() {
                @Override
                public void run() {
                    onRefreshComplete(lastUpdatedLabel);
                }
            });
            return;
        }
        if (lastUpdatedLabel == null || lastUpdatedLabel.length() == 0) {
            descriptionText.setText("");
            descriptionText.setVisibility(GONE);
        } else {
            descriptionText.setText(lastUpdatedLabel);
            descriptionText.setVisibility(VISIBLE);
        }
        onRefreshComplete();
    }

    private boolean isPullEnabled() {
        return mode != Mode.DISABLED && isEnabled();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!isPullEnabled()) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            isBeingDragged = false;
            return false;
        }
        if (action != MotionEvent.ACTION_DOWN && isBeingDragged) {
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                initialMotionY = lastMotionY = event.getY();
                lastMotionX = event.getX();
                isBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (state != State.REFRESHING && isReadyForPull()) {
                    startDragIfPulled(event);
                }
                break;
            default:
                break;
        }
        return isBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isPullEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached only when no child took the touch (for example an empty list).
                if (state != State.REFRESHING && isReadyForPull()) {
                    initialMotionY = lastMotionY = event.getY();
                    lastMotionX = event.getX();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!isBeingDragged && state != State.REFRESHING && isReadyForPull()) {
                    startDragIfPulled(event);
                }
                if (isBeingDragged) {
                    lastMotionY = event.getY();
                    lastMotionX = event.getX();
                    pullEvent();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isBeingDragged) {
                    isBeingDragged = false;
                    if (state == State.RELEASE_TO_REFRESH && event.getActionMasked() == MotionEvent.ACTION_UP) {
                        startRefreshing();
                    } else if (state != State.REFRESHING) {
                        setState(State.RESET);
                        smoothScrollTo(0);
                    }
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Starts a drag when the finger has moved down further than the touch slop and more down than
     * sideways.
     */
    private void startDragIfPulled(MotionEvent event) {
        float dy = event.getY() - lastMotionY;
        float dx = event.getX() - lastMotionX;
        if (dy > touchSlop && dy > Math.abs(dx)) {
            lastMotionY = event.getY();
            lastMotionX = event.getX();
            isBeingDragged = true;
        }
    }

    /**
     * Moves the header with the finger and switches between "pull" and "release" once the whole
     * header shows.
     */
    private void pullEvent() {
        float pulled = Math.max(lastMotionY - initialMotionY, 0);
        int newScroll = -Math.round(pulled / FRICTION);
        int maxPull = Math.max(headerHeight, Math.round(getHeight() / FRICTION));
        if (-newScroll > maxPull) {
            newScroll = -maxPull;
        }
        if (scrollAnimator != null) {
            scrollAnimator.cancel();
        }
        scrollTo(0, newScroll);
        if (newScroll != 0) {
            if (-newScroll >= headerHeight) {
                setState(State.RELEASE_TO_REFRESH);
            } else {
                setState(State.PULL_TO_REFRESH);
            }
        }
    }

    private void startRefreshing() {
        setState(State.REFRESHING);
        smoothScrollTo(-headerHeight);
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh(this);
        }
    }

    private void setState(State newState) {
        if (state == newState) {
            return;
        }
        State oldState = state;
        state = newState;
        switch (newState) {
            case RESET:
                nameText.setText(PULL_LABEL);
                stopSpinning();
                flipIndicator(false, false);
                break;
            case PULL_TO_REFRESH:
                nameText.setText(PULL_LABEL);
                flipIndicator(false, oldState == State.RELEASE_TO_REFRESH);
                break;
            case RELEASE_TO_REFRESH:
                nameText.setText(RELEASE_LABEL);
                flipIndicator(true, true);
                break;
            case REFRESHING:
                nameText.setText(REFRESHING_LABEL);
                flipIndicator(false, false);
                startSpinning();
                break;
        }
    }

    private void flipIndicator(boolean over, boolean animate) {
        if (animationStyle != AnimationStyle.FLIP) {
            return;
        }
        float rotation = over ? 180f : 0f;
        indicatorImage.animate().cancel();
        if (animate) {
            indicatorImage.animate().rotation(rotation).setDuration(150).start();
        } else {
            indicatorImage.setRotation(rotation);
        }
    }

    /**
     * While refreshing, a loading image spins in place; the default arrow gives way to a spinner.
     */
    private void startSpinning() {
        if (customLoadingImage) {
            RotateAnimation spin = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            spin.setDuration(1000);
            spin.setRepeatCount(Animation.INFINITE);
            spin.setInterpolator(new LinearInterpolator());
            indicatorImage.startAnimation(spin);
        } else {
            indicatorImage.setVisibility(INVISIBLE);
            spinner.setVisibility(VISIBLE);
        }
    }

    private void stopSpinning() {
        indicatorImage.clearAnimation();
        indicatorImage.setVisibility(VISIBLE);
        spinner.setVisibility(GONE);
    }

    private void smoothScrollTo(int y) {
        if (scrollAnimator != null) {
            scrollAnimator.cancel();
            scrollAnimator = null;
        }
        if (getScrollY() == y) {
            return;
        }
        scrollAnimator = ValueAnimator.ofInt(getScrollY(), y);
        scrollAnimator.setDuration(SCROLL_DURATION_MS);
        scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo(0, (Integer) animation.getAnimatedValue());
            }
        });
        scrollAnimator.start();
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }

    /**
     * The default header indicator: a downward arrow in one colour.
     */
    private static class ArrowDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        ArrowDrawable(int strokeWidth) {
            paint.setColor(0xFF808080);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        void setColor(int color) {
            paint.setColor(color);
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            float size = Math.min(b.width(), b.height()) * 0.8f;
            if (size <= 0) {
                return;
            }
            float cx = b.exactCenterX();
            float top = b.exactCenterY() - size / 2;
            float bottom = b.exactCenterY() + size / 2;
            path.reset();
            // Shaft, then the two sides of the head meeting at the bottom point.
            path.moveTo(cx, top);
            path.lineTo(cx, bottom);
            path.moveTo(cx - size / 3, bottom - size / 3);
            path.lineTo(cx, bottom);
            path.lineTo(cx + size / 3, bottom - size / 3);
            canvas.drawPath(path, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        @SuppressWarnings("deprecation")
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
