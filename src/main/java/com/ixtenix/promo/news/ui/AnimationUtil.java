package com.ixtenix.promo.news.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

/**
 * Animations of the news pages.
 */
public class AnimationUtil {

    /**
     * Pulses the view around its centre between its size and factor times it, one way in
     * durationMs, without end. A view animation, so it adds to the view's own scale.
     */
    public static void pulseXYInfiniteAnimationWithFactor(View view, int durationMs, float factor) {
        ScaleAnimation pulse = new ScaleAnimation(1f, factor, 1f, factor,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        pulse.setDuration(durationMs);
        pulse.setRepeatCount(Animation.INFINITE);
        pulse.setRepeatMode(Animation.REVERSE);
        view.startAnimation(pulse);
    }
}
