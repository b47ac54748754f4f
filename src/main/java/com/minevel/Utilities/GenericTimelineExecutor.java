/*
 * Runs a view's timeline actions once per second on a Handler. start sets the timecode and media
 * id and schedules the first run 50 ms later. Each run performs the actions targetView returns for
 * the current timecode, advances it by 1000, and reschedules itself unless stop was called.
 */
package com.minevel.Utilities;

import android.os.Handler;

import com.minevel.CoreServices.DebugClass;
import com.minevel.GenericViews.GenericViewController;

import java.util.ArrayList;
import java.util.HashMap;

public class GenericTimelineExecutor {
	
	GenericViewController targetView;
	private boolean stopped;
	private long currentTime;
	private String mediaId;
	
	Handler mHandler = new Handler();
	
	public GenericTimelineExecutor(GenericViewController gvc){
		stopped = true;
		targetView = gvc;
	}
	
	public void start(long syncedTime, String mId){
		// Removing any pending run first keeps repeated start calls from running two chains at
		// once.
		mHandler.removeCallbacks(mExecutorTask);
		currentTime = syncedTime;
		mediaId = mId;
		stopped = false;
		mHandler.postDelayed(mExecutorTask,50);
	}
	
	public void stop() {
		stopped = true;
		mHandler.removeCallbacks(mExecutorTask);
	}
	
	private Runnable mExecutorTask = new Runnable() {
		@Override 
		public void run() {
			DebugClass.Log("Executing timeline tasks for timecode: "+currentTime);
			
			ArrayList<HashMap<String, Object>> actionsToExecute = targetView.getTimelineActionForTimestamp(currentTime, mediaId);
			for (int i = 0; i < actionsToExecute.size(); i++) {
				ActionManager.getInstance().performAction(ActionManager.actionFromDictionary(actionsToExecute.get(i)), targetView);
			}
			
			//Advance the timecode by one second
			currentTime += 1000;
			
			if(!stopped)
				mHandler.postDelayed(this, 1000);
		}
	};
}
