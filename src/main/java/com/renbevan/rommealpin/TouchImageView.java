/*
 * Pans and pinch-zooms the image by keeping a single Matrix that each touch move adds to. On every
 * touch event, onTouchEvent takes the centre and mean spread of the fingers that stay down. On a
 * move, it shifts the matrix by the change in centre and scales it by the ratio of spreads around
 * that centre. It then saves the centre and spread as the baseline for the next event.
 */
package com.renbevan.rommealpin;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An ImageView whose image is dragged with one finger and pinch-zoomed with two.
 */
public class TouchImageView extends ImageView {
	private Matrix matrix = new Matrix();
	private float lastX, lastY, lastSpan;

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// MATRIX scale type makes the view draw with the image matrix, which the touch handling
		// keeps changing.
		setScaleType(ScaleType.MATRIX);
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		// A finger going up no longer counts
		int skip = (action == MotionEvent.ACTION_POINTER_UP) ? event.getActionIndex() : -1;
		int count = 0;
		float x = 0, y = 0, span = 0;
		for (int i = 0; i < event.getPointerCount(); i++) {
			if (i != skip) {
				x += event.getX(i);
				y += event.getY(i);
				count++;
			}
		}
		x /= count;
		y /= count;
		// Mean distance of the fingers from their centre
		for (int i = 0; i < event.getPointerCount(); i++) {
			if (i != skip) {
				span += Math.hypot(event.getX(i) - x, event.getY(i) - y) / count;
			}
		}
		// Only moves change the image. Down and up events only reset the baseline, so adding or
		// lifting a finger does not make the image jump.
		if (action == MotionEvent.ACTION_MOVE) {
			matrix.postTranslate(x - lastX, y - lastY);
			// One finger has a spread of 0, so scaling needs at least two fingers and a non-zero
			// earlier spread.
			if (count > 1 && lastSpan > 0) {
				// If the spread grows from 100 to 150 px, the image scales by 1.5 around the
				// fingers' centre.
				matrix.postScale(span / lastSpan, span / lastSpan, x, y);
			}
			setImageMatrix(matrix);
		}
		lastX = x;
		lastY = y;
		lastSpan = span;
		// Returns true to take every touch, which keeps move events coming to this view.
		return true;
	}
}
