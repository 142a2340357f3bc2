/*
 * Test object that draws a square which grows and shrinks by one pixel per update. A touch moves
 * the square and starts a ScreenEffect fade with RGB 0,0,0. Clearing the effect in onFinished lets
 * the next touch start a new one.
 */
package com.example.maze.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class TestUpdatable implements MyUpdatable {
	public TestUpdatable(int color){
		paint = new Paint();
		paint.setColor(color);
	}
	private float x = 50,y = 50,width = 99,height = 99;
	private Paint paint ;
	private Entity entity;
	public ScreenEffect screenEffect;
	@Override
	public void render(Canvas c) {
		c.drawRect(x,y ,x + width,y + height,paint);
		if(screenEffect != null)
		screenEffect.render(c);
	}
		/**
		 * Width swings between 99 and 401: above 400 the step turns to -1, and below 100 it turns
		 * to +1.
		 */
		int dif = 1;
	@Override
	public void update() {
		if(width > 400){
			dif = -1;
		}else if(width < 100){
			dif = 1;
		}
		width += dif;
		height += dif;
		if(screenEffect != null)
		screenEffect.update();
	}

	@Override
	public boolean onTouch(MotionEvent e) {
		if(e.getAction() == MotionEvent.ACTION_DOWN){
			// The touch point becomes the square's top-left corner, not its centre.
			this.x = e.getX();
			this.y = e.getY();

			if(screenEffect == null){
				screenEffect = new ScreenEffect(new ScreenEffect.Callback() {
					@Override
					public void onFinished() {
						screenEffect = null;
					}

					@Override
					public void onAlpha255() {

					}
				},0,0,0);
			}

		}
		// Touches are never reported as handled.
		return false;
	}
	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) {
		return false;
	}
}
