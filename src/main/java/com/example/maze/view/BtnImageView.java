/*
 * Tints the image by its current drawable state, taking the color that the button color state list
 * gives for pressed, focused and other states, and redraws whenever that state changes.
 */
package com.example.maze.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.ImageView;

import jp.velrito.android.R;

public class BtnImageView extends ImageView {

	public BtnImageView(Context context) {
		super(context);
	}

	public BtnImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BtnImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		ColorStateList csl = getResources().getColorStateList(R.color.btn_colorstate);
		// Color 0 is returned when no state in the list matches the current drawable state.
		int color = csl.getColorForState(getDrawableState(), 0);
		setColorFilter(color);
		invalidate();
	}
}
