/*
 * Contract for objects that are stepped, drawn, and offered touch and key input, each returning
 * whether it took the input.
 */
package com.example.maze.util;

import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;

public interface MyUpdatable {
	public void update();
	public void render(Canvas c);
	public boolean onTouch(MotionEvent e);
	public boolean onKeyDown(int keycode,KeyEvent e);
}
