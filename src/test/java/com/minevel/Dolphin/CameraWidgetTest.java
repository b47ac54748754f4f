package com.minevel.Dolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.minevel.GenericViews.CameraViewController;
import com.minevel.GenericViews.WidgetViewController;
import com.minevel.Utilities.ActionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** The camera (cam) inside a widget: preview, snap handing the picture back to the widget's capture, hidepic. */
@RunWith(DolphinTestRunner.class)
public class CameraWidgetTest {

    private Launcher launcher;

    private WidgetViewController start() throws Exception {
        Map<String, String> app = new HashMap<>();
        app.put("main.xml", "<par><cfg><id>c</id><pars>pars.xml</pars><paa>yes</paa><t>0</t></cfg><e><vt>wd</vt><px>booth.xml</px></e></par>");
        app.put("booth.xml", "<par><cfg><avi>booth</avi></cfg>"
                + "<e><vt>cam</vt><px>cam.xml</px><avi>cam</avi><x>0</x><y>0</y><w>320</w><h>240</h></e>"
                + "<e><type>label</type><avi>l</avi><n>Smile</n><x>0</x><y>250</y><w>320</w><h>30</h></e></par>");
        app.put("cam.xml", "<par><cfg><avi>cam</avi></cfg></par>");
        launcher = Launcher.start(app);
        return Launcher.find(launcher.current().getWindow().getDecorView(), WidgetViewController.class);
    }

    private void snap(WidgetViewController w) {
        HashMap<String, Object> m = new HashMap<>();
        m.put("a", "snap");
        ActionManager.getInstance().performAction(ActionManager.actionFromDictionary(m), w);
        launcher.settle();
    }

    private static String[] pictures() {
        String[] list = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES).list();
        return list == null ? new String[0] : list;
    }

    @Test
    public void theCameraPreviewsSnapsIntoTheWidgetCaptureAndHidesThePicture() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        WidgetViewController w = start();
        CameraViewController cam = Launcher.find(w, CameraViewController.class);
        assertNotNull(cam);
        java.lang.reflect.Field f = CameraViewController.class.getDeclaredField("camera");
        f.setAccessible(true);
        Camera camera = (Camera) f.get(cam);
        // the system creates the preview surface
        android.view.SurfaceView surface = Launcher.find(cam, android.view.SurfaceView.class);
        org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (android.view.SurfaceHolder.Callback c : holder.getCallbacks()) {
            c.surfaceCreated(holder);
        }
        assertNotNull(camera);
        assertTrue(shadowOf(camera).isPreviewing());

        snap(w);
        assertEquals(1, pictures().length); // the widget's capture, handed back by the camera
        ImageView still = Launcher.find(cam, ImageView.class);
        assertEquals(View.INVISIBLE, still.getVisibility()); // hidepic after the capture (snapf no)
        assertTrue(shadowOf((Camera) f.get(cam)).isPreviewing());
    }

    @Test
    public void withoutACameraTheWidgetStillCaptures() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        WidgetViewController w = start();
        snap(w);
        assertEquals(1, pictures().length);
    }
}
