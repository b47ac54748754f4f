/*
 * Lets the user drag the whole layout vertically within 0..keyboardHeight once
 * enableMovement(true) is set, while touches still pass on to children. onInterceptTouchEvent
 * turns finger travel into scrolling, and setKeyboardHeight sets the range and scrolls to lastY.
 */
package com.minevel.Views;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

public class CustomMainView extends RelativeLayout
{
	
	private int keyboardHeight;
	private float lastY;
	private boolean movementAllowed;
	private boolean moved;
	private int distY;
    private int touchSlop;
	
	public CustomMainView(Context context) 
	{
		super(context);

        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) 
    {
		boolean result = true;
		
		if(movementAllowed) {
		
			switch (ev.getAction()) 
		    {
			
		        case MotionEvent.ACTION_DOWN:
		        	lastY = ev.getY();
		        	distY = 0;
		        	moved = false;
		            break;
		            
		        case MotionEvent.ACTION_MOVE:
		        	distY = (int)(ev.getY()-lastY);
		        	
		        	if(Math.abs(distY) > touchSlop && !moved){
		        		moved = true;
		        	}
		        	
		        	// Example: scrollY 50, lastY 300 and the finger at 280 give distY -20 and
		        	// newPos 70. With keyboardHeight 100, the view scrolls by 20 to 70.
		        	int newPos = -distY + getScrollY();
		        	correctScrollTo(newPos);
		        	
		        	lastY = ev.getY();
		            break;
		            
		        case MotionEvent.ACTION_UP:
		        case MotionEvent.ACTION_CANCEL:
		       
		        	// Release is intercepted only after a drag beyond touchSlop, so a tap still
		        	// reaches the child.
		        	if(moved) return result;

		        	else break;
		    }
		
		    result = false;
		    
		}else {
			lastY = ev.getY() - touchSlop;
			
			result = super.onInterceptTouchEvent(ev);
		}
		
		return result;
    }

	public void setKeyboardHeight(int height) {
		keyboardHeight = height;
		// Sets distY so that scrollBy(0, -distY) lands exactly on lastY, which correctScrollTo
		// then clamps.
		distY = getScrollY() - (int)lastY;
		correctScrollTo((int)lastY);
	}
	
	public void enableMovement(boolean status) {
		movementAllowed = status;
	}
	
	/**
	 * Moves by -distY, not to newPos, so callers must set distY to match newPos first.
	 */
	public void correctScrollTo(int newPos) {
		
		// Scroll stays within 0..keyboardHeight. Out of range, it snaps to the nearer edge.
		if(newPos >= 0 && newPos <= keyboardHeight) scrollBy(0, -distY);
        else {
        	if(newPos < 0) scrollTo(0, 0);
        	else if(newPos > keyboardHeight)
        		scrollTo(0, keyboardHeight);
        }
	}
}
