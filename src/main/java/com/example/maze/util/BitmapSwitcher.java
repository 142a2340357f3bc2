/*
 * Cycles through a fixed bitmap array as a frame-counted animation. The caller ticks update once
 * per frame and draws whatever getRenderBmp returns. Render, touch and key handling do nothing
 * here.
 */
package com.example.maze.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class BitmapSwitcher implements MyUpdatable {
    private Bitmap[] bmps;
    private int renderBmpsIndex;
    private int passedFrame;
    private int changeFrameInterval;
    
    public BitmapSwitcher(Bitmap[] bmps, int changeInterval) {
        super();
        this.bmps = bmps;
        this.changeFrameInterval = changeInterval;
    }
    
    public Bitmap getRenderBmp() {
        // The array must be non-empty, and the index starts at the first bitmap.
        return bmps[renderBmpsIndex];
    }
    
    @Override
    public void render(Canvas c) {        
    }

    @Override
    public void update() {
        passedFrame++;
        // The switch happens only once the counter exceeds the interval, so each bitmap lasts
        // interval+1 updates: with an interval of 2, updates 1 and 2 keep the bitmap and update 3
        // advances it.
        if (passedFrame > changeFrameInterval) {
            passedFrame = 0;
            
            // Wraps back to the first bitmap after the last one.
            if (renderBmpsIndex+1 >= bmps.length) renderBmpsIndex = 0;
            else renderBmpsIndex++;
        }
    }

    @Override
    public boolean onTouch(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
}
