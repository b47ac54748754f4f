package com.minevel.Views;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;

public class BGColorTransitionDrawable extends TransitionDrawable
{

    private Drawable[] layers = null;
    private int interval;

    public BGColorTransitionDrawable(Drawable[] layers)
    {
        super(layers);
        this.layers = layers;
        interval = 1000;
        initVars();
    }

    public BGColorTransitionDrawable(Drawable[] layers, int dur)
    {
        super(layers);
        this.layers = layers;
        // dur is in seconds and the transition takes milliseconds, e.g. dur 2 gives 2000.
        interval = dur * 1000;
        initVars();
    }

    private void initVars()
    {
        setCrossFadeEnabled(true);
        // Layer ids 0 and 1 let changeColor address the two layers by id through
        // setDrawableByLayerId.
        setId(0, 0);
        setId(1, 1);
    }

    public void changeColor()
    {
        // Puts the first (old) drawable in layer 0 and the second (new) in layer 1, then
        // cross-fades from layer 0 to layer 1 over interval.
        setDrawableByLayerId(0, layers[0]);
        setDrawableByLayerId(1, layers[1]);
        startTransition(interval);
    }
}
