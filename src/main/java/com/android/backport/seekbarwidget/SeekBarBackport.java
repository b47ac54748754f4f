/*
 * Declares a SeekBar subclass that adds nothing of its own: each of its three constructors hands
 * its arguments straight to the matching SeekBar constructor.
 */
package com.android.backport.seekbarwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class SeekBarBackport extends SeekBar {

	public SeekBarBackport(Context context) {
		super(context);
	}

	public SeekBarBackport(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SeekBarBackport(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
