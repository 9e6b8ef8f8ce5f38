// Stand-in for the Flashbar library: a banner added at the top (or bottom) of the activity's window,
// with icon, title and message, tap/outside-tap listeners, vibration and a timed dismissal.
package com.andrognito.flashbar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.andrognito.flashbar.anim.FlashAnim;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

public class Flashbar {

    public enum Gravity { TOP, BOTTOM }

    public enum Vibration { SHOW, DISMISS }

    public enum DismissEvent { TIMEOUT, MANUAL, TAP_OUTSIDE, SWIPE }

    public interface OnTapListener {
        void onTap(Flashbar flashbar);
    }

    public interface OnBarShowListener {
        void onShowing(Flashbar flashbar);

        void onShowProgress(Flashbar flashbar, float progress);

        void onShown(Flashbar flashbar);
    }

    public interface OnBarDismissListener {
        void onDismissing(Flashbar flashbar, boolean isSwiped);

        void onDismissProgress(Flashbar flashbar, float progress);

        void onDismissed(Flashbar flashbar, DismissEvent event);
    }

    private final Builder b;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            dismiss(DismissEvent.TIMEOUT);
        }
    };
    private View bar;
    private View touchLayer;
    private ImageView icon;
    private boolean showing;

    private Flashbar(Builder builder) {
        this.b = builder;
    }

    public boolean isShowing() {
        return showing;
    }

    public void show() {
        if (showing) {
            return;
        }
        showing = true;
        if (b.showListener != null) {
            b.showListener.onShowing(this);
        }
        ViewGroup decor = (ViewGroup) b.activity.getWindow().getDecorView();
        if (b.outsideTapListener != null) {
            // Full-screen layer behind the bar: reports touches outside the bar and lets them pass through.
            touchLayer = new View(b.activity);
            touchLayer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        b.outsideTapListener.onTap(Flashbar.this);
                    }
                    return false;
                }
            });
            touchLayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    b.outsideTapListener.onTap(Flashbar.this);
                }
            });
            touchLayer.setClickable(false);
            decor.addView(touchLayer, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // The bar is added in its final place at once: this stub has no enter animation, unlike
        // the library, whose Flashbar animates the bar into view.
        bar = buildBar();
        decor.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                b.gravity == Gravity.BOTTOM ? android.view.Gravity.BOTTOM : android.view.Gravity.TOP));
        if (icon != null && b.iconAnimation != null) {
            Animation anim = b.iconAnimation.createAnimation(b.duration);
            if (anim != null) {
                icon.startAnimation(anim);
            }
        }
        if (b.vibrations.contains(Vibration.SHOW)) {
            vibrate();
        }
        if (b.showListener != null) {
            // Progress jumps straight to 1 and onShown follows in the same call, whereas the
            // library reports progress while its enter animation runs and calls onShown when it
            // ends.
            b.showListener.onShowProgress(this, 1f);
            b.showListener.onShown(this);
        }
        if (b.duration > 0) {
            handler.postDelayed(timeout, b.duration);
        }
    }

    public void dismiss() {
        dismiss(DismissEvent.MANUAL);
    }

    private void dismiss(DismissEvent event) {
        if (!showing) {
            return;
        }
        handler.removeCallbacks(timeout);
        if (b.dismissListener != null) {
            // isSwiped is always false and DismissEvent.SWIPE is never produced, because this stub
            // has no swipe-to-dismiss; the library can dismiss the bar on a swipe when that is
            // enabled.
            b.dismissListener.onDismissing(this, false);
        }
        if (icon != null) {
            icon.clearAnimation();
        }
        // The views are removed at once with no exit animation, so onDismissProgress jumps to 1
        // just before onDismissed, unlike the library, which animates the bar out first.
        removeFromParent(bar);
        removeFromParent(touchLayer);
        bar = null;
        touchLayer = null;
        icon = null;
        showing = false;
        if (b.vibrations.contains(Vibration.DISMISS)) {
            vibrate();
        }
        if (b.dismissListener != null) {
            b.dismissListener.onDismissProgress(this, 1f);
            b.dismissListener.onDismissed(this, event);
        }
    }

    private View buildBar() {
        Activity a = b.activity;
        LinearLayout layout = new LinearLayout(a);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(android.view.Gravity.CENTER_VERTICAL);
        int pad = dp(16);
        int inset = systemBarHeight(b.gravity == Gravity.BOTTOM ? "navigation_bar_height" : "status_bar_height");
        layout.setPadding(pad, pad + (b.gravity == Gravity.TOP ? inset : 0), pad,
                pad + (b.gravity == Gravity.BOTTOM ? inset : 0));
        layout.setBackgroundColor(b.backgroundColorRes != 0
                ? ContextCompat.getColor(a, b.backgroundColorRes) : Color.DKGRAY);
        if (b.castShadow) {
            layout.setElevation(dp(2 * Math.max(1, b.shadowStrength)));
        }
        layout.setClickable(true);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (b.barTapListener != null) {
                    b.barTapListener.onTap(Flashbar.this);
                }
            }
        });
        if (b.showIcon && b.iconRes != 0) {
            icon = new ImageView(a);
            icon.setScaleType(b.iconScaleType);
            icon.setImageResource(b.iconRes);
            if (b.iconColorFilterRes != 0) {
                icon.setColorFilter(ContextCompat.getColor(a, b.iconColorFilterRes));
            }
            int size = dp(Math.round(48 * b.iconScale));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.rightMargin = pad;
            layout.addView(icon, lp);
        }
        LinearLayout texts = new LinearLayout(a);
        texts.setOrientation(LinearLayout.VERTICAL);
        if (b.title != null) {
            TextView title = new TextView(a);
            title.setText(b.title);
            title.setTextColor(Color.WHITE);
            title.setTextSize(16);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            texts.addView(title);
        }
        if (b.message != null) {
            TextView message = new TextView(a);
            message.setText(b.message);
            message.setTextColor(Color.WHITE);
            message.setTextSize(14);
            texts.addView(message);
        }
        layout.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return layout;
    }

    private void vibrate() {
        Vibrator v = (Vibrator) b.activity.getSystemService(Context.VIBRATOR_SERVICE);
        if (v == null) {
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                v.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(100);
            }
        } catch (SecurityException ignored) {
            // No VIBRATE permission: the bar still shows.
        }
    }

    private int systemBarHeight(String name) {
        int id = b.activity.getResources().getIdentifier(name, "dimen", "android");
        return id != 0 ? b.activity.getResources().getDimensionPixelSize(id) : 0;
    }

    private int dp(int value) {
        return Math.round(value * b.activity.getResources().getDisplayMetrics().density);
    }

    private static void removeFromParent(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public static class Builder {
        private final Activity activity;
        private Gravity gravity = Gravity.BOTTOM;
        private String title;
        private String message;
        private int backgroundColorRes;
        private long duration;
        private final Set<Vibration> vibrations = EnumSet.noneOf(Vibration.class);
        private boolean castShadow;
        private int shadowStrength;
        private boolean showIcon;
        private float iconScale = 1f;
        private ImageView.ScaleType iconScaleType = ImageView.ScaleType.CENTER_CROP;
        private int iconRes;
        private int iconColorFilterRes;
        private FlashAnim iconAnimation;
        private OnTapListener barTapListener;
        private OnTapListener outsideTapListener;
        private OnBarShowListener showListener;
        private OnBarDismissListener dismissListener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder gravity(Gravity gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder backgroundColorRes(int colorRes) {
            this.backgroundColorRes = colorRes;
            return this;
        }

        /** How long the bar stays, in ms; 0 or less keeps it until dismiss(). */
        public Builder duration(long millis) {
            this.duration = millis;
            return this;
        }

        public Builder vibrateOn(Vibration... vibrations) {
            this.vibrations.addAll(Arrays.asList(vibrations));
            return this;
        }

        public Builder castShadow(boolean shadow, int strength) {
            this.castShadow = shadow;
            this.shadowStrength = strength;
            return this;
        }

        /** scale: the icon's size as a fraction (0 - 1) of 48dp. */
        public Builder showIcon(float scale, ImageView.ScaleType scaleType) {
            this.showIcon = true;
            this.iconScale = scale;
            this.iconScaleType = scaleType;
            return this;
        }

        public Builder icon(int drawableRes) {
            this.iconRes = drawableRes;
            return this;
        }

        public Builder iconColorFilterRes(int colorRes) {
            this.iconColorFilterRes = colorRes;
            return this;
        }

        public Builder iconAnimation(FlashAnim animation) {
            this.iconAnimation = animation;
            return this;
        }

        public Builder listenBarTaps(OnTapListener listener) {
            this.barTapListener = listener;
            return this;
        }

        public Builder listenOutsideTaps(OnTapListener listener) {
            this.outsideTapListener = listener;
            return this;
        }

        public Builder barShowListener(OnBarShowListener listener) {
            this.showListener = listener;
            return this;
        }

        public Builder barDismissListener(OnBarDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        public Flashbar build() {
            return new Flashbar(this);
        }
    }
}
