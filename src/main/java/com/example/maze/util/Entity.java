/*
 * Base for touchable bitmap objects on screen. onTouch follows a single pointer from the moment it
 * lands inside the bounds until it lifts, keeping x and y at its latest position. touchCheck
 * treats (x, y) as the centre of a box the size of the image. onKeyDown is left to concrete
 * subclasses.
 */
package com.example.maze.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.MotionEvent;

public abstract class Entity  implements MyUpdatable{
	/**
	 * Id of the tracked pointer, or -1 when none is tracked.
	 */
	private int targetEventId = -1;
	private float width, height;
	private float x, y;
	private Bitmap image;
	private static Matrix matrix = new Matrix();

	public Entity(Bitmap img) {
		width = img.getWidth();
		height = img.getHeight();
		image = img;
	}
	public boolean onTouch(MotionEvent e) {
		boolean success = false;
		switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				// Only one pointer is tracked at a time; further downs are ignored until it lifts.
				if(targetEventId == -1){
					int i = e.getActionIndex();
					if (touchCheck(e.getX(i),e.getY(i))) {
						targetEventId = e.getPointerId(i);
						success = true;
						this.x = e.getX(i);
						this.y = e.getY(i);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				if(targetEventId == -1){
					break;
				}
				int i = e.getActionIndex();
				int pId=  e.getPointerId(i);
				if(targetEventId == pId){
					targetEventId = -1;
					success = true;
					this.x = e.getX(i);
					this.y = e.getY(i);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if(targetEventId == -1){
					break;
				}
				// Looks the tracked pointer up by id because pointer indices can shift as other
				// fingers go down and up.
				int index = e.findPointerIndex(targetEventId);
				if(index != -1){
					success = true;
					this.x = e.getX(index);
					this.y = e.getY(index);
				}
				break;
			}
		return success;
	}
	public boolean touchCheck(float x,float y){
		boolean touch = false;
		// Inside means strictly within half the width and half the height of the centre point.
		if(Math.abs(x - this.x) < width / 2 && Math.abs(y - this.y) < height / 2){
			touch = true;
		}
		return touch;
	}
	public void update() {

	}

	public void render(Canvas c) {

	}
}
