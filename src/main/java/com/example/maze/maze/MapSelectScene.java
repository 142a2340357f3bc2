/*
 * Shows a background bitmap with an array of buttons, draws them and passes touches to the
 * buttons. Once finish is called, every callback stops doing work and the bitmap and buttons are
 * released through a task queued on the surface view's render events.
 */
package com.example.maze.maze;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.example.maze.activity.GameActivity;
import com.example.maze.util.Btn;
import com.example.maze.util.MyRunnable;
import com.example.maze.util.MyUpdatable;

public class MapSelectScene implements MyUpdatable{
    /**
     * Set only by finish; render, onTouch, onKeyDown and update check it first and then do
     * nothing.
     */
    private boolean isFinished = false;
    private Bitmap backgroundbm;
    private Paint paint;
    private Btn[] btns;

    public MapSelectScene(GameActivity gameActivity, Bitmap backgroundbm, Btn[] btns) {

        this.btns = btns;
        this.backgroundbm = backgroundbm;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(true);
    }

    public void finish() {
        // Set before the release is queued, so render skips drawing once the bitmap may be
        // recycled.
        isFinished = true;
        GameActivity.getSurfaceDrawView().queueRenderEvent(new MyRunnable() {
            @Override
            public void run(String msg) {
                Log.i("MapSelectScene finish queueRenderEvent", "release all render resource from " + msg);
                // Recycling frees the bitmap's pixels; the field is then nulled so the recycled
                // bitmap is not kept.
                backgroundbm.recycle();
                backgroundbm = null;

                for (int i = 0; i < btns.length; i++) {
                    btns[i].recycle();
                }
            }
        });
    }

    @Override
    public void render(Canvas cv) {
        if (isFinished) return;

        cv.drawBitmap(backgroundbm,0,0,paint);
        for (int i = 0; i < btns.length; i++) btns[i].render(cv);
    }

    @Override
    public boolean onTouch(MotionEvent mv) {
        if (isFinished) return false;

        for (int i = 0; i < btns.length; i++) {
            // The first button that returns true consumes the event, so later buttons in the array
            // never see it.
            if (btns[i].onTouch(mv)) return true;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (isFinished) return false;
        // Both branches return false, so this scene never consumes a key.
        return false;
    }

    @Override
    public void update() {
        if (isFinished) return;
    }
}
