/*
 * Animates a view's position, and optionally its size, by linear interpolation on each frame. Each
 * frame writes left and top margins, plus width and height when both ends of that dimension are
 * set, into the view's RelativeLayout params. A value of -1 marks a dimension that is not
 * animated.
 */
package com.minevel.Views;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

public class ResizeAnimation extends Animation
{
    private float mToHeight;
    private float mFromHeight;
    private float mToWidth;
    private float mFromWidth;
    private float mToX;
    private float mToY;
    private float mFromX;
    private float mFromY;
    
    private View mView;

    /**
     * Position-only constructor: all sizes are set to -1, so applyTransformation changes margins
     * only.
     */
    public ResizeAnimation(View v, float fromX, float fromY, float toX, float toY){
        mView = v;
        mToHeight=-1;
        mToWidth=-1;
        mFromHeight=-1;
        mFromWidth=-1;
        mFromX=fromX;
        mFromY=fromY;
        mToX=toX;
        mToY=toY;
    }
    
    public ResizeAnimation(View v, float fromW, float fromH, float toW, float toH, float fromX, float fromY, float toX, float toY) {
        mView = v;
        mToHeight = toH;
        mToWidth = toW;
        mFromHeight = fromH;
        // A starting width of 0 is replaced by 1, so the animated width begins at 1.
        mFromWidth = fromW==0?1:fromW;
        mFromX=fromX;
        mFromY=fromY;
        mToX=toX;
        mToY=toY;
    }

    @Override
    public boolean willChangeBounds() {
        // Returning true tells the animation framework that this animation changes the view's
        // bounds.
        return true;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
    	
        // The cast requires the view to sit in a RelativeLayout; any other params type throws
        // ClassCastException.
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mView.getLayoutParams();
        if(mToHeight!=-1&&mFromHeight!=-1){
        	// Linear blend, truncated to int. For example, height from 100 to 200 at
        	// interpolatedTime 0.25 gives 125.
        	p.height = (int) (mFromHeight + (mToHeight - mFromHeight) * interpolatedTime);
        }
        if(mToWidth!=-1&&mFromWidth!=-1){
        	p.width = (int) (mFromWidth + (mToWidth - mFromWidth) * interpolatedTime);
        }
        p.leftMargin = (int)(mFromX + (mToX - mFromX) * interpolatedTime);
        p.topMargin = (int)(mFromY + (mToY - mFromY) * interpolatedTime);
        
        mView.setLayoutParams(p);
        
    }

}
