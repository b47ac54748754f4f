package com.minevel.Utilities;

import com.android.backport.seekbarwidget.SeekBarBackport;
import com.minevel.Main.GlobalSettings;

/**
 * Copies the player position into the seek bar once a second until it is interrupted or any
 * exception ends the loop.
 */
public class AudioManagerThread extends Thread
{
    private SeekBarBackport seekBar;
    private Object mPauseLock;
    private boolean mPaused;

    public AudioManagerThread(SeekBarBackport seekBar)
    {
    	this.seekBar = seekBar;
        mPauseLock = new Object();
        mPaused = false;
    }

    @Override
    public void run() 
    {
            while (true) 
            {
               try
               {
                    // An interrupt during sleep ends the loop; the interrupted() check below
                    // catches one that arrives during setProgress.
                    Thread.sleep(1000);
        			seekBar.setProgress(GlobalSettings.mediaController.mMediaPlayer.getCurrentPosition());
               }
               catch (InterruptedException e)
               {
                   break;
               } 
               catch(Exception e){
            	   break;
               }

               //Check if the thread has been cancelled
               if (Thread.interrupted())
               {
                   break;
               }

               //Check if the thread has been paused
               synchronized (mPauseLock) 
               {
                   // While paused, the thread waits on mPauseLock until onResume ends the pause; an
                   // interrupt, as when the dialog is closed, ends the thread.
                   while (mPaused) 
                   {
                       try 
                       {
                           mPauseLock.wait();
                       } 
                       catch (InterruptedException e) 
                       {
                           return;
                       }
                   }
               }
           
        }
    }
    
    //Call this on pause
    public void onPause()
    {
        synchronized (mPauseLock) 
        {
            mPaused = true;
        }
    }

    //Call this on resume
    public void onResume() 
    {
        synchronized (mPauseLock) 
        {
            mPaused = false;
            mPauseLock.notifyAll();
        }
    }
}
