package com.minevel.Utilities;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.minevel.Dolphin.R;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.Main.GlobalSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class MusicService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {

	MediaPlayer mMediaPlayer = null;
	public State mState = State.Stopped;
	public int currentPosition = -1;
	private android.app.NotificationManager mNotificationManager;
	private WifiManager.WifiLock wifiLock = null;
	private int errorSongs = 0;
	ArrayList<HashMap<String, Object>> playlist;
	public String song, artist, image;
	public int duration;
	
	public static MusicService getInstance()
	{		
		return mInstance;
	}
		
	@Override
	public void onCreate()
	{
		super.onCreate();
		GlobalSettings.mediaController = this;
		mNotificationManager = (android.app.NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		playlist = new ArrayList<HashMap<String, Object>>();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{		
		mMediaPlayer = new MediaPlayer();
				
		mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnErrorListener(this);		
		mMediaPlayer.setOnBufferingUpdateListener(this);
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mMediaPlayer.setVolume(100, 100);
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp)
			{				
				if(currentPosition + 1 < playlist.size()){playNext();}
			}
		});

		if(UtilitiesClass.isConnectedToWIFI(this)){wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL,	"mylock");}
				
		return START_STICKY;
	}
	
	private static MusicService mInstance = null;
		
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) 
	{
		Toast.makeText(this, "Could not open media", Toast.LENGTH_SHORT).show();
		mMediaPlayer.reset();
		
		if(playlist.size() > 0){playlist.get(currentPosition).put("error", "true");}
		
		errorSongs++;
		
		if (errorSongs>0)
		{		
			if (errorSongs < playlist.size())
			{			
				if(currentPosition + 1 < playlist.size()){playNext();}
			}
			else
			{		
				stop();
			}		
		}
		else
		{
			if(currentPosition + 1 < playlist.size()){playNext();}
		}
							
		return true;
	}
	
	@Override
	public void onPrepared(MediaPlayer player)
	{
		mState = State.Playing;
		mMediaPlayer.start();		
		
		updateNotification(artist, song, "Playing");
		
		duration = mMediaPlayer.getDuration();

		if(GlobalSettings.audioManager != null)
		{
			GlobalSettings.audioManager.seekBar.setMax(duration);
			GlobalSettings.audioManager.updateControlState();
			GlobalSettings.audioManager.isSeekable(duration);
		}
	}	
	
	public void updateNotification(String aStrArtist, String aStrSong, String aStrTicker) 
	{
		try 
		{
			Intent notificationOpenedIntent = new Intent(this, MusicNotificationReceived.class);
			PendingIntent contentIntent = PendingIntent.getBroadcast(this, R.layout.custom_audiomanagernotification, notificationOpenedIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	
			PackageManager packageManager = getApplicationContext().getPackageManager();
	        ApplicationInfo applicationInformation = packageManager.getApplicationInfo(this.getApplicationContext().getPackageName(), 0);
	
	        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
	            .setDefaults(Notification.DEFAULT_ALL)
	            .setAutoCancel(true)
	            .setWhen(System.currentTimeMillis())
	            .setSmallIcon(R.drawable.icon)
	            .setTicker(aStrTicker + ": " + (!aStrArtist.equals("") ? aStrArtist+" - " : "") + aStrSong)
	            .setContentTitle(applicationInformation.loadLabel(packageManager).toString() + " - " + aStrTicker)
	            .setContentText((!aStrArtist.equals("") ? aStrArtist+" - " : "")+aStrSong)
	            .setContentIntent(contentIntent);
	        
	        mNotificationManager.notify(R.layout.custom_audiomanagernotification, notificationBuilder.build());
		} 
		catch (PackageManager.NameNotFoundException e) 
		{/*Do nothing*/}
	}
	
	public void setUpAsForeground(String aStrArtist, String aStrSong, String aStrTicker)
    {
		try {
			Intent notificationOpenedIntent = new Intent(this, MusicNotificationReceived.class);
			PendingIntent contentIntent = PendingIntent.getBroadcast(this, R.layout.custom_audiomanagernotification, notificationOpenedIntent, PendingIntent.FLAG_CANCEL_CURRENT);

			PackageManager packageManager = getApplicationContext().getPackageManager();
	        ApplicationInfo applicationInformation = packageManager.getApplicationInfo(this.getApplicationContext().getPackageName(), 0);

	        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(getApplicationContext())
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.playbutton)
                .setTicker(aStrTicker + ": " + (!aStrArtist.equals("") ? aStrArtist+" - " : "") + aStrSong)
                .setContentTitle(applicationInformation.loadLabel(packageManager).toString() + " - " + aStrTicker)
                .setContentText((!aStrArtist.equals("") ? aStrArtist+" - " : "")+aStrSong)
                .setContentIntent(contentIntent);
	       
			Notification mNotification = nBuilder.build();	
			mNotification.flags = Notification.FLAG_ONGOING_EVENT;
			startForeground(R.layout.custom_audiomanagernotification, mNotification);   		
		
		} catch (PackageManager.NameNotFoundException e) 
		{/*Do nothing*/}    
    }		
		
	@Override
	public void onDestroy()
	{
		if(wifiLock != null && wifiLock.isHeld())
		{
			wifiLock.release();
		}
		if (mMediaPlayer != null) mMediaPlayer.release();
		
		mState = State.Stopped;	
	}
		
	public enum State{Retrieving, Stopped, Loading, Playing, Paused};	
	
	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder 
	{
		public MusicService getService() 
		{
			return MusicService.this;
		}
	}
	
	public MediaPlayer getMediaPlayer()
	{
	    return mMediaPlayer;
	}	
	
	public void addSong(HashMap<String, Object> aHashMap)
	{
		playlist.add(aHashMap);
	}
	
	public void addSongs(ArrayList<HashMap<String, Object>> aPlaylist, boolean clearOld)
	{
		if(clearOld){playlist.clear();}
		
		playlist.addAll(aPlaylist);
	}
	
	public void addSongs(ArrayList<HashMap<String, Object>> aStrArray, int index)
	{
		playlist.addAll(aStrArray);
		
		playSong(index);
	}
	
	public void removeSongAtIndex(int i)
	{
		playlist.remove(i);
	}
	
	public void removeAllSongs()
	{
		playlist.clear();
	}
	
	public void playSong(int aIndex)
	{		 
		if (mMediaPlayer != null) {
			mMediaPlayer.reset();
			mState = State.Loading;

			if(wifiLock != null && !wifiLock.isHeld())
			{
				wifiLock.acquire();
			}
					
			HashMap<String, Object> tempHash = playlist.get(aIndex);
			
			String strError = GenericViewController.getVarValueString(tempHash, tempHash, "error", "false");
			
		    if(strError.equals("false"))
		    {
		    	currentPosition = aIndex;	   
		    	
		    	
		    	image = GenericViewController.getVarValueString(tempHash, tempHash, "i", "");	    	
		    	artist = GenericViewController.getVarValueString(tempHash, tempHash, "d", "");
		    	song = GenericViewController.getVarValueString(tempHash, tempHash, "n", "");
		    	
		    	if(GlobalSettings.audioManager != null)
		    	{
			    	GlobalSettings.audioManager.setArtistSong(image, song, artist);	  
			    	GlobalSettings.audioManager.updateControlState();
		    	}
		    	
		        setUpAsForeground(artist, song, "Loading");
		    	
		        if (tempHash.get("m") != null) 
		       	{
		       		String strMP3URL = GenericViewController.getString(tempHash, "m").replaceAll(" ", "%20");
		       	
		       		if(strMP3URL.contains("http"))
		       		{    
		       			if (strMP3URL.startsWith("https"))
		       			{
		       				strMP3URL = "http" + strMP3URL.substring(5);
		       			}
		       			
						try {
							mMediaPlayer.setDataSource(this, Uri.parse(strMP3URL));
						} catch (IllegalArgumentException e) {
							onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
							return;
						} catch (IllegalStateException e) {
							mMediaPlayer.reset();
							try {
								mMediaPlayer.setDataSource(this, Uri.parse(strMP3URL));
							} catch (IOException e1) {
								Toast.makeText(this, "Could not open media", Toast.LENGTH_SHORT).show();
							}
						} catch (IOException e) {
	    		 			Toast.makeText(this, "Could not open media", Toast.LENGTH_SHORT).show();
						}
		       		    		 			
		       			try{
		       		 			mMediaPlayer.prepareAsync();
		       		 		}
		       		 		catch(IllegalStateException e)
		       		 		{
		       		 			mMediaPlayer.reset();
			       		 		try {
									mMediaPlayer.setDataSource(this, Uri.parse(strMP3URL));
								} catch (IOException e1) {
									Toast.makeText(this, "Could not open media", Toast.LENGTH_SHORT).show();
								}
		       		 			mMediaPlayer.prepareAsync();
		       		 		}
		       		}
		       		else
		       		{
		       			AssetFileDescriptor afd = null;

			    		 	try {
								afd = getAssets().openFd(strMP3URL);
			    		 	} catch (IOException e) {
			    		 		onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			    		 		return;
			    		 	}

		    		 	try {
							mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
						} catch (IllegalArgumentException e) {
							Toast.makeText(this, "Could not open media", Toast.LENGTH_SHORT).show();
						} catch (IllegalStateException e) {
							mMediaPlayer.reset();
							try {
								mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
							} catch (IOException e1) {
								Toast.makeText(this, "Could not open media", Toast.LENGTH_SHORT).show();
							}
						} catch (IOException e) {
							Toast.makeText(this, "Could not open media", Toast.LENGTH_SHORT).show();
						}

		    		 	try{
		    		 			mMediaPlayer.prepareAsync();
		    		 		}
		    		 		catch(IllegalStateException e)
		    		 		{
		    		 			mMediaPlayer.reset();
		    		 			try {
									mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
								} catch (IllegalArgumentException | IllegalStateException | IOException e1) {
									Toast.makeText(this, "Could not open media", Toast.LENGTH_SHORT).show();
								}
		    		 			mMediaPlayer.prepareAsync();
		    		 		}
		    		 	try {
		    		 		afd.close();
		    		 	} catch (IOException e) {
		    		 		/*Do nothing*/
		    		 	}
		       		}
		       		
					if(GlobalSettings.currentView instanceof GenericViewController) {GlobalSettings.currentView.toggleEQWButton();}
		       	} 
		    }
		    else
		    {
		    	if(wifiLock != null && wifiLock.isHeld())
		    	{
		    		wifiLock.release();
		    	}
		    	mState = State.Stopped;
		    	stopForeground(true);
		    }
		}
	}

	public void playNext()
	{
		currentPosition++;
		
		if (currentPosition >= playlist.size()) 
		{
			currentPosition = 0;
			if(GlobalSettings.audioManager != null){GlobalSettings.audioManager.playListAdapter.notifyDataSetChanged();}
			playSong(currentPosition);
		}
		else 
		{
			if(GlobalSettings.audioManager != null){GlobalSettings.audioManager.playListAdapter.notifyDataSetChanged();}
			playSong(currentPosition);
		}
	}

	public void playPrevious() 
	{
		if (mMediaPlayer.getCurrentPosition() < 3 * 1000 && currentPosition >= 1) 
		{
			if(GlobalSettings.audioManager != null){GlobalSettings.audioManager.playListAdapter.notifyDataSetChanged();}
			currentPosition--;
			playSong(currentPosition);
		} 
		else
		{
			playSong(currentPosition);
		}
	}
	
	public void playLast()
	{
		playSong(playlist.size() - 1);
	}

	public void togglePlay() 
	{
		if (mState.equals(State.Playing)) 
		{
			if(GlobalSettings.audioManager != null && GlobalSettings.audioManager.seekBarThread != null){GlobalSettings.audioManager.seekBarThread.onPause();}
			
			mMediaPlayer.pause();
			if(wifiLock != null && wifiLock.isHeld())
			{
				wifiLock.release();
			}
			mState = State.Paused;
			stopForeground(true);
		}
		else if(mState.equals(State.Stopped))
		{
			if(currentPosition != -1){playSong(currentPosition);}
			else{playSong(0);}
		} 
		else if (mState.equals(State.Loading) || mState.equals(State.Retrieving)) 
		{
			//Do nothing																
		} 
		else 
		{
			if(GlobalSettings.audioManager != null && GlobalSettings.audioManager.seekBarThread != null){GlobalSettings.audioManager.seekBarThread.onResume();}
			
			if(wifiLock != null && !wifiLock.isHeld())
			{
				wifiLock.acquire();
			}
			mMediaPlayer.start();
			
			mState = State.Playing;
			
			setUpAsForeground(artist, song, "Playing");						
		}
		
		for(GenericViewController view : GlobalSettings.activeViews.values())
		{
			if(view.activeView){view.toggleEQWButton();}	
		}
		
	}
	
	public void stop()
	{
		if(GlobalSettings.audioManager != null && GlobalSettings.audioManager.seekBarThread != null){GlobalSettings.audioManager.seekBarThread.interrupt();}
		if (mMediaPlayer != null) {mMediaPlayer.stop();}
		
		if(wifiLock != null && wifiLock.isHeld())
		{
			wifiLock.release();
		}
		mState = State.Stopped;
		
		stopForeground(true);
		if(GlobalSettings.currentView != null && GlobalSettings.currentView instanceof GenericViewController){GlobalSettings.currentView.toggleEQWButton();}
		if(GlobalSettings.audioManager != null){GlobalSettings.audioManager.updateControlState();}
	}
	
	public void seekMusicTo(int pos)
	{
		if(mState.equals(State.Playing) || mState.equals(State.Paused))
        {	
        	mMediaPlayer.seekTo(pos);
        }
	}
	
	public int getMusicDuration()
	{
		if(mState.equals(State.Loading) || mState.equals(State.Retrieving))
        {
        	return 0;
        }
        else
        {
        	return mMediaPlayer.getDuration();
        }
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
	}


}
