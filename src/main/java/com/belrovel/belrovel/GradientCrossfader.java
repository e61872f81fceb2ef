/*
 * Cycles a view's background through a list of drawable resources, fading each one into the next
 * over a random 7 to 10 seconds. start fades index 0 toward 1. Each finished fade posts the next
 * one on the handler, using the index it reached as the new starting point. stop removes every
 * pending post, which ends the chain. The array needs at least one entry: with exactly one, the
 * target index wraps to 0 and the drawable fades into itself.
 */
package com.belrovel.belrovel;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;

import java.util.Random;

public class GradientCrossfader {
    private final Context context;
    private final View view;
    private final int[] gradientIds;
    private final Random random;
    private final Handler handler;

    protected GradientCrossfader(View view, int[] gradientIds) {
        this.context = view.getContext().getApplicationContext();
        this.view = view;
        this.gradientIds = gradientIds;
        random = new Random();
        // The handler is bound to the looper of the thread that builds this object, so it has to
        // be built on the UI thread; the scheduled fades then run there and may touch the view.
        handler = new Handler();
    }

    // Fades from one gradient to the next, then schedules the following fade (wrapping around).
    private void transitionTo(final int fromIndex, int toIndex, int duration) {
        // Only the target index is wrapped. The starting index is always a value that this check
        // already produced, so it stays in range. For example, with two ids the step 1→2 becomes
        // 1→0.
        if (toIndex >= gradientIds.length) {
            toIndex = 0;
        }
        final int index = toIndex;
        Drawable drawable0 = ContextCompat.getDrawable(context, gradientIds[fromIndex]);
        Drawable drawable1 = ContextCompat.getDrawable(context, gradientIds[index]);
        TransitionDrawable td = new TransitionDrawable(new Drawable[]{drawable0, drawable1});

        view.setBackgroundDrawable(td);
        // With cross-fade off, the first gradient stays drawn while the second fades in over it.
        td.setCrossFadeEnabled(false);
        td.startTransition(duration);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 7000 plus 0..3000 gives a delay from 7000 to 10000 ms inclusive.
                int nextDuration = random.nextInt(3001) + 7000;
                transitionTo(index, index + 1, nextDuration);
            }
        }, duration);
    }

    protected void start() {
        int duration = random.nextInt(3001) + 7000;
        transitionTo(0, 1, duration);
    }

    protected void stop() {
        // Passing null removes every pending runnable on this handler, so a fade in progress
        // finishes but no further one is scheduled.
        handler.removeCallbacksAndMessages(null);
    }
}
