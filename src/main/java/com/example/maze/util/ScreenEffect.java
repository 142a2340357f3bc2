/*
 * Full-screen colour fade. Each update raises alpha by 10 until it hits 255, then it calls
 * onAlpha255 and fades down by 7 per update. When alpha drops below zero it clamps to 0 and calls
 * onFinished.
 */
package com.example.maze.util;

import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class ScreenEffect implements MyUpdatable {
    /**
     * Alpha starts at 0 and climbs by inc; going up, 0 reaches 255 after 26 updates, and going
     * down, 255 falls to 3 and then to -4 after 37.
     */
    private int red, blue, green, inc = 10, alpha = 0;

    public static interface Callback {
        void onAlpha255();

        void onFinished();
    }

    private Callback callback;

    public ScreenEffect(Callback callback, int R, int G, int B) {
        red = R;
        green = G;
        blue = B;
        this.callback = callback;
    }

    @Override
    public void render(Canvas c) {
        c.drawARGB(alpha, red, green, blue);
    }

    @Override
    public void update() {
        alpha = alpha + inc;
        if (alpha >= 255) {
            alpha = 255;
            // Switching to a negative step means onAlpha255 fires only once per effect.
            inc = -7;
            if (callback != null) {
                callback.onAlpha255();
            }
        } else if (alpha <= -1) {
            alpha = 0;
            if (callback != null) {
                callback.onFinished();
            }
        }
    }

    @Override
    public boolean onTouch(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        return false;
    }
}
