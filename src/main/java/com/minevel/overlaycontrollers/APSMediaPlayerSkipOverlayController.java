package com.minevel.overlaycontrollers;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

/**
 * The skip button of a skippable ad (VAST skipoffset).
 * <p>
 * It counts down aps_skip_offset seconds of playback (from the player's updates), showing
 * aps_skip_countdown_text (default "Skip in %d"), then shows aps_skip_text (default "Skip") and a
 * tap skips the unit (APSMediaPlayer.skip, which pings the unit's "skip" URLs).
 */
public class APSMediaPlayerSkipOverlayController extends APSMediaPlayerOverlayController {

	private TextView _label;
	private int _skipOffset;
	private boolean _skippable;
	private boolean _skipped;

	public APSMediaPlayerSkipOverlayController() {
	}

	@Override
	protected View createView(Context context) {
		_skipOffset = Math.max(0, intParameter("aps_skip_offset", 0));
		_label = new TextView(context);
		_label.setTextColor(colorParameter("aps_text_color", 0xFFFFFFFF));
		_label.setBackgroundColor(colorParameter("aps_background_color", 0xA0000000));
		_label.setTextSize(TypedValue.COMPLEX_UNIT_PX, points(floatParameter("aps_text_size", 12)));
		_label.setGravity(Gravity.CENTER);
		_label.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_skippable && !_skipped) {
					_skipped = true;
					player().skip();
				}
			}
		});
		showRemaining(_skipOffset);
		return _label;
	}

	@Override
	public void update(int duration, int position) {
		super.update(duration, position);
		showRemaining(_skipOffset - position / 1000);
	}

	private void showRemaining(int seconds) {
		_skippable = seconds <= 0;
		if (_label == null) return;
		if (_skippable) _label.setText(stringParameter("aps_skip_text", "Skip"));
		else _label.setText(String.format(Locale.US, stringParameter("aps_skip_countdown_text", "Skip in %d"), seconds));
		_label.setClickable(_skippable);
	}
}
