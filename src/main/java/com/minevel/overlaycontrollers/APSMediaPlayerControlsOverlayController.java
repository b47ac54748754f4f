package com.minevel.overlaycontrollers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.minevel.media.APSMediaPlayer;
import com.minevel.vastplayer.R;

import java.util.Locale;

/**
 * The player's controls bar, which the player puts on every unit whose controlsDisplay is not
 * None. Its view has the id R.id.controlsoverlay; the player lays the other overlays out above
 * or below it.
 * <p>
 * aps_controls_components (in the unit's controlsParameters) chooses the parts, as a sum of
 * 1 play/pause button, 2 seek bar, 4 time (position / duration), 8 fullscreen button; the default
 * is 15, all of them.
 * <p>
 * A tap on the player shows or hides the bar, and so do the "controls.show" / "controls.hide"
 * notifications; each change is announced with the controlsdisplayed / controlshidden
 * notifications (the media slider and the mp screen's cd* / ch* actions follow them).
 * <p>
 * Playback is read from and sent to APSMediaPlayer; this controller has no playback methods of
 * its own (see APSMediaPlayerOverlayController).
 */
public class APSMediaPlayerControlsOverlayController extends APSMediaPlayerOverlayController {

	public static final int kAPSControlsPlayPause = 1;
	public static final int kAPSControlsSeekBar = 2;
	public static final int kAPSControlsTime = 4;
	public static final int kAPSControlsFullscreen = 8;

	public static final String kAPSControlsShowNotification = "com.minevel.mp.notifications.controls.show";
	public static final String kAPSControlsHideNotification = "com.minevel.mp.notifications.controls.hide";

	private LinearLayout _bar;
	private ImageButton _playPauseButton;
	private SeekBar _seekBar;
	private TextView _timeLabel;
	private ImageButton _fullscreenButton;
	private boolean _tracking;
	private boolean _shown = true;
	private boolean _registered;

	public APSMediaPlayerControlsOverlayController() {
	}

	@Override
	protected View createView(Context context) {
		int components = intParameter("aps_controls_components", 15);

		_bar = new LinearLayout(context);
		_bar.setId(R.id.controlsoverlay);
		_bar.setOrientation(LinearLayout.HORIZONTAL);
		_bar.setGravity(Gravity.CENTER_VERTICAL);
		_bar.setBackgroundColor(0xB0000000);
		int padding = points(4);
		_bar.setPadding(padding, 0, padding, 0);
		// touches on the bar stay on the bar (they would otherwise reach the player as a tap)
		_bar.setClickable(true);

		if ((components & kAPSControlsPlayPause) != 0) {
			_playPauseButton = iconButton(context, android.R.drawable.ic_media_play);
			_playPauseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					APSMediaPlayer player = player();
					if (player.isPlaying()) player.pause();
					else player.play();
					refreshPlayPause();
				}
			});
			_bar.addView(_playPauseButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		if ((components & kAPSControlsSeekBar) != 0) {
			_seekBar = new SeekBar(context);
			_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					_tracking = true;
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) showTime(progress, seekBar.getMax());
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					_tracking = false;
					player().seekTo(seekBar.getProgress());
				}
			});
			_bar.addView(_seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		if ((components & kAPSControlsTime) != 0) {
			_timeLabel = new TextView(context);
			_timeLabel.setTextColor(Color.WHITE);
			_timeLabel.setSingleLine(true);
			_timeLabel.setGravity(Gravity.CENTER);
			_timeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, points(11));
			_timeLabel.setPadding(padding, 0, padding, 0);
			LinearLayout.LayoutParams lp = (_seekBar != null)
					? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
					: new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
			_bar.addView(_timeLabel, lp);
			showTime(0, 0);
		}
		if ((components & kAPSControlsFullscreen) != 0) {
			_fullscreenButton = iconButton(context, android.R.drawable.ic_menu_crop);
			_fullscreenButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					player().toggleFullscreen();
				}
			});
			_bar.addView(_fullscreenButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}

		// the notifications are followed while the bar is on screen (it is detached and attached
		// again when the player goes fullscreen)
		_bar.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
				register();
				refreshPlayPause();
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				unregister();
			}
		});
		return _bar;
	}

	private ImageButton iconButton(Context context, int icon) {
		ImageButton button = new ImageButton(context);
		button.setImageResource(icon);
		button.setBackgroundColor(Color.TRANSPARENT);
		button.setScaleType(ImageView.ScaleType.FIT_CENTER);
		button.setPadding(0, 0, 0, 0);
		return button;
	}

	/**
	 * Adds the bar to the player's view. Bars of earlier units are taken out first: the player
	 * clears only the overlay container when a unit ends, and the bar sits outside it.
	 */
	@Override
	public void addViewToContainer(ViewGroup container) {
		if (container != null) {
			for (int i = container.getChildCount() - 1; i >= 0; i--) {
				View child = container.getChildAt(i);
				if (child != view && child.getId() == R.id.controlsoverlay) container.removeViewAt(i);
			}
		}
		super.addViewToContainer(container);
		_shown = true;
		broadcast(APSMediaPlayer.APSMoviePlayerControlsDisplayedNotification);
	}

	@Override
	public void update(int duration, int position) {
		super.update(duration, position);
		APSMediaPlayer player = player();
		if (_seekBar != null) {
			_seekBar.setEnabled(duration > 0);
			if (duration > 0) {
				_seekBar.setMax(duration);
				_seekBar.setSecondaryProgress(player.playableDuration(duration));
				if (!_tracking) _seekBar.setProgress(position);
			}
			else {
				_seekBar.setMax(1);
				_seekBar.setProgress(0);
				_seekBar.setSecondaryProgress(0);
			}
		}
		if (!_tracking) {
			// a stream (duration 0) shows the time played so far
			showTime((duration > 0) ? position : player.currentPlaybackTime(), duration);
		}
		refreshPlayPause();
	}

	@Override
	public void fullscreenToggled() {
		super.fullscreenToggled();
		if (_fullscreenButton != null) _fullscreenButton.setSelected(fullscreen);
	}

	@Override
	public void stop() {
		unregister();
	}

	private void show() {
		if (_bar == null) return;
		_bar.setVisibility(View.VISIBLE);
		if (!_shown) {
			_shown = true;
			broadcast(APSMediaPlayer.APSMoviePlayerControlsDisplayedNotification);
		}
	}

	private void hide() {
		if (_bar == null) return;
		_bar.setVisibility(View.INVISIBLE);
		if (_shown) {
			_shown = false;
			broadcast(APSMediaPlayer.APSMoviePlayerControlsHiddenNotification);
		}
	}

	private void showTime(int position, int duration) {
		if (_timeLabel == null) return;
		if (duration > 0) _timeLabel.setText(formatTime(position) + " / " + formatTime(duration));
		else _timeLabel.setText(formatTime(position));
	}

	/** m:ss, or h:mm:ss from one hour on. */
	static String formatTime(int milliseconds) {
		int seconds = Math.max(0, milliseconds / 1000);
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		seconds = seconds % 60;
		if (hours > 0) return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}

	private void refreshPlayPause() {
		if (_playPauseButton == null) return;
		_playPauseButton.setImageResource(player().isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
	}

	private void broadcast(String notification) {
		if (context == null) return;
		try {
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(notification));
		}
		catch (Exception e) {
		}
	}

	private void register() {
		if (_registered || context == null) return;
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
		manager.registerReceiver(_tapped, new IntentFilter(APSMediaPlayer.APSMoviePlayerWasTappedNotification));
		manager.registerReceiver(_showRequested, new IntentFilter(kAPSControlsShowNotification));
		manager.registerReceiver(_hideRequested, new IntentFilter(kAPSControlsHideNotification));
		manager.registerReceiver(_statusChanged, new IntentFilter(APSMediaPlayer.APSMoviePlayerStatusChangedNotification));
		_registered = true;
	}

	private void unregister() {
		if (!_registered || context == null) return;
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
		manager.unregisterReceiver(_tapped);
		manager.unregisterReceiver(_showRequested);
		manager.unregisterReceiver(_hideRequested);
		manager.unregisterReceiver(_statusChanged);
		_registered = false;
	}

	private final BroadcastReceiver _tapped = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			if (_shown) hide();
			else show();
		}
	};

	private final BroadcastReceiver _showRequested = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			show();
		}
	};

	private final BroadcastReceiver _hideRequested = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			hide();
		}
	};

	private final BroadcastReceiver _statusChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			refreshPlayPause();
		}
	};
}
