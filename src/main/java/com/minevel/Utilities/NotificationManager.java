package com.minevel.Utilities;

import android.os.Handler;

import com.minevel.CoreServices.ACoreServices;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONObject;
import org.zeromq.ZMQ;

public class NotificationManager {
	private static ZMQ.Context logger_context;
	private static ZMQ.Socket notifier;
	private static Handler mMainThreadHandler = null;
	private static NotificationManager instance = null;
	public static NotificationManager getInstance()
	{
		if (instance == null)
		{
			instance = new NotificationManager();
			
			mMainThreadHandler = new Handler();
			
			logger_context = ZMQ.context(1);
			notifier = logger_context.socket(ZMQ.PAIR);											  
	    	notifier.bind("inproc://logging");	    	
			
			Thread thread = new Thread(new Runnable(){
				 
			    @Override
			    public void run() {
			    	ZMQ.Socket notified = logger_context.socket(ZMQ.PAIR);
			    	notified.connect("inproc://logging");			    	
			    	ZMQ.Socket logging_push = null;
			    	ZMQ.Socket subscriber_socket = null;
			        final ZMQ.Poller items = new ZMQ.Poller(3);
			        items.register(notified, ZMQ.Poller.POLLIN);
			        // number of sockets registered with the poller
			        int count = 1;
			        while(true) {			            
			            items.poll();
			            
			            if (items.pollin(0))
			            {	
			            	String msg = null;
			            	try {
								msg = new String (notified.recv(0), "UTF-8");
							} catch (UnsupportedEncodingException e) {
							} 

			            	if (msg != null && msg.startsWith("REBIND"))
			            	{
			            		String endpoint = msg.replace("REBIND", "");
			            	
			            	
			            		if (logging_push != null)
			            		{
			            			items.unregister(logging_push);
			            			logging_push.close();
			            		}
				            
			            		logging_push = logger_context.socket(ZMQ.DEALER);
	            
			            		try {
			            			logging_push.setIdentity(new String((ACoreServices.getUDID() + "|" +
                                            (ACoreServices.getAppID() != null ? ACoreServices.getAppID() : "1"))).getBytes("UTF-8"));
			            		} catch (UnsupportedEncodingException e) {
			            			// Skip appID 
			            		}
			            	
			            		if (subscriber_socket != null) {
			            			items.unregister(subscriber_socket);
			            			subscriber_socket.close();
			            		}
			            	
			            		subscriber_socket = logger_context.socket(ZMQ.SUB);
	            
			            		try {
			            			subscriber_socket.subscribe((ACoreServices.getAppID() != null ? ACoreServices.getAppID() : "1").getBytes("UTF-8"));
			            		} catch (UnsupportedEncodingException e) {
			            			// Skip appID 
			            		}	            	
			            		try {
			            			subscriber_socket.subscribe(ACoreServices.getUDID().getBytes("UTF-8"));
			            		} catch (UnsupportedEncodingException e) {
			            			// Skip UDID 
			            		}
	            
			            		logging_push.connect("tcp://" + endpoint + ":7002" );
			            		subscriber_socket.connect("tcp://" + endpoint + ":7001" );
	           
			            		items.register(subscriber_socket, ZMQ.Poller.POLLIN);
			            		items.register(logging_push, ZMQ.Poller.POLLIN);
			            		count = 3;
			            	} 
			            	else if (logging_push != null)
			            	{
			            		try {
			            			JSONObject jobj = new JSONObject();
			            			jobj.put("appID", ACoreServices.getAppID() != null ? ACoreServices.getAppID() : "1");
				            	
			            			jobj.put("udid", ACoreServices.getUDID());
				            	
			            			logging_push.send(jobj.toString().getBytes("UTF-8"), ZMQ.SNDMORE);
			            			logging_push.send(msg, 0);
			            		} catch (Exception e) {
			            		}
			            	}
			            }				
		            
			            if (count > 1 && items.pollin(1))
			            {
			            	// skip the topic frame
			            	subscriber_socket.recv(0);
			            	try {
							final Action action = ActionManager.actionFromDictionary((HashMap<String, Object>)new Gson().fromJson(new String(subscriber_socket.recv(0), "UTF-8"), HashMap.class));
				            	if (action != null)
				            	{
				            		mMainThreadHandler.post(new Runnable() {
				            			@Override
				            			public void run() {
				            				ActionManager.getInstance().performAction(action);
				            			}					
				            		});
				            	}
				            } catch (UnsupportedEncodingException e) {
				            	e.printStackTrace();
							}
			            }
		            
			            if (count > 1 && items.pollin(2))
			            {
			            	try {
			            		final Action action = ActionManager.actionFromDictionary((HashMap<String, Object>)new Gson().fromJson(new String(logging_push.recv(0), "UTF-8"), HashMap.class));
				            	if (action != null)
				            	{
				            		mMainThreadHandler.post(new Runnable() {
				            			@Override
				            			public void run() {
				            				ActionManager.getInstance().performAction(action);
				            			}					
				            		});
				            	}
				            } catch (UnsupportedEncodingException e) {
				            	e.printStackTrace();
							}
			            }
			        }
			    }
			});
			
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		}
		
		return instance;
	}
	
	public void rebind(String statusString)
	{
		try {
			notifier.send(new String("REBIND" + statusString).getBytes("UTF-8"), 0);
		} catch (UnsupportedEncodingException e) { // Do nothing
		}
	}
	
	public void send(String statusString)
	{
		try {
			notifier.send(statusString.getBytes("UTF-8"), 0);
		} catch (UnsupportedEncodingException e) { // Do nothing
		}
	}
	
	public void log(String msg)
	{		
		try {
			notifier.send(msg.getBytes("UTF-8"), 0);
		} catch (UnsupportedEncodingException e) { // Do nothing
		}
	}

}
