/*
 * Crossfades between two views; the login screen uses it to switch panels.
 */
package com.renratro.android.mobilerecovery.att;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public class ViewUtils {
    public static void crossfade(final View from, View to, int duration) {
        // With the same view on both sides it would fade in and out at once, so it returns early.
        if (from == to) return;
        to.setAlpha(0f);
        to.setVisibility(View.VISIBLE);
        // Clearing the listener matters because a view's animator keeps its last listener, so a
        // view faded out here earlier would otherwise be set GONE when this fade-in ends.
        to.animate().alpha(1).setDuration(duration).setListener(null);
        from.animate().alpha(0f).setDuration(duration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                from.setVisibility(View.GONE);
            }
        });
    }
}
