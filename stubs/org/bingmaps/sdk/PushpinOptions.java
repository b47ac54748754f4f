// Stand-in for the Bing Maps Android SDK class org.bingmaps.sdk.PushpinOptions (not the real SDK): the icon URL
// and size of a pushpin, set by MapViewController through the public fields.
package org.bingmaps.sdk;

public class PushpinOptions {

    public String Icon;
    public int Width;
    public int Height;
}
