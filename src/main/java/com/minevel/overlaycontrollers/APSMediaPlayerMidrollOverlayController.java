package com.minevel.overlaycontrollers;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.minevel.media.APSMediaBuilder;
import com.minevel.media.APSMediaPlayer;
import com.minevel.media.APSMediaUnit;

import java.net.URL;
import java.util.ArrayList;

/**
 * A mid-roll break: at the overlay's start point the units of the document at aps_midroll_url
 * (VAST, read with APSMediaBuilder) play, then the interrupted unit continues where it stopped.
 * <p>
 * The document is read in the background while the content goes on; when it is ready the player
 * snapshots the current unit (APSMediaPlayer.currentUnit: position and pending overlays, without
 * this one), queues the break's units and the snapshot at the head of the queue and stops the
 * current unit. A document without units leaves the content playing. The overlay has no visible
 * view.
 */
public class APSMediaPlayerMidrollOverlayController extends APSMediaPlayerOverlayController {

	private boolean _started;
	private boolean _stopped;

	public APSMediaPlayerMidrollOverlayController() {
	}

	@Override
	protected View createView(Context context) {
		View placeholder = new View(context);
		placeholder.setVisibility(View.GONE);
		return placeholder;
	}

	@Override
	public void addViewToContainer(ViewGroup container) {
		super.addViewToContainer(container);
		// posted: the player takes this overlay off its pending list only after this call returns,
		// and the snapshot of the current unit must not carry it again
		kMainHandler.post(new Runnable() {
			@Override
			public void run() {
				startBreak();
			}
		});
	}

	@Override
	public void stop() {
		_stopped = true;
	}

	private void startBreak() {
		if (_started || _stopped) return;
		_started = true;
		final String documentURL = stringParameter("aps_midroll_url", null);
		if (documentURL == null) {
			Log.w("VastPlayer", "mid-roll without aps_midroll_url");
			return;
		}
		final String contentURL = currentURL();
		// made here, on the main thread, so that it finds the player's framework extensions
		final APSMediaBuilder builder = new APSMediaBuilder();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					builder.configureFromURL(new URL(documentURL));
				}
				catch (Exception e) {
					Log.w("VastPlayer", "mid-roll document not read: " + e);
				}
				final ArrayList<APSMediaUnit> breakUnits = builder.mediaUnits();
				kMainHandler.post(new Runnable() {
					@Override
					public void run() {
						insertBreak(breakUnits, contentURL);
					}
				});
			}
		}, "APSMidroll").start();
	}

	private void insertBreak(ArrayList<APSMediaUnit> breakUnits, String contentURL) {
		if (_stopped || breakUnits == null || breakUnits.isEmpty()) return;
		// the content may have ended or been skipped while the document was read
		if (contentURL == null || !contentURL.equals(currentURL())) return;
		APSMediaPlayer player = player();
		APSMediaUnit resume;
		try {
			resume = player.currentUnit();
		}
		catch (Exception e) {
			return;
		}
		ArrayList<APSMediaUnit> queue = new ArrayList<APSMediaUnit>(breakUnits);
		queue.add(resume);
		player.insertMediaUnits(queue);
		// ends the content unit without "complete", and the queue moves on to the break
		player.stop();
	}

	private String currentURL() {
		try {
			return player().getCurrentPlayingUrl();
		}
		catch (Exception e) {
			return null;
		}
	}
}
