/*
 * A TextView subclass that only forwards the three standard constructors, including the two that
 * layout inflation calls, and adds no behaviour.
 */
package com.galbenex.frame.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class VerticalScrollTextView extends TextView {
	public VerticalScrollTextView(Context context) {
		super(context);
	}
	public VerticalScrollTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public VerticalScrollTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
