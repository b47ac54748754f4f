/*
 * A ListView that, when nested in a widget, decides on the first vertical move after a touch-down
 * whether the outermost scroll container should take the gesture, and scrolls to its last item
 * whenever its size changes. The parent chain is walked through each controller's widgetParent up
 * to the one with no parent, and that controller's scrollView or hScrollView gets its
 * shouldDispatch flag set.
 */
package com.minevel.Views;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ListView;

import com.minevel.GenericViews.WidgetViewController;

public class ListViewWidget extends ListView {

	private boolean touched;
    private float touchedY;
    private WidgetViewController widgetParent = null;
	
	public ListViewWidget(Context context) {
		super(context);
	}

	public ListViewWidget(Context context, 
			WidgetViewController parentWidget) {
		super(context);
		this.widgetParent = parentWidget;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		
		if(this.widgetParent != null)
		{
			if(ev.getAction() == MotionEvent.ACTION_DOWN)
			{
				touched = true;
				touchedY = ev.getY();
			}
			else if(touched)
			{
				// touched is cleared after the first move with a changed Y, so only that first
				// move decides; later moves pass straight through until the next ACTION_DOWN.
				if(ev.getY() != touchedY)
				{
					float diff = ev.getY() - touchedY;

					// Let the outermost scroll container take over unless the list is already at the edge it moves toward
					if((!(diff > 0)
							|| this.getChildAt(0).getTop() != 0)
							&& (!(diff<0) 
									|| this.getHeight() < this.getChildAt(this.getChildCount()-1).getBottom()))
					{
						if(isEnabled())
						{
							WidgetViewController finalWidget = widgetParent;
							
							// Climbs to the top-level controller, since only its scroll view is
							// flagged.
							while(finalWidget.widgetParent != null)
							{
								finalWidget = finalWidget.widgetParent;
							}
							
							if(finalWidget.scrollView != null)
								finalWidget.scrollView.shouldDispatch = true;
							else if(finalWidget.hScrollView != null)
								finalWidget.hScrollView.shouldDispatch = true;
						}
					}
					
					touched = false;
				}
			}
		}
		
		return super.onInterceptTouchEvent(ev);
	}
	
	protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
		super.onSizeChanged(xNew, yNew, xOld, yOld);
	    // Posted so the selection runs after the new size has been applied; selecting getCount()
	    // leaves the list scrolled to its end.
	    post(new Runnable() 
	    	{	
	    		public void run()
	    		{
	    			setSelection(getCount());
	    		}
	    	});
	}

}
