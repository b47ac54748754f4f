/*
 * Drives a queue of media units through one Android MediaPlayer, a SurfaceView and a layer of
 * overlay views, firing tracking pings and local broadcasts along the way. A caller gets the
 * singleton, calls init with an Activity, places viewController() in its layout and feeds units
 * through playMediaUnits. processQueue takes one unit at a time, playVideo prepares it, onPrepared
 * starts playback and a one-second tick loop, and unitFinished tears the unit down and pulls the
 * next. Overlay controllers are plain objects found by type string and driven through reflective
 * calls by method name, and a controller missing a method is skipped without error. View changes
 * and the tick work are posted to one shared static Handler.
 */
package com.minevel.media;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.minevel.hub.KRHub;
import com.minevel.overlaycontrollers.APSMediaPlayerButtonOverlayController;
import com.minevel.overlaycontrollers.APSMediaPlayerControlsOverlayController;
import com.minevel.overlaycontrollers.APSMediaPlayerHTMLOverlayController;
import com.minevel.overlaycontrollers.APSMediaPlayerImageOverlayController;
import com.minevel.overlaycontrollers.APSMediaPlayerMidrollOverlayController;
import com.minevel.overlaycontrollers.APSMediaPlayerSkipOverlayController;
import com.minevel.overlaycontrollers.APSMediaPlayerTextOverlayController;
import com.minevel.overlaycontrollers.APSMediaPlayerVimeoOverlayController;
import com.minevel.overlaycontrollers.APSMediaPlayerYoutubeOverlayController;
import com.minevel.utilities.APSMediaPlayerActionDelegate;
import com.minevel.utilities.Constants;
import com.minevel.utilities.VPUtilities;
import com.minevel.utilities.VolumeChangeObserver;
import com.minevel.utilities.VolumeChangedInterface;
import com.minevel.utilities.WebBrowser;
import com.minevel.vast.APSVASTXMLNode;
import com.minevel.vastplayer.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Inherits registerClassInGroup and adapterForTypeInGroup from KRHub: getInstance fills the
 * overlay controller group and placeOverlaysOnScreen looks controllers up in it. The class
 * implements the MediaPlayer listener interfaces itself, so each new MediaPlayer built in
 * playVideo reports back to this one object.
 */
public class APSMediaPlayer extends KRHub implements OnPreparedListener, OnBufferingUpdateListener, OnCompletionListener, OnErrorListener, OnInfoListener, OnVideoSizeChangedListener, VolumeChangedInterface {
	// views and helpers
	private RelativeLayout _mainView;
	/**
	 * Full-size layer above the surface that holds every overlay view except the controls bar,
	 * which goes straight into _mainView; it also receives all touches for tap and pinch handling.
	 */
	private RelativeLayout _overlayContainer;
    /**
     * Centered animated loading image; showHud and hideHud toggle it during preparation and
     * buffering, and unitFinished keeps it when it strips the other children of _mainView.
     */
    ImageView hudlessLoadImageView;
	
	/**
	 * Unit now playing or showing overlays, null between units. A null url marks an overlay-only
	 * unit, for which play, pause, stop, seek and the time queries go to the overlay controllers
	 * instead of the MediaPlayer.
	 */
	private APSMediaUnit _currentUnit;
	private boolean _isFullscreen;
	/**
	 * Saved by toggleFullscreen on entering fullscreen so that leaving can put _mainView back into
	 * its old parent at the same child index with the same layout params; oldParent and newParent
	 * are null while not fullscreen.
	 */
	private ViewGroup oldParent;
	private ViewGroup newParent;
	private int indexOfChild;
	private ViewGroup.LayoutParams oldLayoutParams;
	/**
	 * Recreated for every unit with a url by playVideo, which releases the previous one first;
	 * released and nulled by finish.
	 */
	private MediaPlayer _player;
	
	/**
	 * Fed from the overlay container's touch listener: events with more than one pointer go to the
	 * pinch detector, single-pointer events to the tap detector.
	 */
	private GestureDetectorCompat gestureDetector;
	private ScaleGestureDetector pinchFullscreen;
	/**
	 * Optional; openURL asks it about links that start with neither http nor apsplayer before
	 * falling back to an ACTION_VIEW intent.
	 */
	public APSMediaPlayerActionDelegate actionDelegate;
	

	/**
	 * Requested orientation read in init and restored when leaving fullscreen.
	 */
	private int orientationDefaultState;
	private Activity activity;
	/**
	 * Set by setSize, which also applies them as _mainView's layout params.
	 */
	private int _playerHeight;
	private int _playerWidth;
	/**
	 * Static and created in getInstance with the no-argument constructor, so it posts to the
	 * Looper of the thread that first called getInstance; view changes and each tick body run
	 * there.
	 */
	private static Handler handler;
	/**
	 * Time createTimer scheduled the loop; a tick more than 1000 ms later that still sees zero
	 * duration marks the source as a stream.
	 */
	private long startTime;
	/**
	 * Group name under which getInstance registers the overlay controller classes, each keyed by
	 * its overlay type string.
	 */
	public static final String kAPSMediaPlayerOverlayControllersGroup = "com.minevel.mp.controllers.overlay";
	public static final String kAPSMediaPlayerFrameworkExtensionsGroup = "com.minevel.mp.frameworkextensions";
	 
	 /**
	  * Intent actions sent through LocalBroadcastManager: tapped from playerTapped, status-changed
	  * from playbackStateChanged, error, finished and controls-hidden from the queue and unit
	  * teardown, update from each tick, and tracked-event from trackforEvent with the extras urls,
	  * type and description.
	  */
	 public static final String APSMoviePlayerControlsDisplayedNotification = "com.minevel.mp.notifications.controlsdisplayed";
	 public static final String APSMoviePlayerControlsHiddenNotification = "com.minevel.mp.notifications.controlshidden";
	 public static final String APSMoviePlayerWasTappedNotification = "com.minevel.mp.notifications.playertapped";
	 public static final String APSMoviePlayerErrorNotification = "com.minevel.mp.notifications.error";
	 public static final String APSMoviePlayerUpdateNotification = "com.minevel.mp.notifications.update";
	 public static final String APSMoviePlayerStatusChangedNotification = "com.minevel.mp.notifications.statuschanged";
	 public static final String APSMoviePlayerFinishedNotification = "com.minevel.mp.notifications.finished";
	 public static final String APSMoviePlayerTrackedEvent = "com.minevel.mp.notifications.trackedevent";
	 
	 
     /**
      * Passed to unitFinished to choose the closing work: PlaybackEnded fires complete, UserExited
      * fires close and closeLinear and stops the queue, PlaybackError broadcasts the error notice,
      * fires error and queues the unit's first buffet entry, and None fires none of these.
      */
     public enum MPMovieFinishReason  {
		    MPMovieFinishReasonNone,
		    MPMovieFinishReasonPlaybackEnded,
		    MPMovieFinishReasonUserExited,
		    MPMovieFinishReasonPlaybackError
	 }
    /**
     * Within this class SeekingBackward is reported by seekTo, as a rewind, when the target lies
     * before the current position.
     */
    public enum MPMoviePlaybackState  {
	    MPMoviePlaybackPaused,
	    MPMoviePlaybackPlaying,
	    MPMoviePlaybackStopped,
	    MPMoviePlaybackSeekingBackward
    }
	
	 
	 /**
	  * Single shared player; finish sets it back to null so the next getInstance builds and
	  * registers a fresh one, which then needs init again.
	  */
	 private static APSMediaPlayer instance = null;
	 private APSMediaPlayer() {
		 
	 }
	 
	 /**
	  * Video size from onVideoSizeChanged, overwritten by computeSurfaceSize with the fitted
	  * surface size and zeroed by doCleanUp; zero means unknown and makes computeSurfaceSize
	  * return at once.
	  */
	 private int _videoWidth;
	 private int _videoHeight;
	 
	 /**
	  * Set by pause, cleared by play; surfaceCreated resumes only when it is false, and play
	  * passes it as the track flag so that resume is tracked only when coming back from a pause.
	  */
	 private boolean _paused = false;
	 /**
	  * Set by skip so that unitFinished leaves out the complete, close and error tracking for the
	  * skipped unit; reset near the end of unitFinished.
	  */
	 private boolean _skipped = false;
	 
	 SurfaceHolder 		surfaceHolder;
	 SurfaceView 		surfaceView;

	 boolean muted = false;
	 /**
	  * False until the first tick with a known duration has rescaled overlays and percentage
	  * tracking points; reset per unit so that rescaling happens once per unit.
	  */
	 boolean adjustedDuration = false;
	 /**
	  * Remembers a zero-volume report so that the next nonzero volume fires unmute tracking once.
	  */
	 boolean _muted = false;
	 /**
	  * firstPlay stays true until the first unit starts playing; until then playback waits for
	  * surfaceCreated, and surfaceReady follows the surface callbacks so processQueue knows
	  * whether it can start directly.
	  */
	 private boolean firstPlay = true;
	 private boolean surfaceReady = false;
	 /**
	  * Guards loadStatePlayable so its start-up work runs once per prepared player; doCleanUp
	  * clears both flags between units.
	  */
	 private boolean mIsVideoReadyToBePlayed = false;
	 private boolean mIsVideoSizeKnown = false;
	 /**
	  * Milliseconds buffered, from onBufferingUpdate; returned by playableDuration for units with
	  * a url.
	  */
	 private int _playableDuration = 0;
	 private MPMoviePlaybackState _playbackState = MPMoviePlaybackState.MPMoviePlaybackStopped;
	 /**
	  * Recomputed on every tick: true once more than a second has passed since createTimer while
	  * duration is still zero.
	  */
	 private boolean movieSourceTypeIsStream = false;
	 /**
	  * Set in onPrepared after loadStatePlayable returns; until then duration() reports 0 for a
	  * video unit.
	  */
	 private boolean _durationAvailable = false;
	 
	 /**
	  * Pending units, taken from the front by processQueue; insertMediaUnits and the
	  * playback-error fallback put units at the front, playMediaUnits appends.
	  */
	 private ArrayList<APSMediaUnit> _mediaUnits = new ArrayList<APSMediaUnit>();
	 /**
	  * _overlaysToDisplay holds overlays not yet shown; _overlaysDisplayed holds overlays that
	  * have a controller and are on screen or fading out. placeOverlaysOnScreen moves entries from
	  * the first list to the second and removeOverlaysFromScreen drops them.
	  */
	 ArrayList<APSMediaOverlay> _overlaysToDisplay = new ArrayList<APSMediaOverlay>();
	 ArrayList<APSMediaOverlay> _overlaysDisplayed = new ArrayList<APSMediaOverlay>();
	 
	 /**
	  * Progress pings keyed by point: "25%", "50%" and "75%" from the quartile events, or whole
	  * seconds from time-named events. The first tick with a known duration turns the percentage
	  * keys into seconds, after which each tick fires and removes every key at or before the
	  * current second.
	  */
	 HashMap<String,ArrayList<String>> _dynamicTracking = new HashMap<String,ArrayList<String>>();
	 
	 public boolean isProcessing() {
	  	 return isProcessing;
	  }
	 
	 /**
	  * True from the moment processQueue starts a unit until it finds the queue empty;
	  * playMediaUnits starts the queue only when it is false.
	  */
	 private boolean isProcessing = false;
	 
	 /**
	  * One Timer per started unit, created by createTimer and cancelled with its task when the
	  * unit finishes, in finish and before a new one is made.
	  */
	 Timer timer;
	 TimerTask timerTask;
	 
	 /**
	  * Lazily builds the singleton and registers the nine overlay controller classes under their
	  * type strings. The first call must come from a thread with a Looper, because the Handler
	  * created here binds to it.
	  */
	 public static APSMediaPlayer getInstance() {
		 if(instance == null) {
			 instance = new APSMediaPlayer();
			 instance.registerClassInGroup(APSMediaPlayerButtonOverlayController.class, APSMediaPlayer.kAPSMediaPlayerOverlayControllersGroup,"com.minevel.mp.overlays.button");
			 instance.registerClassInGroup(APSMediaPlayerTextOverlayController.class, APSMediaPlayer.kAPSMediaPlayerOverlayControllersGroup,"com.minevel.mp.overlays.text");
			 instance.registerClassInGroup(APSMediaPlayerImageOverlayController.class, APSMediaPlayer.kAPSMediaPlayerOverlayControllersGroup,"com.minevel.mp.overlays.image");
			 instance.registerClassInGroup(APSMediaPlayerSkipOverlayController.class, APSMediaPlayer.kAPSMediaPlayerOverlayControllersGroup,"com.minevel.mp.overlays.skip");
			 instance.registerClassInGroup(APSMediaPlayerHTMLOverlayController.class, APSMediaPlayer.kAPSMediaPlayerOverlayControllersGroup,"com.minevel.mp.overlays.html");
			 instance.registerClassInGroup(APSMediaPlayerControlsOverlayController.class, APSMediaPlayer.kAPSMediaPlayerOverlayControllersGroup,"com.minevel.mp.overlays.controls");
			 instance.registerClassInGroup(APSMediaPlayerMidrollOverlayController.class, APSMediaPlayer.kAPSMediaPlayerOverlayControllersGroup,"com.minevel.mp.overlays.midroll");
			 instance.registerClassInGroup(APSMediaPlayerYoutubeOverlayController.class, APSMediaPlayer.kAPSMediaPlayerOverlayControllersGroup,"com.minevel.mp.overlays.youtube");
			 instance.registerClassInGroup(APSMediaPlayerVimeoOverlayController.class, APSMediaPlayer.kAPSMediaPlayerOverlayControllersGroup,"com.minevel.mp.overlays.vimeo");
			 handler = new Handler();
		 }
		 return instance;
	 }
	 
	 public Activity getActivity() {
		return activity;
	 }

	 public Handler getHandler() {
		return handler;
	 }
	 
	 public MediaPlayer player() {
		return _player;
	 }

	 VolumeChangeObserver volumeChangeObserver;
	 
	 /**
	  * Fills the shared Constants from the activity, then builds the view tree, in which _mainView
	  * stacks the centered SurfaceView, the overlay container and the loading image. The tree,
	  * detectors and volume observer are built only while _player is null. Must run before
	  * setSize, viewController or any playback, since they all use _mainView or activity.
	  */
	 public void init(Activity act, boolean showStatusBar) { 
         activity = act;
         
         Constants.deviceIsTablet = (activity.getResources().getBoolean(R.bool.isTablet));
         Constants.statusBarDefaultState = showStatusBar;
         orientationDefaultState = act.getRequestedOrientation();
		 Constants.display = activity.getWindowManager().getDefaultDisplay();
		 // System dimension looked up by name; a resourceId of 0 means it was not found, and
		 // Constants then keeps its previous value.
		 int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		 if (resourceId > 0) { 
			 Constants.statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
     }
		 resourceId = activity.getResources().getIdentifier("navigation_bar_height","dimen", "android");
		 if (resourceId > 0) {
			 Constants.navigationBarHeight =
					 activity.getResources().getDimensionPixelSize(resourceId);
     }
		 if (_player == null) {
			 _mainView = new RelativeLayout(activity);
			 surfaceView = new SurfaceView(activity);
			 RelativeLayout.LayoutParams slp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				slp.addRule(RelativeLayout.CENTER_IN_PARENT);
			 surfaceView.setLayoutParams(slp);
			 surfaceHolder = surfaceView.getHolder();
			 // Push buffers are deprecated and set automatically from API 11; earlier versions
			 // need this type for MediaPlayer output.
			 surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			 surfaceHolder.addCallback(new SurfaceHolder.Callback() {
			 	// Starts the first unit here when processQueue ran before any surface existed. On
			 	// later creations, such as after fullscreen moves the view, the existing player is
			 	// reattached to the new holder and resumed unless the user had paused.
			 	public void surfaceCreated(SurfaceHolder holder)
			 	{
			 			surfaceReady = true;
			 			if (firstPlay && _currentUnit != null) {
			 				playVideo(_currentUnit.url);
				 			firstPlay = false;
			 			}
			 			else if (_player != null && !firstPlay) {
			 				surfaceHolder = surfaceView.getHolder();
				 			_player.setDisplay(surfaceHolder);
							if (!_paused) play();
			 			}
			 	}
			 	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height){}
			 	// Only matters while firstPlay is still true: processQueue then waits for the next
			 	// surfaceCreated instead of playing.
			 	public void surfaceDestroyed(SurfaceHolder holder){ surfaceReady = false; }
			 	});
			 _overlayContainer = new RelativeLayout(activity);
			 _overlayContainer.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
			 
			 // onScale fires many times during one pinch; userPinched toggles on the first event
			 // in a direction and ignores the rest because _isFullscreen then matches that
			 // direction.
			 pinchFullscreen = new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {

				@Override
		        public boolean onScaleBegin(ScaleGestureDetector detector) {
		            return true;
		        }

		        @Override
		        public boolean onScale(ScaleGestureDetector detector) {
		        	userPinched(detector.getScaleFactor());
		            return true;
		        }
		        @Override
		        public void onScaleEnd (ScaleGestureDetector detector) {
		        	
		        }
		    });
			 
			 // Only single taps do anything: they broadcast the tapped notification, and returning
			 // true marks the tap consumed.
			 gestureDetector = new GestureDetectorCompat(activity, new GestureDetector.OnGestureListener() {

				@Override
				public boolean onDown(MotionEvent e) {
					return false;
				}

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2,
						float velocityX, float velocityY) {
					return false;
				}

				@Override
				public void onLongPress(MotionEvent e) {
					
				}

				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2,
						float distanceX, float distanceY) {
					return false;
				}

				@Override
				public void onShowPress(MotionEvent e) {
					
				}

				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					playerTapped();
					return true;
				}
			 });
			 
			// Returns true for every event so the container keeps receiving the full gesture
			// stream; views behind the overlay layer do not get these touches.
			_overlayContainer.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getPointerCount() > 1) {
						pinchFullscreen.onTouchEvent(event);
					}
					else {
						gestureDetector.onTouchEvent(event);
					}
					return true;
				}
			});
			// Watches Settings.System including descendants and is handed this object as its
			// VolumeChangedInterface; finish unregisters it.
			volumeChangeObserver = new VolumeChangeObserver(activity,new Handler(),this);
			activity.getContentResolver().registerContentObserver (Settings.System.CONTENT_URI, true, volumeChangeObserver);
			hudlessLoadImageView = new ImageView(activity);
		    hudlessLoadImageView.setVisibility(View.INVISIBLE);
		    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		    lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		    hudlessLoadImageView.setLayoutParams(lp);
		    hudlessLoadImageView.setScaleType(ImageView.ScaleType.CENTER);
		    hudlessLoadImageView.setImageResource(R.drawable.loading);
		    // Starting the loading animation is posted so it runs after init returns rather than
		    // inline.
		    handler.post(new Runnable() {
			    @Override
			    public void run() {
			    	 if (hudlessLoadImageView != null) ((AnimationDrawable)hudlessLoadImageView.getDrawable()).start();
			    }
			});
		    _mainView.setBackgroundColor(Color.BLACK);
			_mainView.addView(surfaceView);
		    _mainView.addView(_overlayContainer);
		    _mainView.addView(hudlessLoadImageView);
  	   	 }
	 }
	 
	 /**
	  * Requires _currentUnit to be set, since the url is stored on it. Releases any previous
	  * player, builds a new one wired to this object's listeners and prepares it asynchronously,
	  * with onPrepared continuing the start-up; the loading image shows until then. A null url
	  * only releases the old player.
	  */
	 public void playVideo(String url) {
			try {
				_currentUnit.url = url;
				if(_player != null) _player.release();
				if(_currentUnit.url != null) {
					_player = new MediaPlayer();
					_player.setDataSource(_currentUnit.url);
					_player.setDisplay(surfaceHolder);
					_player.setScreenOnWhilePlaying(true);
					_player.setOnPreparedListener(this);
					_player.setOnBufferingUpdateListener(this);
					
					_player.setOnErrorListener(this);
					_player.setOnInfoListener(this);
					_player.setOnCompletionListener(this);
					_player.setOnVideoSizeChangedListener(this);
					// Returns at once; onPrepared or onError follows later.
					_player.prepareAsync();
					showHud();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Finished from the handler, after the processQueue that called this has returned.
				final APSMediaUnit failed = _currentUnit;
				handler.post(new Runnable() { public void run() {
					if (_currentUnit == failed) unitFinished(MPMovieFinishReason.MPMovieFinishReasonPlaybackError);
				}});
			}
		} 

	 /**
	  * Any exception from the broadcast is ignored.
	  */
	 public void playerTapped() {
		 try {
			 LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(APSMoviePlayerWasTappedNotification));
		 }
		 catch(Exception e) {
			 
		 }
	 }

	 /**
	  * Builds the controls bar overlay from the current unit's controls settings: shown from 0 to
	  * the end of the unit, full width, 30 high, at the bottom when controlsDisplay is Bottom and
	  * at the top otherwise. processQueue calls this only when controlsDisplay is not None.
	  */
	 public APSMediaOverlay controlsOverlay() {
		 APSMediaOverlay controlsOverlay = new APSMediaOverlay();
		 controlsOverlay.type = "com.minevel.mp.overlays.controls";
		 controlsOverlay.parameters = _currentUnit.controlsParameters;
		 controlsOverlay.setStartPoint("0");
		 controlsOverlay.setEndPoint("100%");
		 controlsOverlay.width = "100%";
		 controlsOverlay.height = "30";
		 controlsOverlay.position = (_currentUnit.controlsDisplay == APSMediaUnit.APSMediaControlsDisplay.APSMediaControlsDisplayBottom) ? APSMediaOverlay.APSMediaOverlayPosition.kAPSMediaOverlayPositionBottom : APSMediaOverlay.APSMediaOverlayPosition.kAPSMediaOverlayPositionTop;
		 controlsOverlay.zIndex = 0;
		 
		 return controlsOverlay;
	 }

    /**
     * A scale above 1 enters fullscreen and below 1 leaves it, and only when the unit allows
     * pinchToFullscreen; e.g. 1.05 while windowed toggles, 1.05 while fullscreen does nothing.
     */
    public void userPinched(float scale) {
    	if (_currentUnit != null  && _currentUnit.pinchToFullscreen && ((scale > 1.0f && !_isFullscreen) || (scale < 1.0f && _isFullscreen))) {
    		toggleFullscreen();
    	}
    }

	public boolean isFullscreen() {
		return _isFullscreen;
	}


	/**
	 * Clears one of FLAG_FULLSCREEN and FLAG_FORCE_NOT_FULLSCREEN before adding the other, so the
	 * window carries just one of them.
	 */
	private void statusBar(boolean visible) {
    	 if (visible) {
 			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
 			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
 			
 		} else {
 			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
 			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
 		}
    }

	/**
	 * Entering saves where _mainView sits and moves it into a new black RelativeLayout tagged
	 * mediaplayer, added over the activity content, with the status bar hidden and the sensor
	 * choosing orientation; leaving reverses each step from the saved fields. Playback pauses
	 * without tracking and _paused is restored, so the later surfaceCreated resumes only what was
	 * playing. Afterwards overlays get fullscreenToggled, the surface is refitted and overlays
	 * repositioned.
	 */
	public void toggleFullscreen() {
		boolean tempStatus = _paused;
		if (_isFullscreen) {
			statusBar(Constants.statusBarDefaultState);
			activity.setRequestedOrientation(orientationDefaultState);
			if (isPlaying()) pauseWithoutTracking();
			_paused = tempStatus;
			// Removes _mainView and then the fullscreen wrapper itself from the content view, so
			// no empty black layer stays behind.
			newParent.removeView(_mainView);
			((ViewGroup) newParent.getParent()).removeView(newParent);
			oldParent.addView(_mainView, indexOfChild, oldLayoutParams);
			oldParent = null;
			newParent = null;
			if(_currentUnit != null) trackforEvent(_currentUnit.trackingURLs.get("exitFullscreen"), "exitFullscreen", "exit-fullscreen");
		} else {
			statusBar(false);
			// FULL_SENSOR exists from API 9; older versions fall back to SENSOR.
			if(Build.VERSION.SDK_INT>8) activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			else activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			if (isPlaying()) pauseWithoutTracking();
			_paused = tempStatus;
			oldParent = (ViewGroup) _mainView.getParent();
			indexOfChild = oldParent.indexOfChild(_mainView);
			oldLayoutParams = _mainView.getLayoutParams();
			oldParent.removeView(_mainView);
			newParent = new RelativeLayout(activity);
			newParent.setTag("mediaplayer");
			newParent.setBackgroundColor(Color.BLACK);
			newParent.addView(_mainView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			activity.addContentView(newParent, new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
			if(_currentUnit != null) trackforEvent(_currentUnit.trackingURLs.get("fullscreen"), "fullscreen", "fullscreen");

		}
		_isFullscreen = !_isFullscreen;
		for (APSMediaOverlay overlay : _overlaysDisplayed) {
			try {
				Method method = overlay.controller.getClass().getMethod("fullscreenToggled");
				method.invoke(overlay.controller);
			}
			catch (Exception e) {	
			}
		}

		computeSurfaceSize();
		resetDisplayedOverlays();
	}
	
	/**
	 * Takes the first queued unit. A unit with no url and no overlays only fires its launch and
	 * finish pings, and the queue moves on recursively. Otherwise it becomes current: playback
	 * starts now or on surfaceCreated, its overlays join the pending list, its progress pings are
	 * filed in _dynamicTracking and overlays due at second 0 are placed. An empty queue clears
	 * isProcessing and broadcasts the finished notice.
	 */
	public void processQueue() {
		 if(_mediaUnits.size() > 0) {
			 Object obj = _mediaUnits.remove(0);
			 if(obj instanceof APSMediaUnit) {
				log("playing new unit"); 
				APSMediaUnit unit =(APSMediaUnit)obj;
				if(unit.url == null  && unit.overlays().size() <= 0) {
					log("no url"); 
					trackforEvent(unit.trackingURLs.get("launch"), "empty break start", "launch");
					trackforEvent(unit.trackingURLs.get("finish"), "empty break end", "finish");
					processQueue();
				}
				else {
					log("unit url: " + unit.url); 
					isProcessing = true;
					_currentUnit = unit;
					// While firstPlay is true and no surface exists yet, playback is started by
					// surfaceCreated instead.
					if(unit.url != null && (firstPlay == false || surfaceReady)) {
						firstPlay = false;
						playVideo(unit.url);
					}
					_overlaysToDisplay.addAll(unit.overlays());
					if(unit.controlsDisplay != APSMediaUnit.APSMediaControlsDisplay.APSMediaControlsDisplayNone) {
						// Index 0 so the controls bar is placed ahead of the unit's own overlays.
						_overlaysToDisplay.add(0, controlsOverlay());
					}
					Iterator it = unit.trackingURLs.keySet().iterator();
				    while (it.hasNext()) {
				        String eventName = (String)it.next();
				        if(eventName.equals("firstQuartile")) {
				        	appendDataToArray(_dynamicTracking, "25%", unit.trackingURLs.get(eventName));
				        }
				        else if(eventName.equals("midpoint")) {
				        	appendDataToArray(_dynamicTracking, "50%", unit.trackingURLs.get(eventName));
				        }
				        else if(eventName.equals("thirdQuartile")) {
				        	appendDataToArray(_dynamicTracking, "75%", unit.trackingURLs.get(eventName));
				        }
				        else {
				        	// Other event names are tried as a time: a name durationFromString
				        	// turns into 10 is filed under "10" and fires once 10 seconds have
				        	// played; names it maps to -1 are not progress points.
				        	int duration = (int)APSVASTXMLNode.durationFromString(eventName);
				        	if(duration != -1) appendDataToArray(_dynamicTracking, String.valueOf(duration), unit.trackingURLs.get(eventName));
				        }
				    }

					// Places overlays whose window includes second 0 at once instead of waiting
					// for the first tick.
					placeOverlaysOnScreen(0);	
				}
			}
			else {
				 processQueue();
			}
		 }
		 else {
			isProcessing = false;
			 try {
					LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(APSMoviePlayerFinishedNotification));
				    }
			 catch(Exception e) {
			 }
		 }
	 }
	
	/**
	 * Logs only while no unit is current or the current unit has debug set.
	 */
	public void log(String s) {
		if(_currentUnit == null || _currentUnit.debug) Log.d("VastPlayer",s);
	}

	 /**
	  * Fires one background GET per url, then broadcasts the tracked-event intent carrying the
	  * urls, the event type and the description. A null list, as for an event the unit has no urls
	  * for, does nothing and broadcasts nothing. Needs init first, since the broadcast uses
	  * activity.
	  */
	 @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void trackforEvent(ArrayList<String> urls, String description, String event) {
			
			if(urls != null) {
				for(String url : urls) {
					log("## Tracking for " + description + " ## " + url); 
					// From Honeycomb on, execute() runs tasks one at a time; the thread pool lets
					// several pings run in parallel.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						new trackURL().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
					else 
						new trackURL().execute(url);
				}

				Intent trackingEvent = new Intent(APSMoviePlayerTrackedEvent);
				trackingEvent.putExtra("urls", urls);
				trackingEvent.putExtra("type",event);
				trackingEvent.putExtra("description",description);
				LocalBroadcastManager.getInstance(activity).sendBroadcast(trackingEvent);		
			}
	}

	 /**
	  * Requests the url with 30-second connect and read timeouts and reads the whole response into
	  * memory only to discard it; any failure is ignored and the task returns nothing.
	  */
	 private class trackURL extends AsyncTask<String, Void, Void> {

			@Override
			protected Void doInBackground(String... sUrl) {


		        HttpURLConnection urlConnection = null;
		        InputStream in = null;
		        BufferedInputStream buf = null;

		        try {
		            URL url = new URL(sUrl[0]);
		            urlConnection = (HttpURLConnection) url.openConnection();
		            urlConnection.setDoInput(true);
		            urlConnection.setConnectTimeout(30000);
		            urlConnection.setReadTimeout(30000);
		            urlConnection.connect();
		            in = urlConnection.getInputStream();
		            ByteArrayOutputStream bo = new ByteArrayOutputStream();

		            buf = new BufferedInputStream(in); 
		            byte[] bbuf = new byte[8192];

		            int bytesRead = 0;
		            while((bytesRead = buf.read(bbuf)) != -1) {
		            	bo.write(bbuf, 0, bytesRead);
		            }
		            if (in != null) in.close();

		        } catch (Exception e) {

		        } finally {
		            try {
		            	if(buf != null) buf.close();
		            	if(urlConnection != null) urlConnection.disconnect();

		            }
		            catch (IOException e) { } 
		        }
		        return null;
			}
		}

	/**
	 * Requires a current unit.
	 */
	public String getCurrentPlayingUrl() {
		return _currentUnit.url;
	}

	/**
	 * Defaults to true when no unit is current.
	 */
	public boolean shouldAutoplay() {
		return (_currentUnit != null) ? _currentUnit.shouldAutoplay : true;
	}


	 /**
	  * Snapshot of the current unit: initialPlaybackTime is the current position, which
	  * loadStatePlayable seeks to if the copy is played, and its overlays are the pending ones
	  * plus copies of the displayed ones. Controls and midroll overlays are left out; each other
	  * copy points at the new unit and, via setParentOverlay, its controller at the copy. Requires
	  * a current unit.
	  */
	 public APSMediaUnit currentUnit() {
		APSMediaUnit currentUnit = _currentUnit.copyWithZone();
		currentUnit.initialPlaybackTime = currentPlaybackTime();	
		currentUnit.clearOverlays();
		currentUnit.setOverlays(new ArrayList<APSMediaOverlay>(_overlaysToDisplay));
		for (APSMediaOverlay overlay : _overlaysDisplayed) {
			if (overlay.type.equals("com.minevel.mp.overlays.controls")) continue;
			if (overlay.type.equals("com.minevel.mp.overlays.midroll")) continue;
			APSMediaOverlay copy = overlay.copyWithZone();
			copy.parentUnit = currentUnit;
			try {
				Method method = copy.controller.getClass().getMethod("setParentOverlay", APSMediaOverlay.class);
				method.invoke(copy.controller,copy);
		 	}
			catch (Exception e) {}
			currentUnit.addOverlay(copy);
		}
		return currentUnit;
	}


	/**
	 * Routes a link: anything starting with http opens in the WebBrowser activity; apsplayer links
	 * run play, pause, skip or toggleFullscreen by their ending and otherwise do nothing; other
	 * schemes go to actionDelegate when it claims them, else to the system through ACTION_VIEW.
	 */
	public void openURL(String url) {
		if (!url.startsWith("http") && !url.startsWith("https")) {
			 if (url.startsWith("apsplayer")) {
				 if (url.endsWith("play")) {
					 play();
				 }
				 else if (url.endsWith("pause")) {
					 pause();
				 }
				 else if (url.endsWith("skip")) {
					 skip();
				 }
				 else if (url.endsWith("fullscreen")) {
					 toggleFullscreen();
				 }
			 }
			else if (actionDelegate != null && actionDelegate.canRespondTo(url)) {
				actionDelegate.respondTo(url);
			}
			 else {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				browserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				activity.startActivity(browserIntent);
			}
		} else {
			Intent i = new Intent(_mainView.getContext(), WebBrowser.class);
			i.putExtra("url", url);
			activity.startActivity(i);
		}
	}
	
	 /**
	  * Puts units ahead of the rest of the queue without starting it, so they play right after the
	  * current unit.
	  */
	 public void insertMediaUnits(ArrayList<APSMediaUnit> units) {
		 _mediaUnits.addAll(0, units);
	 }

	 /**
	  * Replaces the pending queue without touching the current unit or starting playback; null
	  * empties it.
	  */
	 public void setMediaUnits(ArrayList<APSMediaUnit> units) {
		 _mediaUnits.clear();
		 if (units != null) _mediaUnits.addAll(units);
	 }
	 
	 /**
	  * Appends and starts the queue only when nothing is being processed; a running queue picks
	  * the units up when the current one finishes. Null is ignored.
	  */
	 public void playMediaUnits(ArrayList<APSMediaUnit> units) {
		 if(units != null) {
			 _mediaUnits.addAll(units);
			 if(isProcessing == false) processQueue();
		 }
	 }
	 
	 /**
	  * Requires init. computeSurfaceSize fits the video into these layout params, using
	  * VPUtilities' screen size instead when both are MATCH_PARENT.
	  */
	 public void setSize(int width, int height) {
		 _playerWidth = width;
		 _playerHeight = height;
		 _mainView.setLayoutParams(new RelativeLayout.LayoutParams(_playerWidth,_playerHeight));
	 }
	 
	 public View viewController() {
		 return _mainView;
	 }

	 /**
	  * Always broadcasts status-changed and stores the state; with track set and a current unit,
	  * Playing fires resume, Paused fires pause and SeekingBackward fires rewind, while Stopped
	  * fires nothing here.
	  */
	 public void playbackStateChanged(MPMoviePlaybackState state, boolean track) {
		log("playback state changed" + state.toString()); 
		try {
			LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(APSMoviePlayerStatusChangedNotification));
		 }
		 catch(Exception e) {

		 }
		 _playbackState = state;
		 if(track && _currentUnit != null)  {
			 switch (state) {
			 case MPMoviePlaybackPlaying:
				 trackforEvent(_currentUnit.trackingURLs.get("resume"), "resume", "resume");
				 break;
			 case MPMoviePlaybackPaused:
				 trackforEvent(_currentUnit.trackingURLs.get("pause"), "pause", "pause");
				 break;
			 case MPMoviePlaybackSeekingBackward:
				 trackforEvent(_currentUnit.trackingURLs.get("rewind"), "rewind", "rewind");
				 break;
			 default:
				 break;
			 }
		 }
	}
	 
	 /**
	  * For video units it returns the stored state; for overlay-only units it asks the displayed
	  * controllers in order and returns the first answer from a playbackState method; with neither
	  * it is Stopped.
	  */
	 public MPMoviePlaybackState playbackState() {
		 if (_currentUnit != null && _currentUnit.url != null) {
			 return _playbackState;
		 }
		 else {
			 for (APSMediaOverlay overlay : _overlaysDisplayed) {
					try {
						Method method = overlay.controller.getClass().getMethod("playbackState");
						return  (MPMoviePlaybackState) method.invoke(overlay.controller);
				 	}
					catch (Exception e) {	
					}
			}
		 }
		return MPMoviePlaybackState.MPMoviePlaybackStopped;
	 }
	 

	 /**
	  * For overlay-only units every displayed controller with a pause method is paused and _paused
	  * stays unchanged.
	  */
	 public void pause() {
		log("video paused"); 
		
		if (_currentUnit != null && _currentUnit.url != null) {
			if (_player == null) return; // nothing plays before the first surface
			_player.pause();
			playbackStateChanged(MPMoviePlaybackState.MPMoviePlaybackPaused, true);
			_paused = true; 
		}
		else {
			for (APSMediaOverlay overlay : _overlaysDisplayed) {
				try {
					Method method = overlay.controller.getClass().getMethod("pause");
					method.invoke(overlay.controller);
			 	}
				catch (Exception e) {	
				}
			}
			
		}

	}
	 

	 /**
	  * Used by toggleFullscreen so moving the view sends no pause pings; with no video player it
	  * falls back to pause(), which pauses overlay controllers.
	  */
	 private void pauseWithoutTracking() {
		 if (_currentUnit != null && _currentUnit.url != null && _player != null) {
			 _player.pause();
			 playbackStateChanged(MPMoviePlaybackState.MPMoviePlaybackPaused, false);
		 }
		 else pause();
	 }

	 /**
	  * Plays only after a pause, so it does not start a unit that was never started.
	  */
	 public void resumePlay() {
		 if (_paused) play();
	 }
	 
	 /**
	  * For an overlay-only unit it calls play on every displayed controller; if none accepts, the
	  * unit finishes at once with reason None, which moves the queue on. For video it starts the
	  * player, tracking resume only when coming back from a pause.
	  */
	 public void play() {
		 if (_currentUnit != null && _currentUnit.url == null) {	
			 boolean overlaysPlayable = false;
			for (APSMediaOverlay overlay : _overlaysDisplayed) {
				try {
						Method method = overlay.controller.getClass().getMethod("play");
						method.invoke(overlay.controller);
						overlaysPlayable = true;
				 	}
					catch (Exception e) {	
					}
			}
			if (overlaysPlayable == false) unitFinished(MPMovieFinishReason.MPMovieFinishReasonNone);
		 }
		 else if (_player != null) {
			_player.start();
			_playbackState = MPMoviePlaybackState.MPMoviePlaybackPlaying;
			 playbackStateChanged(MPMoviePlaybackState.MPMoviePlaybackPlaying, _paused);
			 _paused = false;
		 }
	 }
	 
	 /**
	  * A video unit is ended with reason None, so the queue continues; overlay-only units have
	  * each controller stopped and stay current.
	  */
	 public void stop() {
		 if (_currentUnit != null && _currentUnit.url != null) {
			 unitFinished(MPMovieFinishReason.MPMovieFinishReasonNone);
		 }
		 else {
			for (APSMediaOverlay overlay : _overlaysDisplayed) {
				try {
						Method method = overlay.controller.getClass().getMethod("stop");
						method.invoke(overlay.controller);
				 	}
					catch (Exception e) {	
					}
			}
		 }
	 }
	 
	 /**
	  * Milliseconds. For video units it reads the player, so one must exist; for overlay-only
	  * units the first controller with currentPlaybackTime answers; otherwise 0.
	  */
	 public int currentPlaybackTime() {
		 if (_currentUnit != null && _currentUnit.url != null) {
			 return (_player.getCurrentPosition());
		 }
		 else {
			 for (APSMediaOverlay overlay : _overlaysDisplayed) {
					try {
						Method method = overlay.controller.getClass().getMethod("currentPlaybackTime");
						return  (Integer) method.invoke(overlay.controller);
				 	}
					catch (Exception e) {
					}
			}
		 }
		return 0;
	 }
	 
	 /**
	  * For video units it returns the buffered milliseconds and ignores duration; for overlay-only
	  * units it multiplies the first controller's playableDuration answer by the given duration.
	  */
	 public int playableDuration(int duration) {
		 if (_currentUnit != null && _currentUnit.url != null) {
			 return _playableDuration;
		 }
		 else {
		 	   for (APSMediaOverlay overlay : _overlaysDisplayed) {
		 		  try {
		 				Method method = overlay.controller.getClass().getMethod("playableDuration");
		 				return ((Integer)method.invoke(overlay.controller)) * duration;
		 		 	}
		 			catch (Exception e) {	
		 			}
		 	}
		 	
		 }
		 return 0;
	 }
	 
	 
	 /**
	  * pos is in milliseconds for the player; overlay-only units pass it to each controller's
	  * setCurrentPlaybackTime.
	  */
	 public void seekTo(int pos) {
		 if (_currentUnit != null && _currentUnit.url != null) {
			 if (currentPlaybackTime() > pos) playbackStateChanged(MPMoviePlaybackState.MPMoviePlaybackSeekingBackward, true);
			 _player.seekTo(pos);
		 }
		 else {
			 for (APSMediaOverlay overlay : _overlaysDisplayed) {
					try {
						Method method = overlay.controller.getClass().getMethod("setCurrentPlaybackTime", Integer.TYPE);
						method.invoke(overlay.controller,pos);
					}
					catch (Exception e) {	
					}
			 }
		 }
	 }
	 
	 
	 /**
	  * Milliseconds; the tick loop reads 0 as no duration yet or, after a second, as a stream.
	  */
	 public int duration() {
			if (_currentUnit != null && _currentUnit.url != null) {
				return  (_durationAvailable ? _player.getDuration() : 0);
			}
			else {
			 	for (APSMediaOverlay overlay : _overlaysDisplayed) {
					try {
						Method method = overlay.controller.getClass().getMethod("duration");
						return (Integer)method.invoke(overlay.controller);
				 	}
					catch (Exception e) {
					}
			 	}
			}

		return 0;
	 }
	 
	/**
	 * percent is of the whole duration; e.g. 40 on a 60000 ms video gives 24000 ms. Before
	 * onPrepared duration() is 0, so the result stays 0.
	 */
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		_playableDuration = (duration() * percent / 100);
		log("buffering update:" + _playableDuration);
	}
	
	public boolean isPlaying() {
		return (playbackState() == MPMoviePlaybackState.MPMoviePlaybackPlaying);
	}
	
	public boolean movieSourceTypeIsStream() {
		return movieSourceTypeIsStream;
	}

	/**
	 * Skip tracking fires before unitFinished clears the unit; _skipped then suppresses the
	 * closing tracking and reason None lets the queue continue.
	 */
	public void skip() {
		if(_currentUnit != null) trackforEvent(_currentUnit.trackingURLs.get("skip"), "skip", "skip");
		_skipped = true;
		unitFinished(MPMovieFinishReason.MPMovieFinishReasonNone);
	}

	/**
	 * Runs once per prepared player: hides the loading image, starts playback, starts the tick
	 * loop, seeks to any saved start position and fires launch, impression, creativeView and start
	 * for the unit.
	 */
	public void loadStatePlayable() {
		 log("state playable entered"); 
		 if (!mIsVideoReadyToBePlayed) {
			 mIsVideoReadyToBePlayed = true;
			 log("set video ready to be played"); 
			 hideHud();
			 // Playback starts once preparation is done. The video size may come later or, for
			 // audio, never; onVideoSizeChanged only fits the surface.
			 startVideoPlayback();
		 createTimer();
		 if(_currentUnit != null) {
			 if (_currentUnit != null && _currentUnit.initialPlaybackTime > 0) {
				 // initialPlaybackTime is in milliseconds, as MediaPlayer.seekTo expects; a unit
				 // built by currentUnit() starts where its snapshot was taken.
				 _player.seekTo(_currentUnit.initialPlaybackTime);
			 }
		    	trackforEvent(_currentUnit.trackingURLs.get("launch"), "launch for non-linear", "launch");
	    		trackforEvent(_currentUnit.trackingURLs.get("impression"), "impression", "impression");
				trackforEvent(_currentUnit.trackingURLs.get("creativeView"), "creativeView", "creative-view");
				trackforEvent(_currentUnit.trackingURLs.get("start"), "start", "start");
				}		 
			 }
	}
	
	/**
	 * The surface background is cleared even when autoplay is off, so the first frame is not
	 * covered.
	 */
	public void startVideoPlayback() {
		if (shouldAutoplay()) play();
		clearSurfaceView(true);
	}
	
	
	/**
	 * Called when prepareAsync completes; duration() becomes nonzero only after loadStatePlayable
	 * has run.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		log("mp prepared"); 
		loadStatePlayable();
		_durationAvailable = true;
	}
	


	/**
	 * Ends the current unit in a fixed order: error broadcast, stop the player, report Stopped
	 * with tracking, reset size flags, black out the surface, finish pings for displayed
	 * non-midroll overlays, the reason's closing pings unless skipped, then the unit's finish
	 * ping. Tracking must run before _currentUnit is nulled because it reads the unit's urls.
	 * State is then cleared, the tick loop cancelled and controls-hidden broadcast.
	 */
	public void unitFinished(MPMovieFinishReason reason) {
		if (reason == MPMovieFinishReason.MPMovieFinishReasonPlaybackError) {
		try {
			LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(APSMoviePlayerErrorNotification));
		    }
		 catch(Exception e) {
		 }
		}

		
		// Stops only a playing player; the next playVideo or finish releases it.
		if (_player != null && _player.isPlaying()) _player.stop();
		playbackStateChanged(MPMoviePlaybackState.MPMoviePlaybackStopped, true);
		doCleanUp();
		clearSurfaceView(false);
		
		for (APSMediaOverlay overlay : _overlaysDisplayed) {
			if (!overlay.type.equals("com.minevel.mp.overlays.midroll")) trackforEvent(overlay.trackingURLs.get("finish"), "finish for non-linear", "finish");
		}
		if(_currentUnit != null && _skipped == false) {
			if(reason == MPMovieFinishReason.MPMovieFinishReasonPlaybackEnded) trackforEvent(_currentUnit.trackingURLs.get("complete"), "complete", "COMPLETE");
			else if(reason == MPMovieFinishReason.MPMovieFinishReasonUserExited) {
				trackforEvent(_currentUnit.trackingURLs.get("close"), "close", "close");
				trackforEvent(_currentUnit.trackingURLs.get("closeLinear"), "closeLinear", "close-linear");
			}
			else if(reason == MPMovieFinishReason.MPMovieFinishReasonPlaybackError) {
				trackforEvent(_currentUnit.trackingURLs.get("error"), "linear playback error", "error");
				// On a playback error the first entry of the unit's buffet list is removed from it
				// and put at the head of the queue, so the processQueue call below tries it next.
				if(_currentUnit.buffet != null && _currentUnit.buffet.size() > 0) _mediaUnits.add(0, _currentUnit.buffet.remove(0));	
			}
		}
	
		if(_currentUnit != null) trackforEvent(_currentUnit.trackingURLs.get("finish"), "finish", "finish");
		// Posted view cleanup: empties the overlay container and removes any other children of
		// _mainView, such as the controls bar, keeping the surface, the container and the loading
		// image.
		handler.post(new Runnable() {
			    @Override
			    public void run() {
				    	_overlayContainer.removeAllViews();
				    	for (int i = _mainView.getChildCount() - 1; i >= 0; i--) {
				    		View child = _mainView.getChildAt(i);
				    		if (child != surfaceView && child != _overlayContainer && child != hudlessLoadImageView) _mainView.removeViewAt(i);
				    	}
				    }
			});
		_currentUnit = null;
		_paused = false;
		_skipped = false;
		adjustedDuration = false;
		_durationAvailable = false;
		_overlaysDisplayed.clear();
		_overlaysToDisplay.clear();
		_dynamicTracking.clear();
		// createTimer sets timer and timerTask together, so timer is non-null whenever timerTask
		// is.
		if (timerTask != null) { timerTask.cancel(); timer.cancel(); }

		try {
			LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(APSMoviePlayerControlsHiddenNotification));
		}
		catch(Exception e) {
		}
		// Every reason except UserExited moves on to the next queued unit.
		if (reason != MPMovieFinishReason.MPMovieFinishReasonUserExited) processQueue();
	}
	
	/**
	 * Natural end of the media: finishes with PlaybackEnded, which fires complete and moves on.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		log("completion received");
		next();
	}

	/**
	 * Mute is tracked on each zero report; unmute only on the first nonzero report after a mute.
	 */
	@Override
	public void volumeChanged(int volume) {
		if (volume == 0) {
			_muted = true;
			if(_currentUnit != null) trackforEvent(_currentUnit.trackingURLs.get("mute"), "mute", "mute");
		}
		else {
			if (_muted) {
				_muted = false;
				if(_currentUnit != null) trackforEvent(_currentUnit.trackingURLs.get("unmute"), "unmute", "unmute");
			}
		}

	}
	
	/**
	 * Full shutdown: stops overlay controllers, ends the unit as UserExited so no further unit
	 * starts, releases the player, unregisters the volume observer, empties the view tree and
	 * drops the singleton. Playing again needs getInstance and init.
	 */
	public void finish() {
		for (APSMediaOverlay overlay : _overlaysDisplayed) {
			try {
					Method method = overlay.controller.getClass().getMethod("stop");
					method.invoke(overlay.controller);
			 	}
				catch (Exception e) {	
				}
		}
		if (timerTask != null) { timerTask.cancel(); timer.cancel(); }
		unitFinished(MPMovieFinishReason.MPMovieFinishReasonUserExited);
		if(_player != null) _player.release();
		_player = null;
		activity.getContentResolver().unregisterContentObserver(volumeChangeObserver);
		_mainView.removeAllViews();
		instance = null;
	}
	
	/**
	 * Returning true tells MediaPlayer the error was handled, so it does not also call
	 * onCompletion for this failure.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		log("error received: " + what); 
		unitFinished(MPMovieFinishReason.MPMovieFinishReasonPlaybackError);
		return true;
	}

	/**
	 * Shows the loading image while the player rebuffers and hides it when playback can continue;
	 * other info codes are ignored.
	 */
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		switch (what) {
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			log("Buffer empty. Pausing.");
			showHud();
			break;
		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			log("Buffer full. Resuming");
			hideHud();
			break;
		default:
			break;
		}
		return true;
	}


	public void next( ) {
		unitFinished(MPMovieFinishReason.MPMovieFinishReasonPlaybackEnded);
	}

	
	/**
	 * Every 1000 ms from now a tick detects streams, rescales overlays and progress points once
	 * the duration is known, then removes and places overlays, fires due progress pings and
	 * broadcasts an update.
	 */
	public void createTimer() {
		// Cancels the previous unit's task and its timer thread, so only one tick loop drives
		// overlays and tracking at a time.
		if(timerTask != null) {
			timerTask.cancel();		
			timer.cancel();
			adjustedDuration = false;

		}
		
		timer = new Timer();
		 timerTask = new TimerTask() {
		 // The Timer's own thread only posts each tick to handler, so the overlay lists and views
		 // below are used on the handler's thread.
		 public void run() { 
			 handler.post(new Runnable() { public void run() {
			 int duration = duration();
			 // no known duration a second after start means a live stream
			 if (System.currentTimeMillis() - startTime > 1000 && duration == 0) {
				movieSourceTypeIsStream = true; 
			 }
			 else {
				 movieSourceTypeIsStream = false; 
			 }
			 // The timed work needs a known duration; zero means not prepared yet or a stream.
			 if(duration > 0 ){ 
				if (adjustedDuration == false) {
					// Overlay points given relative to the duration are resolved once, with the
					// duration in whole seconds.
					for (APSMediaOverlay overlay : _overlaysToDisplay) {
						 overlay.adjustRelativeToDuration(duration/1000);  
					}
					for (APSMediaOverlay overlay : _overlaysDisplayed) {
						 overlay.adjustRelativeToDuration(duration/1000);  
					}
					// turn percentage tracking points into seconds
					HashMap<String,ArrayList<String>> temp = new HashMap<String,ArrayList<String>>(_dynamicTracking);
				    // Iterates a copy because entries are added to and removed from the live map
				    // inside the loop.
				    for (String event : temp.keySet()) {
				        if(event.contains("%")) {
				        	// Example: "25%" with a 120000 ms duration gives floor(25 * 120000 /
				        	// 1000 / 100) = 30, so those urls move to key "30", joining any urls
				        	// already filed there.
				        	int adjustedTime = (int) Math.floor((double) Integer.parseInt(event.replace("%", "")) * duration / 1000.0 / 100.0);
				        	appendDataToArray(_dynamicTracking, String.valueOf(adjustedTime), _dynamicTracking.get(event));
				        	_dynamicTracking.remove(event);
				        }
				    }
					adjustedDuration = true;
				}
				if (adjustedDuration) {
					// Converted to whole seconds, with 0 or less mapped to 0; e.g. 12999 ms is
					// second 12.
					int currentPlaybackTime = currentPlaybackTime();
					if (currentPlaybackTime > 0) {
						currentPlaybackTime = currentPlaybackTime / 1000;
					}
					else {
						currentPlaybackTime = 0;
					}
					removeOverlaysFromScreen(duration, currentPlaybackTime);
					placeOverlaysOnScreen(currentPlaybackTime);
					HashMap<String,ArrayList<String>> temp = new HashMap<String,ArrayList<String>>(_dynamicTracking);
				    for (String position : temp.keySet()) {
				        // All keys are whole seconds by now; a point fires on the first tick at or
				        // past it, so a seek across several points fires them all on one tick.
				        if(Integer.parseInt(position) <= currentPlaybackTime) {
				        	trackforEvent(_dynamicTracking.get(position), "progress to " + position, position);
				        	_dynamicTracking.remove(position);
				        }
				    }
				}
			}
			 else if (duration == 0 && movieSourceTypeIsStream ) {
					for (final APSMediaOverlay overlay : _overlaysDisplayed) {
						if (overlay.controller instanceof APSMediaPlayerControlsOverlayController) {
							handler.post(new Runnable() {
								    @Override
								    public void run() {
									    try {
											Method method = overlay.controller.getClass().getMethod("update", Integer.TYPE, Integer.TYPE);
											method.invoke(overlay.controller,0,0);
										}
										catch (Exception e) {	
										}
								    }
							});
							break;
						}
					}
			 }
			 try {
				LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(APSMoviePlayerUpdateNotification));
			   }
			 catch(Exception e) {
					 
			}
		   }});
		   }
		 };
			// The first tick runs right after scheduling; startTime is what it measures the
			// one-second stream check against.
			startTime = System.currentTimeMillis();
		 timer.schedule(timerTask, 0, 1000);

	}
	/**
	 * Takes duration in milliseconds and currentPlaybackTime in whole seconds, working from a copy
	 * of the displayed list. An overlay is taken down when its end point is at or before the
	 * current second, or when it is flagged shouldBeRemoved and already transparent; others get
	 * update(duration, position in milliseconds). A controller without getAlpha throws before
	 * either branch and is left as it is.
	 */
	public void removeOverlaysFromScreen(final int duration, final int currentPlaybackTime) {
		ArrayList<APSMediaOverlay> temp = new ArrayList<APSMediaOverlay>(_overlaysDisplayed);
		for (final APSMediaOverlay overlay : temp) {
			try {
			    	Method method = overlay.controller.getClass().getMethod("getAlpha");
			    	final float overlayAlpha = (Float) method.invoke(overlay.controller);

					if(overlay.endPoint() <= currentPlaybackTime || (overlay.shouldBeRemoved == true && overlayAlpha == 0)) {
						handler.post(new Runnable() {
						    @Override
						    public void run() {
							    try {
							    	final View viewToRemove  = (View) overlay.controller.getClass().getMethod("getView").invoke(overlay.controller);
									AlphaAnimation alpha = new AlphaAnimation(overlayAlpha, 0);
									// The fade-out length uses the overlay's fadeInDuration, in
									// seconds, scaled to milliseconds.
									alpha.setDuration((int)overlay.fadeInDuration * 1000);
									alpha.setFillAfter(true);
									alpha.setAnimationListener(new Animation.AnimationListener() {

										@Override
										public void onAnimationEnd(Animation animation) {
											// The view leaves the parent it was added to in
											// updateDisplayedOverlays: the controls bar from
											// _mainView, others from the overlay container.
											if (overlay.type.equals("com.minevel.mp.overlays.controls")) {
												handler.post(new Runnable() {
												    @Override
												    public void run() {
												    	_mainView.removeView(viewToRemove);
												    }
												});
											}
											else {
												handler.post(new Runnable() {
												    @Override
												    public void run() {
												    	_overlayContainer.removeView(viewToRemove);
												    }
												});
											}
											trackforEvent(overlay.trackingURLs.get("finish"), "finish for non-linear", "finish");
											handler.post(new Runnable() {
											    @Override
											    public void run() { 
											    	_overlaysDisplayed.remove(overlay);
											    }
											});
										    try {
										    	// onDestroy comes last, after the view removal is
										    	// posted and finish is tracked.
										    	Method method = overlay.controller.getClass().getMethod("onDestroy");
										    	method.invoke(overlay.controller);
										    }
										    catch (Exception e) {	
										    }
										}


										@Override
										public void onAnimationRepeat(Animation animation) {	
										}


										@Override
										public void onAnimationStart(Animation animation) {
										}
									});
									viewToRemove.startAnimation(alpha);
									
								}
								catch (Exception e) {
									
								}
						    }
						});
					}
					else {
						handler.post(new Runnable() {
						    @Override
						    public void run() {
						    	try {
									Method method = overlay.controller.getClass().getMethod("update", Integer.TYPE, Integer.TYPE);
									method.invoke(overlay.controller,duration,currentPlaybackTime * 1000);
								}
								catch (Exception e) {	
								}
						    }
						});
					}
				}
				catch (Exception e) {	
				}
		}
	}


	/**
	 * currentPlaybackTime is in whole seconds. Each pending overlay whose start-to-end window
	 * contains it gets a controller by type, joins the displayed list and is sized, then is
	 * started and shown on the handler's thread. An overlay with no type is dropped with launch
	 * and finish pings; one for which adapterForTypeInGroup returns null stays pending and is
	 * tried again on the next tick.
	 */
	public void placeOverlaysOnScreen(int currentPlaybackTime) {
		ArrayList<APSMediaOverlay> temp = new ArrayList<APSMediaOverlay>(_overlaysToDisplay);

		for (final APSMediaOverlay overlay : temp) {
					if(overlay.startPoint() <= currentPlaybackTime &&  currentPlaybackTime <= overlay.endPoint()) {
						if(overlay.type != null) {
							Object overlayController = adapterForTypeInGroup(overlay.type,APSMediaPlayer.kAPSMediaPlayerOverlayControllersGroup);
							if(overlayController != null) {
								overlay.controller = overlayController;
								try {
							    	Method method = overlayController.getClass().getMethod("setParentOverlay", APSMediaOverlay.class);
							    	method.invoke(overlayController,overlay);
								}
								catch (Exception e) {
								}
								_overlaysDisplayed.add(overlay);	
								int width = 0;
								int height = 0;
								float aspectRatio = -1;
								// Width: "50%" of a VPUtilities.getWidth() of 1000 gives 500, with
								// the percentage cut to an int first; "1.5h" means 1.5 times the
								// height, resolved below; a plain number is used as is.
								if (overlay.width.contains("%")) width = (int) Float.parseFloat(overlay.width.replace("%",""))  * VPUtilities.getWidth() / 100;
								else if(overlay.width.contains("h")) aspectRatio = Float.parseFloat(overlay.width.replace("h", ""));
								else width = Integer.parseInt(overlay.width);
								
								// Height: "%" of VPUtilities.getHeight(); "0.5625w" is that
								// multiple of the width, e.g. floor(500 * 0.5625) = 281; otherwise
								// a plain number. A "w" height works from the width already
								// computed, which is 0 when the width is an "h" value.
								if (overlay.height.contains("%")) height = (int) Float.parseFloat(overlay.height.replace("%",""))  * VPUtilities.getHeight() / 100;
								else if(overlay.height.contains("w")) height = (int) Math.floor(width * (Float.parseFloat(overlay.height.replace("w", ""))));
								else height = Integer.parseInt(overlay.height);

								// e.g. width "1.5h" with height "100" gives width 150.
								if (aspectRatio > 0) {
									width = (int) Math.floor(height * aspectRatio);
								}
								if (overlay.parameters == null) overlay.parameters = new HashMap<String,Object>();
								// Controllers read the computed size from their parameters as
								// viewWidth and viewHeight.
								overlay.parameters.put("viewWidth", width);
								overlay.parameters.put("viewHeight", height);

								handler.post(new Runnable() {
								    @Override
								    public void run() {
								    	 try {
						                // startWithParameters runs before init(Context); even when
						                // either call fails, updateDisplayedOverlays still runs
						                // and the overlay leaves the pending list.
						                Method method = overlay.controller.getClass().getMethod("startWithParameters",HashMap.class);
						                method.invoke(overlay.controller,overlay.parameters);
						                method = overlay.controller.getClass().getMethod("init",Context.class);
						                method.invoke(overlay.controller,_mainView.getContext());
								    	 }
						                	catch (Exception e) {
						                	}
								    	updateDisplayedOverlays();
						                _overlaysToDisplay.remove(overlay);
						                // repeatAfter -1 means one showing; otherwise a copy
						                // passed through
						                // incrementStartAndEndPointsWithInterval(repeatAfter)
						                // joins the pending list as a new overlay.
						                if(overlay.repeatAfter != -1) {
						                	APSMediaOverlay clone = overlay.copyWithZone();
							                clone.incrementStartAndEndPointsWithInterval(overlay.repeatAfter);
							                _overlaysToDisplay.add(clone);
						                }
						            }
								});
		
							}
						}
						else {
							// No type: dropped with only its launch and finish pings.
							_overlaysToDisplay.remove(overlay);
							trackforEvent(overlay.trackingURLs.get("launch"), "empty break start", "launch");
							trackforEvent(overlay.trackingURLs.get("finish"), "empty break end", "finish");
						}
					}
					
		}		

	}

	
	/**
	 * Re-lays out visible overlays after the player's size or orientation changes; fully
	 * transparent ones are stopped instead, and ones whose controller lacks getAlpha are left
	 * alone.
	 */
	public void resetDisplayedOverlays() {
		for (APSMediaOverlay overlay : _overlaysDisplayed) {
			try {
		    	Method method = overlay.controller.getClass().getMethod("getAlpha");
		    	if ((Float) method.invoke(overlay.controller) != 0) {
		    		positionOverlay(overlay);
		    	}
		    	else {
		    	    	method = overlay.controller.getClass().getMethod("stop");
		                method.invoke(overlay.controller);
		    	}
			}
			catch (Exception e) {	
			}
		}

	}
	
	public void orientationWillChange() {
		resetDisplayedOverlays();
	}
	
	/**
	 * Adds every displayed overlay whose view is in neither _mainView nor the overlay container:
	 * positions it, hides it with a zero-alpha animation, lets the controller add it (controls bar
	 * into _mainView, others into the container), fades it in over fadeInDuration seconds and
	 * fires launch, impression and creativeView. Views already attached are skipped, so repeated
	 * calls do not repeat the pings.
	 */
	public void updateDisplayedOverlays() {
		for (APSMediaOverlay overlay : _overlaysDisplayed) {
			try {
				 Method method = overlay.controller.getClass().getMethod("getView");
				 final View viewToUpdate = (View) method.invoke(overlay.controller);
				 if(_overlayContainer.indexOfChild(viewToUpdate) == -1 && _mainView.indexOfChild(viewToUpdate) == -1) {
					 if (viewToUpdate != null) {
						 positionOverlay(overlay);
						AlphaAnimation alpha = new AlphaAnimation(0,0);
						alpha.setDuration(100);
						alpha.setFillAfter(true);
						viewToUpdate.startAnimation(alpha);

						method = overlay.controller.getClass().getMethod("addViewToContainer", ViewGroup.class);
						if (overlay.type.equals("com.minevel.mp.overlays.controls")) method.invoke(overlay.controller,_mainView);
						else method.invoke(overlay.controller,_overlayContainer);
						alpha = new AlphaAnimation(0,1);
						alpha.setDuration((int)overlay.fadeInDuration * 1000);
						alpha.setFillAfter(true);
						viewToUpdate.startAnimation(alpha);
						// tracked once, when the view is added (a view not built yet is not on screen)
						trackforEvent(overlay.trackingURLs.get("launch"), "launch for non-linear", "launch");
						trackforEvent(overlay.trackingURLs.get("impression"), "impression for ad", "impression");
						trackforEvent(overlay.trackingURLs.get("creativeView"), "creativeView for non-linear", "creative-view");
					}
	
				}
			 }
			catch (Exception e) {	
			}
		}
	}

	/**
	 * Uses the same size rules as placeOverlaysOnScreen, plus offsets: a "%" offset is that share
	 * of the screen height for Y or width for X, an "h" X offset is a multiple of the height,
	 * anything else a plain number. Sizes and margins pass through VPUtilities.iPhoneXToAndroid
	 * and iPhoneYToAndroid before use.
	 */
	public void positionOverlay(APSMediaOverlay overlay) {
		 try {
			 	Method method = overlay.controller.getClass().getMethod("getView");
				View view = (View)method.invoke(overlay.controller);
				int width = 0;
				int height = 0;
				float aspectRatio = -1;
				if (overlay.width.contains("%")) width = (int) Float.parseFloat(overlay.width.replace("%",""))  * VPUtilities.getWidth() / 100;
				else if(overlay.width.contains("h")) aspectRatio = Float.parseFloat(overlay.width.replace("h", ""));
				else width = Integer.parseInt(overlay.width);
				
				if (overlay.height.contains("%")) height = (int) Float.parseFloat(overlay.height.replace("%",""))  * VPUtilities.getHeight() / 100;
				else if (overlay.height.contains("w")) height = (int) Math.floor(width * (Float.parseFloat(overlay.height.replace("w", ""))));
				else height = Integer.parseInt(overlay.height);
				if (aspectRatio > 0) {
					width = (int) Math.floor(height * aspectRatio);
				}
				float absoluteOffsetY = 0;
				if (overlay.absoluteOffsetY != null) {
					if (overlay.absoluteOffsetY.contains("%")) {
						
						absoluteOffsetY = VPUtilities.getHeight() * Float.parseFloat(overlay.absoluteOffsetY.replace("%",""))/100;	
					}
					else {
						absoluteOffsetY = Float.parseFloat(overlay.absoluteOffsetY);	
					}
				}
				
				float absoluteOffsetX = 0;
				if (overlay.absoluteOffsetX != null) {
					if (overlay.absoluteOffsetX.contains("%")) {
						
						absoluteOffsetX = VPUtilities.getWidth() * Float.parseFloat(overlay.absoluteOffsetX.replace("%",""))/100;	
					}
					else if(overlay.absoluteOffsetX.contains("h")) {
						absoluteOffsetX = (int) Math.floor(height * Float.parseFloat(overlay.absoluteOffsetX.replace("h", "")));
					}
					else {
						absoluteOffsetX = Float.parseFloat(overlay.absoluteOffsetX);	
					}
				}
				
				
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(VPUtilities.iPhoneXToAndroid(width),VPUtilities.iPhoneYToAndroid(height));
				// Position picks parent-alignment rules, and any position not listed fills the
				// parent; top left and top right rely on RelativeLayout's default top placement.
				switch (overlay.position) {
					case kAPSMediaOverlayPositionBottomLeft:
						lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						break;
					case kAPSMediaOverlayPositionBottomRight:
						lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						break;
					case kAPSMediaOverlayPositionTopLeft:
						lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						break;
					case kAPSMediaOverlayPositionTopRight:
						lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						break;
					case kAPSMediaOverlayPositionTop:
						lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
						break;
					case kAPSMediaOverlayPositionBottom:
						lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
						lp.bottomMargin = VPUtilities.iPhoneYToAndroid((int)absoluteOffsetY);
						
						break;
					default:
						lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
						break;
				}
				// Set for every position after the switch, so the Y offset is also a top margin
				// for bottom-placed overlays.
				lp.topMargin = VPUtilities.iPhoneYToAndroid((int)absoluteOffsetY);
				lp.leftMargin = VPUtilities.iPhoneXToAndroid((int)absoluteOffsetX);
				// For the controls bar, the overlay container is laid out below or above the view
				// with id controlsoverlay, following the unit's controls position.
				if  (overlay.controller instanceof APSMediaPlayerControlsOverlayController) {
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
					if (_currentUnit.controlsDisplay == APSMediaUnit.APSMediaControlsDisplay.APSMediaControlsDisplayTop) params.addRule(RelativeLayout.BELOW,R.id.controlsoverlay);
					else if (_currentUnit.controlsDisplay == APSMediaUnit.APSMediaControlsDisplay.APSMediaControlsDisplayBottom) params.addRule(RelativeLayout.ABOVE,R.id.controlsoverlay);
					_overlayContainer.setLayoutParams(params);
				}
				view.setLayoutParams(lp);
				
		 }
		 catch (Exception e) {	
		 	}
	}
	
	/**
	 * Merges data into the list under name, creating it when missing; data must not be null, since
	 * addAll would throw. Duplicate urls are kept, so the same ping can fire twice.
	 */
	public void appendDataToArray(HashMap<String,ArrayList<String>> hashMap, String name, ArrayList<String> data) {
		ArrayList<String> arrayList = hashMap.get(name);
		if(arrayList == null) arrayList = new ArrayList<String>();
		arrayList.addAll(data);
		hashMap.put(name, arrayList);
	}
	

	/**
	 * May fire more than once; each time the surface is refitted from the new size.
	 */
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		log("video size changed. width: " + width + " height: " + height);
		_videoWidth = width;
        _videoHeight = height;
        computeSurfaceSize();
        
        mIsVideoSizeKnown = true;
		
	}
	
	
	/**
	 * Example: a 1920x1080 video (1.78) in an 800x800 player (1.0) is wider, so w = 800 and h =
	 * 450, centered. The fitted size is written back into _videoWidth and _videoHeight, so a later
	 * call fits the same ratio again.
	 */
	public void computeSurfaceSize() {
		if (_videoHeight == 0 || _videoWidth == 0) {
			return;
		}

		 // Requires _mainView to have layout params, from setSize or from the layout it was added
		 // to.
		 int screenWidth = _mainView.getLayoutParams().width;
		 int screenHeight = _mainView.getLayoutParams().height;

		if (screenWidth == RelativeLayout.LayoutParams.MATCH_PARENT && screenHeight == RelativeLayout.LayoutParams.MATCH_PARENT) {
		 	screenWidth = VPUtilities.getWidth();
		 	screenHeight = VPUtilities.getHeight();
		}

		float videoProportion = (float) _videoWidth / (float) _videoHeight;
	    float screenProportion = (float) screenWidth / (float) screenHeight;

	    int w,h;

	    // fit the video inside the player while keeping its aspect ratio
	    if (videoProportion > screenProportion) {
	    	w = screenWidth;
	    	h = (int)((float)screenWidth / videoProportion);
	    } else {
	    	w = (int)(videoProportion * (float)screenHeight);
	    	h = screenHeight;
	    }
	    
	    _videoWidth = w;
	    _videoHeight = h;
	    
		surfaceHolder.setSizeFromLayout();
		RelativeLayout.LayoutParams slp = new RelativeLayout.LayoutParams(w,h);
		slp.addRule(RelativeLayout.CENTER_IN_PARENT);
	    surfaceView.setLayoutParams(slp);
	}
	
	/**
	 * Resets per-unit surface and readiness flags so the next prepared player runs
	 * loadStatePlayable again.
	 */
	private void doCleanUp() {
        _videoWidth = 0;
        _videoHeight = 0;
        mIsVideoReadyToBePlayed = false;
        mIsVideoSizeKnown = false;
    }

	/**
	 * Posted so it can be called from any thread; the view change runs on the handler's thread.
	 */
	public void showHud() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				hudlessLoadImageView.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Posted like showHud, so the two keep their call order on the handler's thread.
	 */
	public void hideHud() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				hudlessLoadImageView.setVisibility(View.INVISIBLE);
			}
		});
	}

	/**
	 * Transparent lets the video frames show through; black covers the surface between units.
	 */
	public void clearSurfaceView(final boolean value) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				surfaceView.setBackgroundColor(value ? Color.TRANSPARENT : Color.BLACK);
			}
		});
	}
}
