/*
 * Shows a dialog for the shared GlobalSettings.mediaController: album image, song and artist text,
 * a play/stop button, a seek bar and the playlist. onCreate styles and sizes the views and wires
 * the listeners. It fills the list from the controller's playlist. If the controller is loading,
 * playing or paused, it also shows the current entry and sets up the seek bar. An
 * AudioManagerThread started by isSeekable moves the seek bar, and the user's drags go back
 * through seekMusicTo. The close button and the back key both interrupt that thread, cancel the
 * dialog and clear GlobalSettings.audioManager.
 */
package com.minevel.Utilities;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.android.backport.seekbarwidget.SeekBarBackport;
import com.minevel.Dolphin.R;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.Main.GlobalSettings;
import com.minevel.ViewsCustomFont.TextViewCustomFont;
import com.makeramen.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * onCreate registers the dialog as the listener of its own seek bar, so the SeekBar callbacks
 * below receive its progress changes.
 */
public class AudioManager extends Dialog implements SeekBar.OnSeekBarChangeListener{
    private RelativeLayout mainLayout, topLayout, playlistTitleLayout;
    private LinearLayout firstLayout;
    private RoundedImageView image, closeButton, controlButton;
    private TextViewCustomFont song, artist;
    private Context context;
    SeekBarBackport seekBar;
    private ListView playList;
    ArrayAdapter<String> playListAdapter;
    /**
     * Updates seekBar from a background thread. isSeekable sets it, and every path that interrupts
     * it sets it back to null. The null checks before each interrupt cover closing twice, or
     * closing before playback was ever seekable.
     */
    AudioManagerThread seekBarThread;
    private LayoutInflater mInflater;
    /**
     * onCreate builds these display strings once, one per controller playlist entry and in the
     * same order. A list position is therefore also the controller's playlist index.
     */
    private ArrayList<String> items;
    
	//Constructor
	public AudioManager(Context context) {
    	// The context is kept for the inflater lookup in onCreate.
    	super(context, R.style.AudioManager);
    	this.context = context;
    }
    
    /************************************
   	*      LIFECYCLE METHODS
   	************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.audiomanagerdialog);
    	UtilitiesClass.statusBar(this, GlobalSettings.statusBar);
    	
    	//Assign objects
    	mainLayout = (RelativeLayout) findViewById(R.id.AudioLayout);
    	firstLayout = (LinearLayout) findViewById(R.id.FirstLayout);
    	topLayout = (RelativeLayout) findViewById(R.id.TopLayout);
    	image = (RoundedImageView) findViewById(R.id.AlbumImage);
    	artist = (TextViewCustomFont) findViewById(R.id.AudioManagerArtist);
    	song = (TextViewCustomFont) findViewById(R.id.AudioManagerSong);
    	closeButton = (RoundedImageView) findViewById(R.id.CloseButton);
    	controlButton = (RoundedImageView) findViewById(R.id.ControlButton);
        seekBar =  (SeekBarBackport)findViewById(R.id.SeekBar);
    	seekBar.setOnSeekBarChangeListener(this);
    	playlistTitleLayout = (RelativeLayout) findViewById(R.id.PlaylistTitleLayout);
    	playList = (ListView) findViewById(R.id.Playlist);
    	
    	//Look and feel
        ShapeDrawable background = new ShapeDrawable(new RectShape());
        // Alpha 230 of 255 leaves the panel about 90% opaque, and CornerPathEffect(10) rounds the
        // rectangle's corners with a 10 px radius.
        background.setAlpha(230);
		background.getPaint().setColor(GlobalSettings.mppc);
		background.getPaint().setPathEffect(new CornerPathEffect(10));
		firstLayout.setBackgroundDrawable(background);
    	
    	//Resize
        resizeFit();
        if (!GlobalSettings.deviceIsTablet) {
            topLayout.getLayoutParams().height = (int) (60 * GlobalSettings.ratioForImages);
            image.getLayoutParams().width = (int) (60 * GlobalSettings.ratioForImages);
            image.getLayoutParams().height = (int) (60 * GlobalSettings.ratioForImages);
            closeButton.getLayoutParams().width = (int) (40 * GlobalSettings.ratioForImages);
            closeButton.getLayoutParams().height = (int) (40 * GlobalSettings.ratioForImages);
            controlButton.getLayoutParams().width = (int) (30 * GlobalSettings.ratioForImages);
            controlButton.getLayoutParams().height = (int) (30 * GlobalSettings.ratioForImages);
            seekBar.getLayoutParams().height = (int)(30 * GlobalSettings.ratioForImages);
            playlistTitleLayout.getLayoutParams().height = (int)(30 * GlobalSettings.ratioForImages);
        } else {
            // Tablets get a larger 80 unit album image in a shorter 50 unit top bar, and a thinner
            // 18 unit seek bar. The buttons and the playlist title keep the phone sizes.
            topLayout.getLayoutParams().height = (int) (50 * GlobalSettings.ratioForImages);
            image.getLayoutParams().width = (int) (80 * GlobalSettings.ratioForImages);
            image.getLayoutParams().height = (int) (80 * GlobalSettings.ratioForImages);
            closeButton.getLayoutParams().width = (int) (40 * GlobalSettings.ratioForImages);
            closeButton.getLayoutParams().height = (int) (40 * GlobalSettings.ratioForImages);
            controlButton.getLayoutParams().width = (int) (30 * GlobalSettings.ratioForImages);
            controlButton.getLayoutParams().height = (int) (30 * GlobalSettings.ratioForImages);
            seekBar.getLayoutParams().height = (int)(18 * GlobalSettings.ratioForImages);
            playlistTitleLayout.getLayoutParams().height = (int)(30 * GlobalSettings.ratioForImages);
        }

        ShapeDrawable bgdraw = new ShapeDrawable(new RectShape());
        bgdraw.setAlpha(230);
        bgdraw.getPaint().setColor(GlobalSettings.mpc);
        bgdraw.getPaint().setPathEffect(new CornerPathEffect(10));
        // The inset pulls the rounded main background 10 px in from each edge of mainLayout.
        InsetDrawable inset_background = new InsetDrawable(bgdraw, 10);
        mainLayout.setBackgroundDrawable(inset_background);

    	closeButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true for every action consumes the whole gesture. Down swaps in the
				// pressed image, and up restores it and closes the dialog wherever the finger is
				// lifted.
				switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        closeButton.setImageResource(R.drawable.close_touch);
                        break;
					case MotionEvent.ACTION_UP:
                        closeButton.setImageResource(R.drawable.close_button);
						// The update thread is interrupted before the dialog is cancelled, so it
						// stops writing progress into a dialog that is closing.
						if(seekBarThread != null){
							seekBarThread.interrupt();
							seekBarThread = null;
						}
						cancel();
						GlobalSettings.audioManager = null;
						break;
                    default:
                        break;
				}
				return true;
			}
		});
    	
    	// The loading image shows until the playback state is read. updateControlState, called
    	// further down, replaces it when the controller is playing, paused or stopped.
    	showLoading();
    	controlButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // The image is swapped before togglePlay, and its result is not checked. While
                // playing or loading, the button turns to play. Otherwise it turns to stop and
                // toggles only when currentPosition is not -1, so with no selected entry a tap
                // does nothing.
                if((GlobalSettings.mediaController.mState == MusicService.State.Playing) || (GlobalSettings.mediaController.mState == MusicService.State.Loading)){
                    controlButton.setImageResource(R.drawable.playbutton);
                    GlobalSettings.mediaController.togglePlay();
                } else {
                    if(GlobalSettings.mediaController.currentPosition != -1){
                        controlButton.setImageResource(R.drawable.stopbutton);
                        GlobalSettings.mediaController.togglePlay();
                    }
                }

			}
		});

        ShapeDrawable mBg = new ShapeDrawable(new RectShape());
        // The 0x80 alpha makes the playlist title background half-transparent white.
        mBg.getPaint().setColor(0x80FFFFFF);
        mBg.getPaint().setPathEffect(new CornerPathEffect(10));
        playlistTitleLayout.setBackgroundDrawable(mBg);

        // The seek bar's progress drawable stacks a light gray track under a gray fill. The
        // ClipDrawable shows only the left share of the fill given by its level, so the filled
        // part grows with progress.
        ShapeDrawable mProgress = new ShapeDrawable(new RectShape());
        mProgress.getPaint().setColor(0xFFCCCCCC);
        mProgress.getPaint().setPathEffect(new CornerPathEffect(10));

        ShapeDrawable prep_progress_fill = new ShapeDrawable(new RectShape());
        prep_progress_fill.getPaint().setColor(Color.GRAY);
        prep_progress_fill.getPaint().setPathEffect(new CornerPathEffect(10));
        ClipDrawable progress_fill = new ClipDrawable(prep_progress_fill, Gravity.LEFT, ClipDrawable.HORIZONTAL);

        LayerDrawable progress = new LayerDrawable(new Drawable[]{mProgress, progress_fill});
        seekBar.setProgressDrawable(progress);
        // The oval thumb is 26 units across on phones and 15 on tablets, scaled by ratioForImages
        // like the views above.
        GradientDrawable thumb = new GradientDrawable();
        thumb.setShape(GradientDrawable.OVAL);
        thumb.setStroke(1, Color.GRAY);
        thumb.setColor(0xFFCCCCCC);
        thumb.setAlpha(230);
        if (!GlobalSettings.deviceIsTablet) {
            thumb.setSize((int) (26 * GlobalSettings.ratioForImages), (int) (26 * GlobalSettings.ratioForImages));
        } else {
            thumb.setSize((int) (15 * GlobalSettings.ratioForImages), (int) (15 * GlobalSettings.ratioForImages));
        }
        seekBar.setThumb(thumb);
        
        // Set ListView properties
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		items = new ArrayList<String>();
		// Each row reads "n" and appends " - " plus "d" only when "d" is not empty. For example, n
		// "Intro" with d "Band" gives "Intro - Band", while an empty d gives "Intro". These locals
		// hide the song and artist fields inside the loop.
		for (int i = 0; i< GlobalSettings.mediaController.playlist.size(); i++) {
			HashMap<String,Object> item = GlobalSettings.mediaController.playlist.get(i);
			String song = GenericViewController.getVarValueString(item,item,"n","");
			String artist = GenericViewController.getVarValueString(item,item,"d","");
			if(!artist.equals("")){
				song = song+" - "+artist;
			}
			items.add(song);
			}
        playList.setFocusable(true);
        playList.setBackgroundColor(Color.TRANSPARENT);
        playList.setCacheColorHint(Color.TRANSPARENT);
        // Single choice mode plus the same 1 px gray line as divider and selector keeps separators
        // and selection in one color.
        playList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        ShapeDrawable line = new ShapeDrawable(new RectShape());
        line.getPaint().setColor(0xFFCCCCCC);
        playList.setDivider(line);
        playList.setSelector(line);
        playList.setDividerHeight(1);

        //Adapter
        playListAdapter =
        		new ArrayAdapter<String>(context, R.layout.mediaplayerlistitem, items) {
        			@Override
        			public View getView(int position, View convertView, ViewGroup parent) {
        				// A recycled row keeps its text view as its tag, so only new rows are
        				// inflated. The background is set in both branches because a reused view
        				// may still carry the highlight of another position.
        				TextViewCustomFont tv;
        				if (convertView == null) {
					        View sv = mInflater.inflate(R.layout.mediaplayerlistitem, null);
					        tv = (TextViewCustomFont) sv.findViewById(R.id.PlaylistItem);
					        sv.setTag(tv);
					    } else {
					        tv = (TextViewCustomFont)convertView.getTag();
					    }
        				tv.setTag(R.id.text, Integer.valueOf(position));
        				tv.setCustomText(items.get(position));
        				if(position == GlobalSettings.mediaController.currentPosition){
        					tv.setBackgroundColor(Color.LTGRAY);
        				}else{
        					tv.setBackgroundColor(Color.TRANSPARENT);
        				}
        				return tv;
        			}
        		};
        playList.setAdapter(playListAdapter);
        //Play the selected playlist item
        playList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
        	@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
        		// The list rebinds so that row highlights are recomputed from currentPosition. The
        		// clicked position indexes both items and the controller playlist.
        		playListAdapter.notifyDataSetChanged();
        		GlobalSettings.mediaController.playSong(position);
			}
        });
    	
        // Get media information and start updating the player
        if ((GlobalSettings.mediaController.mState == MusicService.State.Loading) || (GlobalSettings.mediaController.mState == MusicService.State.Playing) || (GlobalSettings.mediaController.mState == MusicService.State.Paused)) {
        	// A stored position at or past the end of a non-empty playlist restarts at 0; for a
        	// size of 3, position 5 becomes 0.
        	if((GlobalSettings.mediaController.currentPosition >= GlobalSettings.mediaController.playlist.size()) && (GlobalSettings.mediaController.playlist.size() > 0)){
        		GlobalSettings.mediaController.currentPosition = 0;
        	}
        	if(GlobalSettings.mediaController.playlist.size() > 0 ){
        		HashMap<String, Object> playlist_selection = GlobalSettings.mediaController.playlist.get(GlobalSettings.mediaController.currentPosition);
        		// Keys "i", "n" and "d" of the entry supply the image, song and artist text.
        		setArtistSong(GenericViewController.getVarValueString(playlist_selection, playlist_selection, "i", ""), GenericViewController.getVarValueString(playlist_selection, playlist_selection, "n", ""), GenericViewController.getVarValueString(playlist_selection, playlist_selection, "d", ""));
        	}
        	// updateControlState disables the seek bar, so isSeekable below is the step that can
        	// enable it again.
        	updateControlState();
        	// While loading, or with a zero duration, the seek bar stays disabled and no update
        	// thread runs. Otherwise its range is the controller's duration and it starts at the
        	// player's current position. isSeekable then starts the updater when the player's own
        	// duration is not zero.
        	if ((GlobalSettings.mediaController.mState != MusicService.State.Loading) && (GlobalSettings.mediaController.duration != 0)) {
        		seekBar.setMax(GlobalSettings.mediaController.duration);
        		seekBar.setProgress(GlobalSettings.mediaController.mMediaPlayer.getCurrentPosition());
        		isSeekable(GlobalSettings.mediaController.mMediaPlayer.getDuration());
        	}
        }
    }

	/************************************
    *  PUBLIC METHODS
    ************************************/

    public void setArtistSong(String imageS, String songS, String artistS){
        // Clearing the image first keeps the previous track's art from showing until ImageManager
        // sets the new one, with AlbumLayout as the request's background layout.
        image.setImageBitmap(null);
        ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
        imgreq.url = imageS;
        imgreq.activity = false;
        imgreq.fadein = false;
        imgreq.contentMode = "aft";
        imgreq.backgroundLayout = (RelativeLayout)findViewById(R.id.AlbumLayout);
        imgreq.imageView = image;
        ImageManager.getInstance().getImage(imgreq);
        song.setCustomText(songS);
        artist.setCustomText(artistS);
    }
    
    /**
     * States other than these four leave the button image as it is. The seek bar always ends up
     * disabled and visible, so callers must follow with isSeekable to make it draggable again.
     */
    public void updateControlState() {
    	if(GlobalSettings.mediaController.mState == MusicService.State.Loading){
            showLoading();
        } else if (GlobalSettings.mediaController.mState == MusicService.State.Playing) {
        	controlButton.setImageResource(R.drawable.stopbutton);
        } else if ((GlobalSettings.mediaController.mState == MusicService.State.Paused) || (GlobalSettings.mediaController.mState == MusicService.State.Stopped)) { 
        	controlButton.setImageResource(R.drawable.playbutton);
        }
    	seekBar.setEnabled(false);
    	seekBar.setVisibility(View.VISIBLE);
    }
    
    /**
     * A nonzero duration enables the seek bar and starts a new update thread. Zero disables it and
     * interrupts and drops any running thread.
     */
    public void isSeekable(int duration){
    	if (duration != 0) {
    		seekBar.setEnabled(true);
    		seekBarThread = new AudioManagerThread(seekBar);
    		seekBarThread.start();
    	}else{
    		seekBar.setEnabled(false);
    		if(seekBarThread != null){
    			seekBarThread.interrupt();
    			seekBarThread = null;
    		}
    	}
        
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
            // Back is handled on key up exactly like the close button and consumed; all other keys
            // go to Dialog's default handling.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(seekBarThread != null){
    			seekBarThread.interrupt();
    			seekBarThread = null;
    		}
            cancel();
            GlobalSettings.audioManager = null;
                return true;
            }
            return super.onKeyUp(keyCode, event);
    }
    
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
           
    }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
           // Only changes with fromUser set reach seekMusicTo, so setProgress calls made from
           // code, such as the update thread's, do not seek playback.
           if(fromUser){
        	   GlobalSettings.mediaController.seekMusicTo(progress);
           }
    }
    
    /**
     * On tablets only, the window becomes a square half the longer screen side, centered through
     * offsets from the top-left corner. For example, a 1280 by 800 screen gives a 640 px square at
     * x 320, y 80. Phones leave the window unchanged.
     */
    public void resizeFit() {
        if (GlobalSettings.deviceIsTablet) {
            int width = UtilitiesClass.getWidth();
            int height = UtilitiesClass.getHeight();
            WindowManager.LayoutParams WMLP = getWindow().getAttributes();
            if (height < width) {
                WMLP.width = width / 2;
                WMLP.height = width / 2;
                WMLP.x = (width - WMLP.width) / 2;
                WMLP.y = (height - WMLP.height) / 2;
            } else {
                WMLP.width = height / 2;
                WMLP.height = height / 2;
                WMLP.x = (width - WMLP.width) / 2;
                WMLP.y = (height - WMLP.height) / 2;
            }
            WMLP.gravity = Gravity.TOP | Gravity.LEFT;
            getWindow().setAttributes(WMLP);
        }
    }

    /**
     * R.drawable.loading is an AnimationDrawable. post waits to start it until the view is
     * attached, because starting it during onCreate may not animate; by then updateControlState
     * may have put the play or stop image in its place.
     */
    public void showLoading() {
        controlButton.setScaleTypeForResources();
        controlButton.setImageResource(R.drawable.loading);
        controlButton.post(new Runnable() {
            public void run() {
                if (controlButton.getDrawable() instanceof AnimationDrawable) ((AnimationDrawable) controlButton.getDrawable()).start();
            }
        });
    }
}
