package com.minevel.Dolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.minevel.DataManagement.HudManager;
import com.minevel.Main.Main;
import com.minevel.Utilities.UtilitiesClass;

import org.bingmaps.sdk.BingMapsView;
import org.bingmaps.sdk.Pushpin;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** J23: the map screen ("m") from the program's start, on the Google and the Bing renderer stand-ins. */
@RunWith(DolphinTestRunner.class)
public class MapScreenTest {

    private final LocalServer server;

    public MapScreenTest() throws Exception {
        server = new LocalServer();
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** Two good pins around a malformed one ("44.43;26.10" splits into neither form): it stays at (0,0). */
    private static final String PINS =
            "<e><n>Office</n><d>Main office</d><l>44.4268,26.1025</l><pin>TrackingDot.png</pin><pisw>30</pisw><pish>40</pish><i>IMG</i><isw>60</isw><a>alert:</a><pr>Office tapped</pr></e>"
            + "<e><n>Broken</n><l>44.43;26.10</l><a>alert:</a><pr>Broken tapped</pr></e>"
            + "<e><n>Depot</n><d>Warehouse</d><l>44.4400 26.0500</l><a>alert:</a><pr>Depot tapped</pr></e>";

    private static final String TWO_PINS =
            "<e><n>Office</n><l>44.4268,26.1025</l></e><e><n>Depot</n><l>44.4400 26.0500</l></e>";

    @Test
    public void pinsFromDataOpenAtTheGivenCentreAndTheirCalloutsRunTheElementActions() throws Exception {
        server.reply("/badge.png", Files.readAllBytes(Paths.get("src/main/assets/pinRed.png")));
        Launcher launcher = launchMap("<il>44.43,26.08</il><is>0.2</is><mt>0</mt>", PINS.replace("IMG", server.url("/badge.png")));
        GoogleMap map = googleMap(launcher, 2);

        List<Marker> markers = map.getMarkers();
        assertEquals(2, markers.size());
        Marker office = marker(map, "Office");
        Marker depot = marker(map, "Depot");
        assertEquals(44.4268, office.getPosition().latitude, 1e-9);
        assertEquals(26.05, depot.getPosition().longitude, 1e-9);
        assertEquals("Main office", office.getSnippet());
        assertEquals(30, office.getIcon().getBitmap().getWidth());
        assertEquals(40, office.getIcon().getBitmap().getHeight());
        assertEquals(44.43, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(11f, map.getCameraPosition().zoom, 0f);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());

        office.showInfoWindow();
        View window = map.getShownInfoWindow();
        assertTrue(Launcher.texts(window).toString(), Launcher.texts(window).containsAll(Arrays.asList("Office", "Main office")));
        View badge = window.findViewById(R.id.badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals(60, badge.getLayoutParams().width);

        map.clickInfoWindow(depot);
        launcher.settle();
        assertEquals("Depot tapped", Launcher.alert());
    }

    @Test
    public void withoutPlayServicesTheBingMapGetsEveryPinAndItsInfoboxLinksRunTheElementActions() throws Exception {
        Launcher launcher = launchMap("<il>44.43,26.08</il><is>0.2</is>", PINS, ConnectionResult.SERVICE_MISSING);
        BingMapsView bing = Launcher.find(launcher.screen(), BingMapsView.class);
        launcher.await(() -> bing.getLayerManager().getLayerByName("pins") != null
                && bing.getLayerManager().getLayerByName("pins").getShownPushpins().size() == 3 && bing.getZoomLevel() == 11);

        List<Pushpin> pins = bing.getLayerManager().getLayerByName("pins").getShownPushpins();
        assertEquals(3, pins.size());
        assertEquals(0.0, pins.get(1).getLocation().Latitude, 0.0);
        assertEquals(26.05, pins.get(2).getLocation().Longitude, 1e-9);
        assertEquals("file:///android_asset/TrackingDot.png", pins.get(0).getOptions().Icon);
        assertEquals("file:///android_asset/pinRed.png", pins.get(2).getOptions().Icon);
        JSONObject depot = new JSONObject(pins.get(2).getData());
        assertEquals("Warehouse", depot.getString("description"));
        assertEquals("alert:", depot.getString("action"));
        assertEquals(44.43, bing.getCenter().Latitude, 1e-9);
        assertEquals(11, bing.getZoomLevel());
        assertEquals("Microsoft.Maps.MapTypeId.aerial", bing.getMapStyle());

        bing.clickInfobox(2);
        launcher.settle();
        assertEquals("Depot tapped", Launcher.alert());
    }

    @Test
    public void onBingTheUsersFixesAreFollowedFromTheStartWithTrackUser() throws Exception {
        locationManager();
        Launcher launcher = launchMap("<fit>yes</fit><tu>yes</tu>", TWO_PINS, ConnectionResult.SERVICE_MISSING);
        BingMapsView bing = Launcher.find(launcher.screen(), BingMapsView.class);
        launcher.await(() -> bing.getCenter().Latitude != 0);
        assertEquals((44.4268 + 44.44) / 2, bing.getCenter().Latitude, 1e-9);

        fix(launcher, 45.5, 26.5);
        launcher.await(() -> bing.getCenter().Latitude == 45.5);
        List<Pushpin> dot = bing.getLayerManager().getLayerByName("gps").getShownPushpins();
        assertEquals(1, dot.size());
        assertEquals(26.5, dot.get(0).getLocation().Longitude, 1e-9);
        assertEquals(45.5, bing.getCenter().Latitude, 1e-9);

        fix(launcher, 45.6, 26.6);
        assertEquals(45.6, bing.getCenter().Latitude, 1e-9);
        assertEquals(1, bing.getLayerManager().getLayerByName("gps").getShownPushpins().size());
    }

    @Test
    public void onBingTrackWithLocationServicesOffAsksToEnableThem() throws Exception {
        LocationManager lm = locationManager();
        Launcher launcher = launchMap("<il>44.43,26.08</il>", TWO_PINS, ConnectionResult.SERVICE_MISSING);
        for (String provider : lm.getAllProviders()) {
            shadowOf(lm).setProviderEnabled(provider, false);
        }

        launcher.act("track", null);
        assertEquals("Please enable location services!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fitShowsEveryPinAndTheZoomScrollAndTypeSettingsReachTheMap() throws Exception {
        Launcher launcher = launchMap("<fit>yes</fit><ze>no</ze><se>no</se><mt>1</mt>", TWO_PINS);
        GoogleMap map = googleMap(launcher, 2);

        assertEquals(2, map.getMarkers().size());
        assertEquals((44.4268 + 44.44) / 2, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals((26.1025 + 26.05) / 2, map.getCameraPosition().target.longitude, 1e-9);
        assertFalse(map.getUiSettings().isZoomControlsEnabled());
        assertFalse(map.getUiSettings().isZoomGesturesEnabled());
        assertFalse(map.getUiSettings().isScrollGesturesEnabled());
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
    }

    @Test
    public void onAFittedMapLocationFixesReachSlocTrackAndCenter() throws Exception {
        Launcher launcher = launchMap("<fit>yes</fit>", TWO_PINS);
        GoogleMap map = googleMap(launcher, 2);

        launcher.act("sloc", null);
        fix(launcher, 46.0, 27.0);
        assertEquals((44.4268 + 46.0) / 2, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals((26.05 + 27.0) / 2, map.getCameraPosition().target.longitude, 1e-9);
        launcher.act("sloc", null);

        launcher.act("track", null);
        fix(launcher, 45.5, 26.5);
        assertEquals(45.5, map.getCameraPosition().target.latitude, 1e-9);
        launcher.act("track", null);

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(10, 10), 5));
        launcher.act("center", null);
        assertEquals(45.5, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(26.5, map.getCameraPosition().target.longitude, 1e-9);
    }

    @Test
    public void afterPauseAndResumeThePinsAreDrawnAgainAndFixesStillArrive() throws Exception {
        Launcher launcher = launchMap("<il>44.43,26.08</il><is>0.2</is>", PINS);
        pauseAndResume(launcher);
        GoogleMap map = googleMap(launcher, 2);

        assertEquals(2, map.getMarkers().size());
        assertEquals(44.43, map.getCameraPosition().target.latitude, 1e-9);
        launcher.act("track", null);
        fix(launcher, 45.5, 26.5);
        assertEquals(45.5, map.getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void locsearchAsksTheGeocoderAndMovesToTheFirstResultOrSaysNothingWasFound() throws Exception {
        server.reply("/geocode", "{\"status\":\"OK\",\"results\":[{\"geometry\":{\"bounds\":{"
                + "\"northeast\":{\"lat\":44.5,\"lng\":26.2},\"southwest\":{\"lat\":44.4,\"lng\":26.0}}}}]}");
        Launcher launcher = launchMap("<il>10,10</il>", TWO_PINS);
        GoogleMap map = googleMap(launcher, 0);

        search(launcher, "Piata Unirii");
        launcher.await(() -> map.getCameraPosition().target.latitude != 10);
        assertEquals(1, server.requestsTo("/geocode").size());
        assertTrue(server.requestsTo("/geocode").get(0).path, server.requestsTo("/geocode").get(0).path.contains("address=Piata"));
        assertEquals(44.45, map.getCameraPosition().target.latitude, 1e-4);
        assertEquals(26.1, map.getCameraPosition().target.longitude, 1e-4);

        server.reply("/geocode", "{\"status\":\"ZERO_RESULTS\",\"results\":[]}");
        search(launcher, "Nowhere");
        launcher.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Could not find results!", Launcher.alert());
        assertEquals(44.45, map.getCameraPosition().target.latitude, 1e-4);
    }

    @Test
    public void theFormsLocationFieldStoresTheDraggedPointAndItsAddress() throws Exception {
        server.reply("/geocode", "{\"status\":\"OK\",\"results\":[{\"formatted_address\":\"Piata Unirii, Bucharest\"}]}");
        lastKnownFix(44.40, 26.10);
        Map<String, String> app = new HashMap<>();
        app.put("main.xml", mainXml("fr", "form.xml"));
        app.put("form.xml", "<par><cfg><vt>fr</vt><title>Report</title><gid>report</gid></cfg><e><type>g</type></e>"
                + "<e><type>m</type><title>Place</title><key>place</key><dv>nowhere</dv></e>"
                + "<e><type>m</type><title>Home</title><key>home</key></e></par>");
        Launcher launcher = launch(app, ConnectionResult.SUCCESS);

        View row = launcher.findText("Place");
        while (!"m".equals(String.valueOf(row.getContentDescription()))) {
            row = (View) row.getParent();
        }
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        GoogleMap map = googleMap(launcher, 1);
        Marker pin = map.getMarkers().get(0);
        assertEquals("Hold and drag to position", pin.getTitle());
        assertEquals(44.40, pin.getPosition().latitude, 1e-9); // "nowhere" is no point: the device's last fix instead

        map.dragMarker(pin, new LatLng(44.45, 26.12));
        launcher.await(() -> !UtilitiesClass.getDataFromGID("report", "place_geoencoded", "").isEmpty());
        assertEquals("44.45,26.12", UtilitiesClass.getDataFromGID("report", "place", ""));
        assertEquals("Piata Unirii, Bucharest", UtilitiesClass.getDataFromGID("report", "place_geoencoded", ""));
        assertEquals("", UtilitiesClass.getDataFromGID("report", "home", ""));
        assertTrue(server.requestsTo("/geocode").get(0).path, server.requestsTo("/geocode").get(0).path.contains("latlng=44.45,26.12"));
        assertEquals("Piata Unirii, Bucharest", pin.getSnippet());

        pauseAndResume(launcher);
        pin = googleMap(launcher, 1).getMarkers().get(0);
        assertEquals(26.12, pin.getPosition().longitude, 1e-9);
        assertTrue(pin.isDraggable());

        launcher.act("pop", null);
        assertNotNull(launcher.texts().toString(), launcher.findText("Piata Unirii, Bucharest"));
    }

    @Test
    public void directionsGoFromTheUsersFixToThePinsPlaceAndNotForAHalfPlace() throws Exception {
        Launcher launcher = launchMap("<il>44.43,26.08</il><is>0.2</is>",
                "<e><n>Office</n><l>44.4268,26.1025</l><a>dirl_l:</a><pr>44.4268::26.1025</pr></e>"
                + "<e><n>Depot</n><l>44.44,26.05</l><a>dirl_l:</a><pr>44.44</pr></e>");
        GoogleMap map = googleMap(launcher, 2);

        map.clickInfoWindow(marker(map, "Depot"));
        untilFixTaken(launcher, () -> !HudManager.getInstance().isDisplayed());
        assertEquals(0, launcher.outside.size());

        map.clickInfoWindow(marker(map, "Office"));
        untilFixTaken(launcher, () -> !launcher.outside.isEmpty());
        assertEquals(Intent.ACTION_VIEW, launcher.outside.get(0).getAction());
        assertEquals("http://maps.google.com/maps?saddr=45.5,26.5&daddr=44.4268,26.1025", launcher.outside.get(0).getDataString());
    }

    // ---------------------------------------------------------------------------------------------------------

    private static void pauseAndResume(Launcher launcher) {
        ActivityController<?> activity = launcher.activities.get(launcher.activities.size() - 1);
        activity.pause();
        activity.resume();
        launcher.settle();
    }

    /** The device keeps reporting a GPS fix at (45.5, 26.5) until done holds. */
    private static void untilFixTaken(Launcher launcher, BooleanSupplier done) {
        launcher.await(() -> {
            fix(launcher, 45.5, 26.5);
            return done.getAsBoolean();
        });
    }

    private String mainXml(String vt, String px) {
        return "<par><cfg><id>maps</id><pars>pars.xml</pars><paa>yes</paa><t>0</t><gurl>" + server.url("/geocode")
                + "</gurl></cfg><e><vt>" + vt + "</vt><px>" + px + "</px></e></par>";
    }

    /** Runs "locsearch", types the query into the search dialog and taps its search button. */
    private static void search(Launcher launcher, String query) {
        launcher.act("locsearch", null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no search dialog", dialog);
        ((EditText) dialog.findViewById(R.id.searchText)).setText(query);
        launcher.tap(dialog.findViewById(R.id.searchButton));
    }

    /** The device's last known GPS fix (location access granted, GPS on). */
    private static void lastKnownFix(double lat, double lng) {
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(lat, lng));
    }

    private static LocationManager locationManager() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return lm;
    }

    private static Location location(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** The device reports a GPS fix (location access granted, GPS on). */
    private static void fix(Launcher launcher, double lat, double lng) {
        LocationManager lm = locationManager();
        for (String provider : lm.getProviders(true)) {
            shadowOf(lm).simulateLocation(provider, location(lat, lng));
        }
        launcher.settle();
    }

    private Launcher launchMap(String cfg, String elements) throws Exception {
        return launchMap(cfg, elements, ConnectionResult.SUCCESS);
    }

    /** Installs a one-screen map app and starts it with Play services in the given state. */
    private Launcher launchMap(String cfg, String elements, int playServices) throws Exception {
        Map<String, String> app = new HashMap<>();
        app.put("main.xml", mainXml("m", "map.xml"));
        app.put("map.xml", "<par><cfg><vt>m</vt><title>Places</title>" + cfg + "</cfg>" + elements + "</par>");
        Launcher launcher = launch(app, playServices);
        Class<? extends View> map = playServices == ConnectionResult.SUCCESS ? MapView.class : BingMapsView.class;
        launcher.await(() -> Launcher.find(launcher.screen(), map) != null);
        return launcher;
    }

    /** Installs the app and starts it as Launcher.launch() does, with Play services in the given state. */
    private static Launcher launch(Map<String, String> app, int playServices) throws Exception {
        app.put("pars.xml", Launcher.parsXml(""));
        Launcher.installXml(app);
        Launcher launcher = new Launcher();
        Launcher.newProcess();
        GooglePlayServicesUtil.STANDIN_STATUS = playServices;
        ActivityController<Main> main = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClassName(RuntimeEnvironment.getApplication(), Main.class.getName()));
        launcher.activities.add(main);
        main.setup();
        launcher.settle();
        return launcher;
    }

    /** The Google map on the screen, once it shows this many markers. */
    private static GoogleMap googleMap(Launcher launcher, int markers) {
        launcher.await(() -> Launcher.find(launcher.screen(), MapView.class) != null
                && Launcher.find(launcher.screen(), MapView.class).getMap().getMarkers().size() == markers);
        MapView view = Launcher.find(launcher.screen(), MapView.class);
        assertNotNull("no MapView on the screen", view);
        return view.getMap();
    }

    private static Marker marker(GoogleMap map, String title) {
        for (Marker m : map.getMarkers()) {
            if (title.equals(m.getTitle())) {
                return m;
            }
        }
        throw new AssertionError("no marker " + title + " in " + map.getMarkers());
    }
}
