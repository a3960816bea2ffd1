/*
 * A GridView subclass that adds no behavior; each constructor passes straight to GridView, so the
 * grid can be built in code or from layout XML.
 */
package com.renbevan.rommealpin;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class PinGrid extends GridView {

	public PinGrid(Context context) {
		super(context);
	}

	public PinGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PinGrid(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
