/*
 * Shows element points on a map, and can also serve as a picker for one stored "lat,lon" form
 * value. It uses a Google Maps MapView when Google Play services is available and a WebView-based
 * Bing map otherwise. initializeChild builds one of the two views. configureChild then sets up the
 * picker pin, the start-up location behaviour and an initializeCoordArrayTask, which parses each
 * element's coordinates into coordArray in the same order as elements. The location flags (doSloc,
 * doTracking and the one-shot doSlocWithFit/doSlocWithCenter) are read by the location listeners
 * and saved and restored across onPause and onResume. Background geocoding tasks move the camera
 * to a searched address or fill the picker's address text.
 */
package com.minevel.GenericViews;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.CoreGlobalSettings;
import com.minevel.DataManagement.DataRequest;
import com.minevel.DataManagement.HudManager;
import com.minevel.DataManagement.XMLGetter;
import com.minevel.Dolphin.R;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.ImageUtilities;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Views.SearchDialog;
import com.minevel.ViewsCustomFont.TextViewCustomFont;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.makeramen.RoundedImageView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.bingmaps.sdk.BingMapsView;
import org.bingmaps.sdk.Coordinate;
import org.bingmaps.sdk.EntityLayer;
import org.bingmaps.sdk.MapLoadedListener;
import org.bingmaps.sdk.Pushpin;
import org.bingmaps.sdk.PushpinOptions;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Most methods branch on googleMapsAvailable: googleMap, mapView and the dragPin marker are used
 * when it is true, and bingMapsView with its EntityLayers and LocationManager listener when it is
 * false.
 */
public class MapViewController extends GenericViewController {

    /**
     * A non-null gid turns the map into a picker. The dragged pin or the map centre is written
     * back under gid/key as "lat,lon".
     */
    private String gid = null;
    private String key = null;
    /**
     * Stored "lat,lon" read in the picker constructor and again in onResume. When nothing is
     * stored it is "", and the picker then starts at the device's last known position.
     */
    private String default_value = null;
    /**
     * Chooses what locAddressSearchTask shows and stores: 1 is the full address, 2 locality and
     * country, 3 country, and 4 the coordinates to four decimals. It defaults to 1, and any other
     * value shows and stores nothing.
     */
    private int mec;

    /**
     * Set once in initializeChild from the Play services check; false selects the Bing map for
     * every later branch.
     */
    private boolean googleMapsAvailable = false;
    private GoogleMap googleMap;
    private MapView mapView;

    private BingMapsView bingMapsView;

    /**
     * Holds one LatLng per element, in the same order as elements, with (0,0) where "l" is missing
     * or unparsable. The marker click listener and the info window adapter rely on this index
     * match when they call indexOf.
     */
    private ArrayList<LatLng> coordArray;
    /**
     * Scratch field written by initializeCoordArray and initializeCoordArrayTask. After the task
     * runs it holds the configured initial centre, which onPostExecute uses.
     */
    private LatLng geoPoint;
    /**
     * Bing layer that holds the single tracking-dot pushpin. It is created only in the map-loaded
     * callback, so UpdateGPSPin, track and sloc on Bing need the map to have loaded first.
     */
    private EntityLayer gpsLayer;
    private EntityLayer pinLayer;
    /**
     * Camera saved by onPause. A non-null value tells onResume that the Google map was destroyed
     * and must be rebuilt.
     */
    private CameraPosition lastPosition = null;
    /**
     * Most recent fix passed to UpdateGPSPin; null until the first fix or last-known lookup, and
     * center does nothing while it is null.
     */
    private Location gpsCoordinates = null;
    private LocationManager locationManager;
    private LocationListener locationListener;
    private Criteria criteria;
    /**
     * Draggable picker marker on Google. The Bing picker uses a fixed image in the view's centre
     * instead.
     */
    private Marker dragPin;

    /**
     * Width in degrees that zoomFromSpan turns into a zoom level; 0.05 unless the "is" config
     * overrides it.
     */
    private double span = 0.05;
    /**
     * Set from the "fit" config by initializeCoordArrayTask. sloc reads it, so calling sloc before
     * the task has run picks centring rather than fitting.
     */
    private boolean isFitEnabled = false;

    /**
     * One-shot flags: the next location update fits or centres once and then clears its own flag,
     * while doTracking keeps centring on every update.
     */
    private boolean doSlocWithFit = false;
    private boolean doSlocWithCenter = false;
    private boolean doTracking = false;
    private boolean doSloc = false;
    /**
     * Copies of doSloc and doTracking taken in onPause, because stopRequestLocation clears the
     * live flags; onResume ORs them back in.
     */
    private boolean resumeTracking = false;
    private boolean resumeSloc = false;

    /**
     * Bounding box filled by fitElementsOnMap. The extreme start values let the first point set
     * all four bounds.
     */
    private double minLat = Double.MAX_VALUE;
    private double maxLat = -Double.MAX_VALUE;
    private double minLon = Double.MAX_VALUE;
    private double maxLon = -Double.MAX_VALUE;

    /**
     * Google markers currently added, keyed by position. showVisiblePins adds a marker when its
     * element enters the visible region and removes it when the element leaves.
     */
    private HashMap<LatLng, Marker> visibleMarkers;

    // Address label shown under the centre pin
    private TextViewCustomFont locationAddress;

    //region Inherited Methods

	public MapViewController(Context context) {
		super(context);
	}

	public MapViewController(MainActivity parentActivity) {
		super(parentActivity);
	}

	/**
	 * visibleMarkers is created only here and in the picker constructor; the two constructors
	 * above leave it null.
	 */
	public MapViewController(MainActivity parentActivity, Intent intent) {
		super(parentActivity, intent);
        visibleMarkers = new HashMap<>();
	}

    /**
     * Picker constructor: "key" and "mec" come from the item (mec defaults to 1), and the current
     * stored value for gid/key is loaded, with "" when none exists.
     */
    public MapViewController(MainActivity parentActivity, String gid, HashMap<String, Object> item) {
        super(parentActivity);

        this.gid = gid;
        this.key = getVarValueString(item, item, "key", null);
        this.mec = getVarValueInteger(item, item, "mec", 1);
        this.default_value = UtilitiesClass.getDataFromGID(gid, this.key, "");
        visibleMarkers = new HashMap<>();
    }
	
	@Override
	public View initializeChild() {
        /* Version Check for Google Maps and Click Action for cancel message */
        int statusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(parentActivity);
        // Only a SUCCESS status allows the Google map. Any other status leaves googleMapsAvailable
        // false, so the Bing branch below is built.
        if(statusCode == ConnectionResult.SUCCESS) {
            googleMapsAvailable = true;
        } else if(statusCode != ConnectionResult.SUCCESS) {

            // The Play services error dialog appears only while the "googleMapsCheck" preference
            // is still "true". Pressing Cancel stores "false", so later maps go straight to Bing
            // without the dialog.
            if(ACoreServices.getFromSharedPreferences("googleMapsCheck", "true").equals("true")) {
                AlertDialog errorDialog = (AlertDialog) GooglePlayServicesUtil.getErrorDialog(statusCode, parentActivity, 0);
                // Not cancelable by back or outside touch, so only its buttons close the dialog.
                errorDialog.setCanceledOnTouchOutside(false);
                errorDialog.setCancelable(false);
                errorDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ACoreServices.addToSharedPreferences("googleMapsCheck", "false");
                    }
                });
                errorDialog.show();

                // Apply the app font to the dialog text
                ((TextView) errorDialog.findViewById(android.R.id.message)).setTypeface(ACoreServices.fontNamed("default"));
                ((TextView) errorDialog.findViewById(android.R.id.button2)).setTypeface(ACoreServices.fontNamed("default"));
            }

        }

        if(googleMapsAvailable) {
            GoogleMapOptions options = new GoogleMapOptions();
            options.compassEnabled(true)
                    .rotateGesturesEnabled(true)
                    .tiltGesturesEnabled(true);

            // The MapView lifecycle is driven by hand: the view is created with no saved state and
            // resumed at once here, then paused and destroyed in onPause.
            mapView = new MapView(parentActivity, options);
            mapView.onCreate(null);
            mapView.onResume();

            try {
                // Prepares the map factories such as BitmapDescriptorFactory and
                // CameraUpdateFactory before markers and camera updates are built. A failure is
                // only logged.
                MapsInitializer.initialize(parentActivity);
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            }

            googleMap = mapView.getMap();
            googleMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());

            // "ze" set to "no" removes both the zoom buttons and pinch zoom. Panning stays on only
            // when "se" is "yes" (the default).
            if (getVarValueString(configs, configs, "ze", "yes").equals("no")) {
                googleMap.getUiSettings().setZoomControlsEnabled(false);
                googleMap.getUiSettings().setZoomGesturesEnabled(false);
            }
            googleMap.getUiSettings().setScrollGesturesEnabled(getVarValueString(configs, configs, "se", "yes").equals("yes"));

            // Tapping an info window runs the action of the element whose coordinate equals the
            // marker's position. indexOf returns the first match, so two elements at one point
            // resolve to the lower index. Markers not in visibleMarkers, such as the picker pin,
            // trigger nothing.
            if(elements != null && elements.size() > 0) {
                googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        if (visibleMarkers.containsValue(marker)) {
                            ActionManager.getInstance().performAction(ActionManager.actionFromDictionary(elements.get(coordArray.indexOf(marker.getPosition()))), MapViewController.this);
                        }
                    }
                });
            }

            // Config "mt" defaults to 2: 0 gives normal, 1 satellite and 2 hybrid; any other value
            // keeps the map's default type.
            switch (getVarValueInteger(configs, configs, "mt", 2)) {
                case 0:
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    break;
                case 1:
                    googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    break;
                case 2:
                    googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    break;
                default:
                    break;
            }

            // Markers are created lazily: every camera change re-runs showVisiblePins for the new
            // visible region.
            googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

                @Override
                public void onCameraChange(CameraPosition position) {
                    showVisiblePins();
                }
            });

            return mapView;
        } else {
            bingMapsView = new BingMapsView(parentActivity);
            bingMapsView.setWebViewClient(new WebViewClient() {
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url.startsWith("minevel-act")) {
                        Uri myUri = Uri.parse(url);
                        selectedItem = Integer.parseInt(myUri.getHost());
                        ActionManager.getInstance().performAction(ActionManager.actionFromDictionary(elements.get(Integer.parseInt(myUri.getHost()))), MapViewController.this, genericAction);
                    } else {
                        view.loadUrl(url);
                    }
                    return true;
                }

                public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
                    Toast.makeText(parentActivity, "Oh no! " + description, Toast.LENGTH_SHORT).show();
                }
            });

            // Get the place holder html for the Bing maps
            try {
                // The map.html asset is read into a buffer sized by available() and handed to the
                // Bing view before loadMap. Any exception shows a toast, and the view is still
                // returned.
                InputStream input = parentActivity.getAssets().open("map.html");
                int size = input.available();
                byte[] buffer = new byte[size];
                input.read(buffer);
                input.close();
                String asset = new String(buffer);
                bingMapsView.setMapViewContents(asset);
                bingMapsView.loadMap(GlobalSettings.mbak, null, 15);
            } catch (Exception e) {
                Toast.makeText(parentActivity, "Cannot load asset map.html!", Toast.LENGTH_SHORT).show();
            }

            return bingMapsView;
        }
	}

    //endregion


    //region Configure Child

    @Override
    public void configureChild() {
        // Replaces the parent's layout params for childView with wrap-content ones.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        childView.setLayoutParams(params);

        if(gid != null) {
            if(googleMapsAvailable) {
                // The picker marker starts at (0,0). It is moved below to the stored value or to
                // the last known position, and its info window shows the drag hint.
                dragPin = googleMap.addMarker(
                        new MarkerOptions().position(new LatLng(0, 0))
                                .title("Hold and drag to position")
                                .draggable(true)
                                .icon(BitmapDescriptorFactory.defaultMarker()));
                dragPin.showInfoWindow();
                // The stored value must split into exactly two comma parts. For example,
                // "48.85,2.35" puts the pin and camera there at zoomFromSpan(0.05); any other
                // shape falls back to the device's last known position.
                if (!default_value.equals("")) {
                    String[] coords_split = default_value.split("\\,", -1);
                    if (coords_split.length == 2) {
                        dragPin.setPosition(new LatLng(Double.parseDouble(coords_split[0]), Double.parseDouble(coords_split[1])));
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(coords_split[0]), Double.parseDouble(coords_split[1])), zoomFromSpan(span)));
                    } else {
                        centerMapOnLastKnownPosition(false);
                    }
                } else {
                    centerMapOnLastKnownPosition(false);
                }

                googleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                    @Override
                    public void onMarkerDragStart(Marker marker) {
                        // The info window is hidden while dragging and comes back when the
                        // geocoded snippet is shown.
                        marker.hideInfoWindow();
                    }

                    @Override
                    public void onMarkerDrag(Marker marker) {
                    }

                    @Override
                    public void onMarkerDragEnd(Marker marker) {
                        // Only the picker pin is saved. Its final position is stored as "lat,lon",
                        // and reverse geocoding then fills the marker snippet and the
                        // "_geoencoded" value.
                        if (marker.equals(dragPin)) {
                            LatLng position = marker.getPosition();
                            UtilitiesClass.putDataToGID(gid, key, position.latitude + "," + position.longitude);
                            new locAddressSearchTask().execute(position);
                        }
                    }
                });

            } else {
                /* Changes to center Pin on MapView */
                RelativeLayout dragPinArea = new RelativeLayout(parentActivity);
                // On Bing the picker is an overlay the size of the map with a fixed pin in its
                // centre. The map moves under the pin, and the centre is stored when the touch is
                // released.
                dragPinArea.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

                RoundedImageView dragPin = new RoundedImageView(parentActivity);
                dragPin.setId(R.id.image);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(getIntegerRatio(20), getIntegerRatio(20));
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                dragPin.setLayoutParams(lp);
                dragPin.setImageBitmap(ImageUtilities.getBitmapFromAssets(new ImageManager.ImageRequest("pinRed.png")));
                dragPinArea.addView(dragPin);

                // Address text under the pin, drawn on a translucent black rounded box. It stays
                // hidden until locAddressSearchTask fills it.
                locationAddress = new TextViewCustomFont(parentActivity);
                locationAddress.setPadding(5, 5, 5, 5);
                ShapeDrawable sd = new ShapeDrawable(new RectShape());
                sd.getPaint().setColor(0x99000000);
                sd.getPaint().setPathEffect(new CornerPathEffect(getIntegerRatio(5)));
                locationAddress.setBackgroundDrawable(sd);
                locationAddress.setTextColor(Color.WHITE);

                RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp1.addRule(RelativeLayout.BELOW, R.id.image);
                lp1.addRule(RelativeLayout.CENTER_HORIZONTAL);
                locationAddress.setLayoutParams(lp1);
                locationAddress.setGravity(Gravity.CENTER);
                locationAddress.setVisibility(View.GONE);
                dragPinArea.addView(locationAddress);

                bingMapsView.addView(dragPinArea);

                /* Set Default Template Values */
                if (!default_value.equals("")) {
                    // Same rule as the Google branch, but the centre is applied through a post
                    // delayed by 2000 ms on the Bing view.
                    String[] coords_split = default_value.split(",");
                    if (coords_split.length == 2) {
                        final Coordinate coords = new Coordinate(Double.parseDouble(coords_split[0]), Double.parseDouble(coords_split[1]));
                        bingMapsView.postDelayed(new Runnable() {
                            public void run() {
                                bingMapsView.setCenterAndZoom(coords, zoomFromSpan(span));
                            }
                        }, 2000);
                    } else {
                        centerMapOnLastKnownPosition(false);
                    }
                } else {
                    centerMapOnLastKnownPosition(false);
                }
            }
        }

        if (googleMapsAvailable) {
            // Registers the Google my-location listener before tracking or sloc can enable the
            // location layer below.
            setupTrackLocation();
            // initializeCoordArrayTask parses the elements and places the camera. With no elements
            // the toast appears only when this is not a picker.
            if(elements != null && elements.size() > 0) {
                new initializeCoordArrayTask().execute();
            } else if (gid == null) {
                Toast.makeText(parentActivity, "Nothing to display!", Toast.LENGTH_SHORT).show();
            }

            // "tu" set to "yes" starts continuous tracking; otherwise "ul" set to "yes" asks for
            // one location. Both first centre on a known fix if one exists. track and sloc are
            // toggles, so they switch on here because their flags start false.
            if (getVarValueString(configs, configs, "tu", "no").equals("yes")) {
                if (gpsCoordinates != null) {
                    UpdateGPSPin(gpsCoordinates);
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(gpsCoordinates.getLatitude(), gpsCoordinates.getLongitude()), zoomFromSpan(span)));
                } else {
                    centerMapOnLastKnownPosition(true);
                }
                track(null);
            } else if (getVarValueString(configs, configs, "ul", "no").equals("yes")) {
                if (gpsCoordinates != null) {
                    UpdateGPSPin(gpsCoordinates);
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(gpsCoordinates.getLatitude(), gpsCoordinates.getLongitude()), zoomFromSpan(span)));
                } else {
                    centerMapOnLastKnownPosition(true);
                }
                sloc(null);
            }
        } else {
            // Bing has no built-in location layer, so updates come from the platform
            // LocationManager through this listener.
            locationManager = (LocationManager)parentActivity.getSystemService(Context.LOCATION_SERVICE);

            // Current Location: Location Listener to relay update to UpdateGPSPin
            locationListener = new LocationListener() {
                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {

                }

                @Override
                public void onProviderEnabled(String provider) {

                }

                @Override
                public void onProviderDisabled(String provider) {

                }

                // Each fix redraws the dot first. It then fits all elements once when
                // doSlocWithFit is set, or centres at the current zoom, once for sloc and on every
                // fix while tracking.
                @Override
                public void onLocationChanged(Location location) {
                    final Location loc = location;
                    UpdateGPSPin(loc);

                    if (doSlocWithFit) {
                        // fit in all element points on screen
                        fitElementsOnMap(loc);
                        doSlocWithFit = false;
                    } else if (doSlocWithCenter || doTracking) {
                        // center on current location
                        bingMapsView.setCenterAndZoom(new Coordinate(loc.getLatitude(), loc.getLongitude()), bingMapsView.getZoomLevel());
                        doSlocWithCenter = false;
                    }
                }
            };

            // Get the GPS location accuracy set by user in the config files.
            criteria = new Criteria();
            // Config "acr", defaulting to "0", is mapped by UtilitiesClass.getAccuracy to the
            // Criteria accuracy used for choosing the best provider.
            criteria.setAccuracy(UtilitiesClass.getAccuracy(configs.get("acr") != null ? getString(configs, "acr") : "0"));

            try {
                // The vertical and horizontal accuracy setters are looked up by reflection. If the
                // lookup or the call throws, the exception is dropped and only setAccuracy
                // applies.
                Criteria.class.getMethod("setVerticalAccuracy", new Class[] { Integer.TYPE }).invoke(criteria, UtilitiesClass.getVertHorizAccuracy(configs.get("acr") != null ? getString(configs, "acr") : "0"));
                Criteria.class.getMethod("setHorizontalAccuracy", new Class[] { Integer.TYPE }).invoke(criteria, UtilitiesClass.getVertHorizAccuracy(configs.get("acr") != null ? getString(configs, "acr") : "0"));
            } catch (Exception localException) {
            }

            // Everything that needs the loaded Bing map waits for this callback: the gps layer,
            // map style, touch handling, start-up location and the element pins.
            bingMapsView.setMapLoadedListener(new MapLoadedListener() {
                @Override
                public void onAvailableChecked() {
                    // Create Pushpin for Location
                    gpsLayer = new EntityLayer("gps");
                    gpsLayer.setBingMapsView(bingMapsView);
                    bingMapsView.getLayerManager().addLayer(gpsLayer);

                    // Set Map Style to Aerial
                    if (getVarValueInteger(configs, configs, "mt", 2) == 2 || getVarValueInteger(configs, configs, "mt", 2) == 1) {
                        // "mt" values 1 and 2 both give the aerial style and any other value gives
                        // road. The change is posted onto the Bing view's queue.
                        bingMapsView.post(new Runnable() {
                            public void run() {
                                bingMapsView.setMapStyle("Microsoft.Maps.MapTypeId.aerial");
                            }
                        });
                    }
                    // Road Map
                    else {
                        bingMapsView.post(new Runnable() {
                            public void run() {
                                bingMapsView.setMapStyle("Microsoft.Maps.MapTypeId.road");
                            }
                        });
                    }

                    // Store the map centre on release when editing a form value; block multi-touch when zoom is disabled
                    bingMapsView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // In picker mode each finger-up stores the current map centre as
                            // "lat,lon" and starts a reverse geocode for the address label.
                            if (gid != null && event.getAction() == MotionEvent.ACTION_UP) {
                                Coordinate coords = bingMapsView.getCenter();
                                UtilitiesClass.putDataToGID(gid, key, coords.Latitude + "," + coords.Longitude);
                                new locAddressSearchTask().execute(new LatLng(coords.Latitude, coords.Longitude));
                            }
                            // Returning true consumes the event, so multi-touch gestures are
                            // blocked when "ze" is "no". Otherwise the map handles every touch.
                            return getVarValueString(configs, configs, "ze", "yes").equals("no") && event.getPointerCount() > 1;
                        }
                    });

                    // Only the "yes" case changes the view here; other values leave its enabled
                    // and clickable state as it was.
                    if(getVarValueString(configs, configs, "se", "yes").equals("yes")) {
                        bingMapsView.setEnabled(true);
                        bingMapsView.setClickable(true);
                    }

                    // set map focus on current location
                    if (getVarValueString(configs, configs, "tu", "no").equals("yes")) {
                        // Same start-up rule as the Google branch, with the camera change and the
                        // toggle posted onto the Bing view.
                        if (gpsCoordinates != null) {
                            UpdateGPSPin(gpsCoordinates);
                            bingMapsView.post(new Runnable() {
                                public void run() {
                                    bingMapsView.setCenterAndZoom(new Coordinate(gpsCoordinates.getLatitude(), gpsCoordinates.getLongitude()), zoomFromSpan(span));
                                }
                            });
                        } else {
                            centerMapOnLastKnownPosition(true);
                        }

                        // Posted so track runs after this callback finishes, on the view's queue.
                        bingMapsView.post(new Runnable() {
                            public void run() {
                                track(null);
                            }
                        });
                    } else if (getVarValueString(configs, configs, "ul", "no").equals("yes")) {
                        if (gpsCoordinates != null) {
                            UpdateGPSPin(gpsCoordinates);

                            // With "ul", the known fix is applied after a 2000 ms delay, and sloc
                            // is posted to run right after this callback.
                            bingMapsView.postDelayed(new Runnable() {
                                public void run() {
                                    bingMapsView.setCenterAndZoom(new Coordinate(gpsCoordinates.getLatitude(), gpsCoordinates.getLongitude()), zoomFromSpan(span));
                                }
                            }, 2000);
                        } else {
                            centerMapOnLastKnownPosition(true);
                        }

                        bingMapsView.post(new Runnable() {
                            public void run() {
                                sloc(null);
                            }
                        });
                    }

                    // Display elements added to the screen.
                    if (elements != null && elements.size() > 0) {
                        // The element pins go into a new "pins" layer, built in the task's
                        // onPreExecute.
                        new initializeCoordArrayTask().execute();
                    } else if (gid == null) {
                        Toast.makeText(parentActivity, "Nothing to display!", Toast.LENGTH_SHORT).show();
                        setupTrackLocation();
                    }
                }
            });
        }
    }

    /**
     * Google counterpart of the Bing LocationListener, with the same fit-once, centre-once or
     * follow rule, keeping the current zoom. Any exception is swallowed, including the one thrown
     * when googleMap is null because the Bing view is in use, so calling this on Bing has no
     * effect.
     */
    public void setupTrackLocation() {
        try {
            googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {

                @Override
                public void onMyLocationChange(Location loc) {
                    UpdateGPSPin(loc);

                    if (doSlocWithFit) {
                        // fit in all element points on screen
                        fitElementsOnMap(loc);
                        doSlocWithFit = false;
                    } else if (doSlocWithCenter || doTracking) {
                        // center on current location
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(loc.getLatitude(), loc.getLongitude()), googleMap.getCameraPosition().zoom));
                        doSlocWithCenter = false;
                    }
                }
            });
        } catch (Exception localException) {
        }
    }

    //endregion


    //region Location Services

    public void initializeCoordArray() {
        // Runs on the UI thread, called from initializeCoordArrayTask.onPreExecute. It rebuilds
        // coordArray from scratch; on Bing it also creates a new "pins" layer and adds one pushpin
        // per element.
        if (elements != null && elements.size() != 0) {
            coordArray = new ArrayList<>();

            if (!googleMapsAvailable) {
                pinLayer = new EntityLayer("pins");

                pinLayer.setBingMapsView(bingMapsView);
                bingMapsView.getLayerManager().addLayer(pinLayer);
            }

            for (int i = 0; i < elements.size(); i++) {
                if (elements.get(i).get("l") != null) {
                    String coordsInString = getString(elements.get(i), "l");
                    String[] coords;

                    // Split to array containing the Lat/Long
                    if (coordsInString.contains(",")) {
                        // A comma separator takes priority, then a space. Both "48.85, 2.35" and
                        // "48.85 2.35" give (48.85, 2.35) after trimming; anything that does not
                        // yield two numbers becomes (0,0).
                        coords = coordsInString.split("\\,", -1);
                    } else {
                        coords = coordsInString.split(" ", -1);

                    }

                    if (coords.length == 2) {
                        try {
                            geoPoint = new LatLng(Double.parseDouble(coords[0].trim()), Double.parseDouble(coords[1].trim()));
                        } catch (Exception localException) {
                            geoPoint = new LatLng(0, 0);
                        }
                    } else {
                        geoPoint = new LatLng(0, 0);
                    }
                } else {
                    geoPoint = new LatLng(0, 0);
                }

                // Every element gets exactly one entry, even an unparsable one, which keeps
                // coordArray aligned with elements.
                coordArray.add(geoPoint);

                if (!googleMapsAvailable) {
                    // Pin image name, with "pinRed.png" as the default.
                    String pinUrl = getVarValueString(elements.get(i), configs, "pin", "pinRed.png");

                    // Pin icon from a URL or from the assets
                    PushpinOptions opt = new PushpinOptions();
                    if (pinUrl.startsWith("http://") || pinUrl.startsWith("https://")) {
                        opt.Icon = pinUrl;
                    } else {
                        opt.Icon = "file:///android_asset/" + pinUrl;
                    }
                    // Pin size comes from "pisw"/"pish", defaulting to 20, through the ratio
                    // variant of the getter.
                    opt.Width = getVarValueIntegerRatio(elements.get(i), configs, "pisw", 20);
                    opt.Height = getVarValueIntegerRatio(elements.get(i), configs, "pish", 20);

                    // Create and set the object in "Entities" data as JSONObject
                    JSONStringer sendString = null;
                    try {
                        // Data handed to the map page with each pushpin. The text fields n, d and
                        // i are read from the element alone; sizes and action are read with
                        // configs as the second source.
                        sendString = new JSONStringer()
                                .object()
                                .key("name")
                                .value(getVarValueString(elements.get(i), elements.get(i), "n", ""))
                                .key("description")
                                .value(getVarValueString(elements.get(i), elements.get(i), "d", ""))
                                .key("image")
                                .value(getVarValueString(elements.get(i), elements.get(i), "i", ""))
                                .key("ish")
                                .value(getVarValueInteger(elements.get(i), configs, "ish", 50))
                                .key("isw")
                                .value(getVarValueInteger(elements.get(i), configs, "isw", 50))
                                .key("pish")
                                .value(getVarValueIntegerRatio(elements.get(i), configs, "pish", 20))
                                .key("pisw")
                                .value(getVarValueIntegerRatio(elements.get(i), configs, "pisw", 20))
                                .key("action")
                                .value(getVarValueString(elements.get(i), configs, "a", ""))
                                .endObject();
                        pinLayer.add(new Pushpin(new Coordinate(geoPoint.latitude, geoPoint.longitude), opt, sendString.toString()));
                        // Posted, so the layer is redrawn after the current UI work.
                        bingMapsView.post(new Runnable() {
                            public void run() {
                                // The layer is redrawn once per added pin, each time on the view's
                                // queue.
                                pinLayer.updateLayer();
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Cleared after each Bing pin; on the Google path geoPoint keeps the last
                    // parsed point.
                    geoPoint = null;
                }
            }
        }
    }

    /**
     * Centres the camera on the bounding box of all elements, plus loc when given, with 10%
     * padding. For points (10,20) and (12,25) the centre is (11, 22.5) and the span is max(2*1.1,
     * 5*1.1) = 5.5 degrees, which goes to zoomFromSpan.
     */
    public void fitElementsOnMap(Location loc) {
        // Add the current location to the map if location is not null
        if (loc != null) {
            // The user's point is added only for the bounds pass and removed right after, so
            // coordArray stays aligned with elements.
            coordArray.add(new LatLng(loc.getLatitude(), loc.getLongitude()));
        }

        // Reset on each call so an earlier fit's box does not widen this one.
        minLat = Double.MAX_VALUE;
        maxLat = -Double.MAX_VALUE;
        minLon = Double.MAX_VALUE;
        maxLon = -Double.MAX_VALUE;

        // Catch minimum and maxium longitude and latitude
        for (int i = 0; i < coordArray.size(); i++) {
            LatLng item = coordArray.get(i);
            double lat = item.latitude;
            double lon = item.longitude;

            maxLat = Math.max(lat, maxLat);
            minLat = Math.min(lat, minLat);
            maxLon = Math.max(lon, maxLon);
            minLon = Math.min(lon, minLon);
        }

        if (loc != null) {
            coordArray.remove(coordArray.size() - 1);
        }

        if (googleMapsAvailable) {
            // Posted to the view, so the camera moves once the map view is up.
            mapView.post(new Runnable() {
                public void run() {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng((maxLat + minLat) / 2.0, (maxLon + minLon) / 2.0), zoomFromSpan(Math.max(Math.abs(maxLat - minLat) * 1.1, Math.abs(maxLon - minLon) * 1.1))));
                }
            });
        } else {
            bingMapsView.post(new Runnable() {
                public void run() {
                    bingMapsView.setCenterAndZoom(new Coordinate((maxLat + minLat) / 2.0, (maxLon + minLon) / 2.0), zoomFromSpan(Math.max(Math.abs(maxLat - minLat) * 1.1, Math.abs(maxLon - minLon) * 1.1)));
                }
            });
        }
    }

    // Needed to convert spans to zoom level
    public int zoomFromSpan(double spanDegrees) {
        // Metres per pixel for zoom levels 1 to 19
        ArrayList<Double> zoomLevels = new ArrayList<Double>();
        // Entry k holds 156543.04 / 2^(k+1), so index 0 is zoom 1 and index 18 is zoom 19; that is
        // why the result is lowerPos + 1.
        double current = 156543.04;

        for (int i = 1; i < 20; i++) {
            double newLevel = current / Math.pow(2, i);
            zoomLevels.add(newLevel);
        }

        double spans = spanDegrees;
        // Degrees become kilometres, then metres, then metres per unit of
        // GlobalSettings.mainWidth. For example, span 0.05 gives 5556 m, and with a width of 1080
        // that is about 5.14.
        double maxScreenWidthKm = 111.12 * spans; // 111.12 roughly around the equator
        // Convert to meters for lookup
        maxScreenWidthKm = maxScreenWidthKm * 1000;
        double zoomScale = maxScreenWidthKm / GlobalSettings.mainWidth;

        // Search for the correct position in the list
        boolean found = true;
        int lowerPos = 0;
        // Bisects the descending table until the two bounds are adjacent, keeping lowerPos on a
        // level at least zoomScale and higherPos on one below it (or past the end). For 5.14 the
        // guesses are 9, 14, 11, 12 and 13, leaving bounds 13 and 14, so zoom 14 is returned.
        int higherPos = 19;
        while (found) {
            int guessPos = (lowerPos + higherPos) / 2;
            double guess = zoomLevels.get(guessPos);

            // More metres per pixel than the guess needs a wider view, so the upper bound moves
            // down toward smaller zoom numbers.
            if (zoomScale > guess) {
                // Guess for a lower position
                higherPos = (lowerPos + higherPos) / 2;
            } else {
                // Guess for a higher position
                lowerPos = (lowerPos + higherPos) / 2;
            }

            // Check if still have not found the result
            if (lowerPos == higherPos + 1 || lowerPos + 1 == higherPos) {
                // The 2 bounds are adjacent
                found = false;
            }
        }
        // Return the calculated zoom level
        return lowerPos + 1;
    }

    /**
     * Toggles continuous following. On Google it turns on the map's my-location layer, whose
     * changes reach setupTrackLocation's listener. On Bing it requests updates from the best
     * enabled provider every 5000 ms with no minimum distance.
     */
    public void track(ArrayList<String> params) {
        if (!doTracking) {
            // Start Tracking
            doTracking = true;

            if (googleMapsAvailable) {
                googleMap.setMyLocationEnabled(true);
            } else {
                String provider = locationManager.getBestProvider(criteria, true);
                if (provider == null) {
                    Toast.makeText(parentActivity, "Please enable location services!", Toast.LENGTH_SHORT).show();
                    gpsLayer.clear();
                    // Reset so the next call tries to start tracking again instead of stopping it.
                    doTracking = false;
                    return;
                }
                locationManager.requestLocationUpdates(locationManager.getBestProvider(criteria, true), 5000L, 0.0F, locationListener);
            }
        } else {
            // Stop Tracking
            doTracking = false;

            if (googleMapsAvailable) {
                googleMap.setMyLocationEnabled(false);
            } else {
                // Bing uses one shared listener, so removing it also ends updates that a pending
                // sloc was waiting for.
                locationManager.removeUpdates(locationListener);
                gpsLayer.clear();
            }
        }
        toggleSwap("track");
    }

    /**
     * Toggles a single locate. When turned on, the next fix fits all elements plus the user if
     * "fit" was set, or else centres on the user once.
     */
    public void sloc(ArrayList<String> params) {
        if (!doSloc) {
            // Set slocated
            doSloc = true;
            if (isFitEnabled) {
                doSlocWithFit = true;
            } else {
                doSlocWithCenter = true;
            }

            if (googleMapsAvailable) {
                googleMap.setMyLocationEnabled(true);
            } else {
                String provider = locationManager.getBestProvider(criteria, true);
                // Without an enabled provider all three sloc flags are cleared, so nothing waits
                // for a fix.
                if (provider == null) {
                    Toast.makeText(parentActivity, "Please enable location services!", Toast.LENGTH_SHORT).show();
                    gpsLayer.clear();
                    doSloc = false;
                    doSlocWithFit = false;
                    doSlocWithCenter = false;
                    return;
                }
                locationManager.requestLocationUpdates(locationManager.getBestProvider(criteria, true), 5000L, 0.0F, locationListener);
            }
        } else {
            // Turning off clears only doSloc; the fit and centre flags keep whatever the last fix
            // left.
            doSloc = false;
            if (googleMapsAvailable) {
                googleMap.setMyLocationEnabled(false);
            } else {
                locationManager.removeUpdates(locationListener);
                gpsLayer.clear();
            }
        }
        toggleSwap("sloc");
    }

    /**
     * Called from onResume after the flags are restored. Unlike track and sloc, it leaves the
     * flags alone when no provider is enabled and only shows the toast.
     */
    public void startRequestLocation() {
        if (doSloc || doTracking) {
            if (googleMapsAvailable) {
                googleMap.setMyLocationEnabled(true);
            } else {
                String provider = locationManager.getBestProvider(criteria, true);
                if (provider == null) {
                    Toast.makeText(parentActivity, "Please enable location services!", Toast.LENGTH_SHORT).show();
                    gpsLayer.clear();
                } else {
                    locationManager.requestLocationUpdates(locationManager.getBestProvider(criteria, true), 5000L, 0.0F, locationListener);
                }
            }
        }
    }

    /**
     * Called from onPause. It stops updates and clears both flags, which onPause has already
     * copied into the resume fields.
     */
    public void stopRequestLocation() {
        if (doSloc || doTracking) {
            if (googleMapsAvailable) {
                googleMap.setMyLocationEnabled(false);
            } else {
                locationManager.removeUpdates(locationListener);
            }
            if (doSloc) {
                doSloc = false;
            }
            if (doTracking) {
                doTracking = false;
            }
        }
    }

    /**
     * Records the fix for center and the start-up code. On Google the map's own my-location layer
     * draws the position, so only Bing needs a pin here.
     */
    private void UpdateGPSPin(final Location loc) {
        gpsCoordinates = loc;

        if (!googleMapsAvailable) {
            bingMapsView.post(new Runnable() {
                public void run() {
                    // Tracking dot pin
                    PushpinOptions opt = new PushpinOptions();
                    // The retina asset variant is chosen when ImageUtilities.hasRetina reports
                    // true.
                    opt.Icon = "file:///android_asset/" + ((ImageUtilities.hasRetina()) ? "TrackingDot.png@2x" : "TrackingDot.png");
                    opt.Width = getIntegerRatio(20);
                    opt.Height = opt.Width;

                    // Update Pin
                    gpsLayer.clear();
                    // The posted runnable reads gpsCoordinates, not loc, so it draws whichever fix
                    // is newest when it runs.
                    gpsLayer.add(new Pushpin(new Coordinate(gpsCoordinates.getLatitude(), gpsCoordinates.getLongitude()), opt));
                    gpsLayer.updateLayer();
                }
            });
        }
    }

    /**
     * Does nothing until a fix is known; otherwise it recentres on the fix and keeps the current
     * zoom.
     */
    public void center(ArrayList<String> params) {
        if (gpsCoordinates != null) {
            if (googleMapsAvailable) {
                mapView.post(new Runnable() {
                    public void run() {
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(gpsCoordinates.getLatitude(), gpsCoordinates.getLongitude()), googleMap.getCameraPosition().zoom));
                    }
                });
            } else {
                bingMapsView.post(new Runnable() {
                    public void run() {
                        bingMapsView.setCenterAndZoom(new Coordinate(gpsCoordinates.getLatitude(), gpsCoordinates.getLongitude()), bingMapsView.getZoomLevel());
                    }
                });
            }
        }
    }

    public void locsearch(ArrayList<String> params) {
        try {
            // Any exception thrown while showing the search dialog is ignored.
            SearchDialog.getInstance(this).show(CoreGlobalSettings.getFragmentManager(), "searchdialog");
        } catch (Exception e) {
        }
    }

    public void locsearch(String query) {
        // Forward geocodes the query in the background and moves the camera to the result.
        locSearchTask searchTask = new locSearchTask();
        searchTask.execute(query);
    }

    public void centerMapOnLastKnownPosition(boolean updatePin) {
        // On Google a manager is fetched only for this lookup and released below. On Bing the
        // existing one is reused, and created here if configureChild has not made it yet.
        if (googleMapsAvailable || locationManager == null) {
            locationManager = (LocationManager) parentActivity.getSystemService(Context.LOCATION_SERVICE);
        }

        List<String> providers = locationManager.getProviders(true);
        Location l = null;

        // Enabled providers are tried from the end of the list back to the start, and the first
        // one with a cached fix wins. If none has a fix, the camera stays where it is.
        for (int i = providers.size() - 1; i >= 0; i--) {
            l = locationManager.getLastKnownLocation(providers.get(i));
            if (l != null) {
                break;
            }
        }

        if (googleMapsAvailable) {
            locationManager = null;
        }

        if (l != null) {
            // updatePin is true for the "tu"/"ul" start-up, which also draws the dot. It is false
            // for the picker default below.
            if (updatePin) {
                UpdateGPSPin(l);

                if (googleMapsAvailable) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(l.getLatitude(), l.getLongitude()), zoomFromSpan(span)));
                } else {
                    final Coordinate coords = new Coordinate(l.getLatitude(), l.getLongitude());

                    bingMapsView.postDelayed(new Runnable() {
                        public void run() {
                            bingMapsView.setCenterAndZoom(coords, zoomFromSpan(span));
                        }
                    }, 2000);
                }
            } else {
                /* Set Default Template Values */
                if (googleMapsAvailable) {
                    // In picker mode the drag pin moves with the camera, but nothing is stored
                    // until the user drags it.
                    if (dragPin != null) {
                        dragPin.setPosition(new LatLng(l.getLatitude(), l.getLongitude()));
                    }
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(l.getLatitude(), l.getLongitude()), zoomFromSpan(span)));
                } else {
                    final Coordinate coords = new Coordinate(l.getLatitude(), l.getLongitude());

                    bingMapsView.postDelayed(new Runnable() {
                        public void run() {
                            bingMapsView.setCenterAndZoom(coords, zoomFromSpan(span));
                        }
                    }, 2000);
                }
            }
        }
    }

    //endregion


    //region Google Marker Specific

    /**
     * Adds markers for the elements inside the visible region and removes the ones outside it.
     */
    public void showVisiblePins() {
        if (elements != null && elements.size() != 0) {
            if (googleMap != null) {
                // Reads the visible bounds of the current camera; each element is tested against
                // them by the same index in coordArray.
                LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;

                for (int i = 0; i < elements.size(); i++) {
                    try {
                        HashMap<String, Object> element = elements.get(i);
                        LatLng coords = coordArray.get(i);

                        if (bounds.contains(coords)) {
                            // A second element at an already-marked position finds the key present
                            // and gets no marker of its own.
                            if (!visibleMarkers.containsKey(coords)) {
                                Bitmap pin = null;
                                try {
                                    // get() waits for the image task's result before continuing.
                                    // An exception or a null image falls back to the pinRed.png
                                    // asset.
                                    pin = (new ImageUtilities()).new imageNamed().execute(new ImageManager.ImageRequest(getVarValueString(element, configs, "pin", "pinRed.png"),
                                            getVarValueIntegerRatio(element, configs, "pisw", 20),
                                            getVarValueIntegerRatio(element, configs, "pish", 20))).get();
                                } catch (Exception e) {
                                }

                                if (pin == null) {
                                    pin = ImageUtilities.getBitmapFromAssets(new ImageManager.ImageRequest("pinRed.png"));
                                }

                                Bitmap pin1 = ImageUtilities.scaledBitmap(pin, getVarValueIntegerRatio(elements.get(i), configs, "pisw", 20), getVarValueIntegerRatio(elements.get(i), configs, "pish", 20));
                                // Config "picr" gives a corner radius for the pin bitmap; 0, the
                                // default, leaves it square.
                                int radius = getVarValueIntegerRatio(element, configs, "picr", 0);
                                if (radius > 0 && pin1 != null) {
                                    pin1 = ImageUtilities.getRoundedCornerBitmap(pin1, radius);
                                }

                                MarkerOptions markerOptions = new MarkerOptions().position(coords)
                                        .title(getVarValueString(element, element, "n", ""))
                                        .snippet(getVarValueString(element, element, "d", ""))
                                        .icon(BitmapDescriptorFactory.fromBitmap(pin1));
                                Marker marker = googleMap.addMarker(markerOptions);
                                // The coordinate is replaced by the marker's own position so that
                                // later indexOf(marker.getPosition()) calls in the click listener
                                // and the info window adapter find this element.
                                coordArray.remove(i);
                                coordArray.add(i, marker.getPosition());
                                visibleMarkers.put(marker.getPosition(), marker);
                            }
                        } else {
                            // Markers leaving the visible region are removed from the map and the
                            // map entry, so they are rebuilt when they come back into view.
                            if (visibleMarkers.containsKey(coords)) {
                                visibleMarkers.get(coords).remove();
                                visibleMarkers.remove(coords);
                            }
                        }
                    } catch (Exception e) {
                        // A failing element is skipped and the loop moves on to the next one.
                        continue;
                    }
                }
            }
        }
    }

    /**
     * The MapView is destroyed here and its camera kept in lastPosition. onResume rebuilds the map
     * only when lastPosition is set.
     */
    @Override
    public void onPause(boolean removedFromHierarchy) {
        super.onPause(removedFromHierarchy);

        // The flags are copied before stopRequestLocation clears them.
        resumeSloc = doSloc;
        resumeTracking = doTracking;
        stopRequestLocation();

        try {
            if (googleMapsAvailable) {
                // The MapView is paused and destroyed here, and onResume builds a new one through
                // initializeChild.
                mapView.onLowMemory();
                mapView.onPause();
                mapView.onDestroy();

                // The camera is read before googleMap is dropped. While googleMap is null,
                // showVisiblePins does nothing. Any exception in this block is swallowed.
                lastPosition = googleMap.getCameraPosition();
                googleMap.setInfoWindowAdapter(null);
                googleMap.clear();
                googleMap = null;
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (googleMapsAvailable) {
            // Only the Google map is rebuilt; on Bing lastPosition is never set, so only the
            // location requests are restarted.
            if (lastPosition != null) {
                // Recreate the map view destroyed in onPause and restore the camera
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) childView.getLayoutParams();

                // The rebuilt view goes back at the same index with the old layout params and id.
                int indexOfChild = indexOfChild(childView);
                removeViewAt(indexOfChild);
                mapView = null;
                childView = null;

                childView = initializeChild();
                childView.setLayoutParams(params);
                childView.setId(R.id.childView);
                addView(childView, indexOfChild);

                // googleMap now refers to the new map that initializeChild created.
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(lastPosition));
                // The markers went with the old map, so all are drawn again on the new one.
                visibleMarkers.clear();
                showVisiblePins();
                setupTrackLocation();
                if (gid != null) {
                    // The form pin and its drag listener went too: set up again at the stored point.
                    default_value = UtilitiesClass.getDataFromGID(gid, key, "");
                    configureChild();
                }

                // Cleared so a later onResume without a pause in between does not rebuild again.
                lastPosition = null;
            }
        }
        // The live flags are ORed with the copies from onPause, then startRequestLocation
        // re-registers if either flag is on.
        doSloc = doSloc || resumeSloc;
        doTracking = doTracking || resumeTracking;
        startRequestLocation();
    }

    //endregion


    //region Tasks & Classes

    public class initializeCoordArrayTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Convert elements to coordArray on the UI thread, as on Bing it adds the pins to
            // the map's WebView.
            initializeCoordArray();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // (0,0) is the centre used when no usable "il" config is given.
            geoPoint = new LatLng(0, 0);

            isFitEnabled = getVarValueString(configs, configs, "fit", "no").equals("yes");
            if (!isFitEnabled) {
                // Try to get center location
                span = 0.05;
                // Config "il" takes "lat,lon" or "lat lon". For example, "48.85 2.35" with "is" =
                // "0.2" centres at (48.85, 2.35) at zoomFromSpan(0.2). If "il" fails to parse, the
                // centre stays (0,0) with span 0.05; if only "is" fails, the parsed centre is kept
                // with span 0.05.
                if (configs.get("il") != null) {
                    String il = getString(configs, "il");
                    String[] coords = null;
                    if (il.contains(",")) {
                        coords = il.split("\\,", -1);
                    } else if (il.contains(" ")) {
                        coords = il.split(" ", -1);
                    }

                    if (coords != null && coords.length == 2) {
                        try {
                            geoPoint = new LatLng(Double.parseDouble(coords[0].trim()), Double.parseDouble(coords[1].trim()));
                            if (configs.get("is") != null) {
                                span = Double.parseDouble(getString(configs, "is").trim());
                            }
                        } catch (Exception localException) {
                        }
                    }
                }
            }

            return null;
        }

        protected void onPostExecute(Void result) {
            // With "fit", all elements are framed without the user's position; otherwise the
            // camera moves to geoPoint.
            if (isFitEnabled) {
                // Fitted here on the UI thread: a post to the map view from the task's thread can
                // be lost while the view is being attached.
                fitElementsOnMap(null);
            } else if (googleMapsAvailable) {
                // Moves the camera without animation, then registers the my-location listener
                // again.
                if (googleMap != null && !isFitEnabled) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(geoPoint, zoomFromSpan(span)));
                    setupTrackLocation();
                }
            } else {
                // On Bing the centre is applied after a 2000 ms delay, like the other Bing camera
                // moves.
                bingMapsView.postDelayed(new Runnable() {
                    public void run() {
                        bingMapsView.setCenterAndZoom(new Coordinate(geoPoint.latitude, geoPoint.longitude), zoomFromSpan(span));
                    }
                }, 2000);
            }
        }
    }

    private class locSearchTask extends AsyncTask<String, Void, byte[]> {

        @Override
        protected byte[] doInBackground(String... addr) {
            // The HUD shown here is hidden in onPostExecute, whatever the result.
            HudManager.getInstance().showHud();
            XMLGetter getter = new XMLGetter();
            // The query is URL-encoded into the "address" parameter of GlobalSettings.geocodeUrl.
            DataRequest requestParams = new DataRequest(GlobalSettings.geocodeUrl + "?address=" + Uri.encode(addr[0]) + "&sensor=false", null, null);
            return getter.FileGrab(requestParams, null).response;
        }

        @Override
        protected void onPostExecute(byte[] result) {
            HudManager.getInstance().hideHud();

            // A null response only hides the HUD, with no message.
            if (result != null) {
                try {
                    JSONObject answer;
                    answer = new JSONObject(new String(result));

                    // The first result's geometry bounds set the camera with 10% padding. For
                    // example, a northeast corner of (52.7, 13.8) and a southwest corner of (52.3,
                    // 13.0) give centre (52.5, 13.4) and span max(0.44, 0.88) = 0.88. A result
                    // without bounds throws a JSONException, which is only logged.
                    if (answer.getString("status").equals("OK")) {
                        JSONObject results = answer.getJSONArray("results").getJSONObject(0); // Only getting the first location
                        JSONObject bounds = results.getJSONObject("geometry").getJSONObject("bounds");
                        JSONObject northeast = bounds.getJSONObject("northeast");
                        JSONObject southwest = bounds.getJSONObject("southwest");

                        float maxLat = Float.parseFloat(northeast.getString("lat"));
                        float maxLon = Float.parseFloat(northeast.getString("lng"));
                        float minLat = Float.parseFloat(southwest.getString("lat"));
                        float minLon = Float.parseFloat(southwest.getString("lng"));

                        if (googleMapsAvailable) {
                            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng((maxLat + minLat) / 2, (maxLon + minLon) / 2), zoomFromSpan(Math.max(Math.abs(maxLat - minLat) * 1.1, Math.abs(maxLon - minLon) * 1.1))));
                        } else {
                            bingMapsView.setCenterAndZoom(new Coordinate((maxLat + minLat) / 2, (maxLon + minLon) / 2), zoomFromSpan(Math.max(Math.abs(maxLat - minLat) * 1.1, Math.abs(maxLon - minLon) * 1.1)));
                        }
                    } else {
                        // Any status other than "OK" shows a localized alert instead of moving the
                        // map.
                        ArrayList<String> params = new ArrayList<>(Arrays.asList(localizedString("Could not find results!")));

                        alert_(params);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * getInfoWindow returns a full view, which replaces the default window frame; getInfoContents
     * returning null is then not used.
     */
    private class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        @Override
        public View getInfoWindow(Marker marker) {
            // A new view is inflated on each call and filled from the marker and its element.
            View v = parentActivity.getLayoutInflater().inflate(R.layout.custom_info_window, null);

            // Custom Contents
            // Using: RoundedImageView
            RoundedImageView badge = (RoundedImageView) v.findViewById(R.id.badge);
            // The badge is reset first, so no image or background from earlier content stays on
            // it.
            if (badge.getBackground() != null) {
                badge.getBackground().setCallback(null);
                badge.setBackgroundDrawable(null);
            }
            badge.setImageBitmap(null);
            badge.setVisibility(View.GONE);
            if(coordArray != null) {
                int indexOf = coordArray.indexOf(marker.getPosition());
                // indexOf gives -1 when the marker's position matches no element, as for the
                // picker pin normally, and the badge then stays hidden.
                if(indexOf != -1) {
                    HashMap<String, Object> element = elements.get(indexOf);
                    // Element "i" names the badge image, sized by "ish"/"isw" (default 50 through
                    // the ratio getter); if no bitmap is returned, the badge is hidden.
                    Bitmap img = ImageUtilities.getBitmap(new ImageManager.ImageRequest(getVarValueString(element, element, "i", "")));
                    if (img != null) {
                        badge.setImageBitmap(img);

                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) badge.getLayoutParams();
                        params.height = getVarValueIntegerRatio(element, configs, "ish", 50);
                        params.width = getVarValueIntegerRatio(element, configs, "isw", 50);
                        badge.setLayoutParams(params);
                        badge.setVisibility(View.VISIBLE);
                    } else {
                        badge.setVisibility(View.GONE);
                    }
                }
            }

            String title = marker.getTitle();
            TextViewCustomFont titleUi = (TextViewCustomFont) v.findViewById(R.id.title);
            // A blank or whitespace-only title or snippet hides its text view, so an empty info
            // window shows only the badge.
            if (title != null && title.trim().length() > 0) {
                titleUi.setCustomText(title);
                titleUi.setVisibility(View.VISIBLE);
            } else {
                titleUi.setCustomText("");
                titleUi.setVisibility(View.GONE);
            }

            String snippet = marker.getSnippet();
            TextViewCustomFont snippetUi = (TextViewCustomFont) v.findViewById(R.id.snippet);
            if (snippet != null && snippet.trim().length() > 0) {
                snippetUi.setCustomText(snippet);
                snippetUi.setVisibility(View.VISIBLE);
            } else {
                snippetUi.setCustomText("");
                snippetUi.setVisibility(View.GONE);
            }

            return v;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    }

    private class locAddressSearchTask extends AsyncTask<LatLng, Void, byte[]> {

        @Override
        protected byte[] doInBackground(LatLng... coords) {
            XMLGetter getter = new XMLGetter();
            // Reverse geocode: the point goes into the "latlng" parameter as "lat,lon".
            DataRequest requestParams = new DataRequest(GlobalSettings.geocodeUrl + "?latlng=" + coords[0].latitude + "," + coords[0].longitude + "&sensor=false", null, null);
            return getter.FileGrab(requestParams, null).response;

        }

        @Override
        protected void onPostExecute(byte[] result) {

            if (result != null) {
                try {
                    JSONObject answer;
                    answer = new JSONObject(new String(result));


                    // Only the first result is used. A non-OK status stores "" under the
                    // "_geoencoded" key, and a null response changes nothing.
                    if (answer.getString("status").equals("OK")) {
                        JSONObject results = answer.getJSONArray("results").getJSONObject(0); // Only getting first location
                        String formatted_address = "";

                        switch (mec) {
                            case 1: // Address
                                // The full formatted address is shown on the picker pin or label
                                // and stored under key + "_geoencoded", for example
                                // "loc_geoencoded" for key "loc".
                                formatted_address = results.getString("formatted_address");

                                if (googleMapsAvailable) {
                                    dragPin.setSnippet(formatted_address);
                                    dragPin.showInfoWindow();
                                } else {
                                    locationAddress.setCustomText(formatted_address);
                                    locationAddress.setVisibility(View.VISIBLE);
                                }

                                // Save the Location string
                                UtilitiesClass.putDataToGID(gid, key + "_geoencoded", formatted_address);

                                break;
                            case 2: // City, Country
                                formatted_address = "";
                                // Scans the components in order, checking only the first type of
                                // each. A locality name is appended, and the first country appends
                                // ",Country" and ends the scan, so "Lyon" then "France" gives
                                // "Lyon,France". Without a locality the result starts with a
                                // comma.
                                JSONArray address_components = results.getJSONArray("address_components");

                                for (int i = 0; i < address_components.length(); i++) {
                                    JSONObject obj = address_components.getJSONObject(i);
                                    if (obj.getJSONArray("types").getString(0).equals("locality")) {
                                        formatted_address += obj.getString("long_name");
                                    } else if (obj.getJSONArray("types").getString(0).equals("country")) {
                                        formatted_address += "," + obj.getString("long_name");
                                        break;
                                    }
                                }

                                if (googleMapsAvailable) {
                                    dragPin.setSnippet(formatted_address);
                                    dragPin.showInfoWindow();
                                } else {
                                    locationAddress.setCustomText(formatted_address);
                                    locationAddress.setVisibility(View.VISIBLE);
                                }

                                // Save the Location string
                                UtilitiesClass.putDataToGID(gid, key + "_geoencoded", formatted_address);

                                break;
                            case 3: // Country
                                formatted_address = "";
                                address_components = results.getJSONArray("address_components");

                                for (int i = 0; i < address_components.length(); i++) {
                                    JSONObject obj = address_components.getJSONObject(i);
                                    // Keeps the long name of the first component whose first type
                                    // is "country"; the result is "" when there is none.
                                    if (obj.getJSONArray("types").getString(0).equals("country")) {
                                        formatted_address += obj.getString("long_name");
                                        break;
                                    }
                                }

                                if (googleMapsAvailable) {
                                    dragPin.setSnippet(formatted_address);
                                    dragPin.showInfoWindow();
                                } else {
                                    locationAddress.setCustomText(formatted_address);
                                    locationAddress.setVisibility(View.VISIBLE);
                                }

                                // Save the Location string
                                UtilitiesClass.putDataToGID(gid, key + "_geoencoded", formatted_address);

                                break;
                            case 4: // Lat, Long
                                // Formats the stored coordinates rather than the geocode result,
                                // to four decimals in US locale, so "48.856613,2.352222" becomes
                                // "48.8566,2.3522".
                                String[] coords_split = UtilitiesClass.getDataFromGID(gid, key, "").split("\\,", -1);
                                formatted_address = String.format(Locale.US, "%.4f", Double.parseDouble(coords_split[0])) + "," + String.format(Locale.US, "%.4f", Double.parseDouble(coords_split[1]));

                                if (googleMapsAvailable) {
                                    dragPin.setSnippet(formatted_address);
                                    dragPin.showInfoWindow();
                                } else {
                                    locationAddress.setCustomText(formatted_address);
                                    locationAddress.setVisibility(View.VISIBLE);
                                }

                                // Save the Location string
                                UtilitiesClass.putDataToGID(gid, key + "_geoencoded", formatted_address);
                                break;
                            // Any other mec value shows and stores nothing for an OK response.
                            default:
                                break;
                        }
                    } else {
                        // Save the Location string
                        UtilitiesClass.putDataToGID(gid, key + "_geoencoded", "");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //endregion
}
