// Stand-in for the Flashbar library's animation builder: a pulse (scale) and/or alpha animation for the bar's icon.
package com.andrognito.flashbar.anim;

import android.content.Context;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

public class FlashAnim {

    private boolean pulse;
    private boolean alpha;
    private boolean accelerate;
    private long duration = 500;

    private FlashAnim() {
    }

    public static FlashAnim with(Context context) {
        return new FlashAnim();
    }

    /**
     * Returns this without choosing a target: this stub builds only icon animations, while the
     * library's FlashAnim can also animate the bar itself.
     */
    public FlashAnim animateIcon() {
        return this;
    }

    public FlashAnim pulse() {
        pulse = true;
        return this;
    }

    public FlashAnim alpha() {
        alpha = true;
        return this;
    }

    public FlashAnim duration(long duration) {
        this.duration = duration;
        return this;
    }

    public FlashAnim accelerate() {
        accelerate = true;
        return this;
    }

    /** Builds the icon animation, repeated to fill showFor ms (forever when showFor <= 0); null when nothing was chosen. */
    public Animation createAnimation(long showFor) {
        if (!pulse && !alpha) {
            return null;
        }
        int repeats = showFor > 0 ? Math.max(1, (int) (showFor / Math.max(1, duration)) - 1) : Animation.INFINITE;
        AnimationSet set = new AnimationSet(true);
        if (accelerate) {
            set.setInterpolator(new AccelerateInterpolator());
        }
        if (pulse) {
            set.addAnimation(repeat(new ScaleAnimation(1f, 1.15f, 1f, 1.15f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f), repeats));
        }
        if (alpha) {
            set.addAnimation(repeat(new AlphaAnimation(1f, 0.4f), repeats));
        }
        return set;
    }

    private Animation repeat(Animation a, int repeats) {
        a.setDuration(duration);
        a.setRepeatMode(Animation.REVERSE);
        a.setRepeatCount(repeats);
        return a;
    }
}
