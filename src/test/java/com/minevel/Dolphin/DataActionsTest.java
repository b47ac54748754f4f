package com.minevel.Dolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.SecuredStorage;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.UtilitiesClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** J35: form data, the data store and its gate, user data and the language switch. */
@RunWith(DolphinTestRunner.class)
public class DataActionsTest {

    private static Launcher start(Map<String, String> extra) throws Exception {
        Map<String, String> app = new HashMap<>(extra);
        app.put("main.xml", Launcher.mainXml("", "l", "first.xml"));
        app.put("pars.xml", Launcher.parsXml(""));
        app.put("first.xml", "<par><cfg><title>First</title><avi>first</avi></cfg><e><n>Row</n></e></par>");
        return Launcher.start(app).awaitScreen();
    }

    @Test
    public void dataStoreGatesActionsOnItsKeys() throws Exception {
        Launcher l = start(new HashMap<String, String>());
        l.act("ss:k:", "gold::level");
        l.act("ss:k:", "yes::member");
        assertEquals("gold", SecuredStorage.getSecuredBundle("datastore").get("level"));

        l.perform("a", "note:", "pr", "Gold room", "rsk", "level", "rsv", "gold", "rsa", "note:", "rspr", "Locked");
        assertEquals("Gold room", ShadowToast.getTextOfLatestToast());
        l.perform("a", "note:", "pr", "Silver room", "rsk", "level", "rsv", "silver", "rsa", "note:", "rspr", "Locked");
        assertEquals("Locked", ShadowToast.getTextOfLatestToast());

        l.act("rs:", "member");
        assertNull(SecuredStorage.getSecuredBundle("datastore").get("member"));
        l.perform("a", "note:", "pr", "Members", "rsk", "member", "rsa", "note:", "rspr", "Join first");
        assertEquals("Join first", ShadowToast.getTextOfLatestToast());
        assertEquals("gold", SecuredStorage.getSecuredBundle("datastore").get("level"));
    }

    @Test
    public void formAndUserDataAreStored() throws Exception {
        Launcher l = start(new HashMap<String, String>());
        l.act("s:k:gid:", "Ann::name::f1");
        l.act("sgid:", "f1::ann@example.org::mail::Oslo::city");
        // a value without its key: the action checks the pairs and stores nothing
        l.act("sgid:", "f1::Bergen");
        HashMap<String, Object> form = UtilitiesClass.dataForFormOriginal("f1");
        assertEquals(3, form.size());
        assertEquals("Ann", form.get("name"));
        assertEquals("Oslo", form.get("city"));
        l.act("r:gid:", "city::f1");
        assertEquals(2, UtilitiesClass.dataForFormOriginal("f1").size());
        l.act("rgid:", "f1");
        assertTrue(UtilitiesClass.dataForFormOriginal("f1").isEmpty());

        l.act("sud:k:", "Ann::name");
        l.act("sud:k:", "42::age");
        assertEquals("Ann", GlobalSettings.userManager.getUserInfo("name"));
        l.act("rudk:", "name");
        assertNull(GlobalSettings.userManager.getUserInfo("name"));
        assertEquals("42", ((Map<?, ?>) ACoreServices.getFromSharedPreferences("lastUserData", new HashMap<String, Object>())).get("age"));
    }

    @Test
    public void languageSwitchLoadsTheNewStrings() throws Exception {
        Launcher l = start(new HashMap<String, String>());
        l.act("setl:", "de");
        assertEquals("de", ACoreServices.getFromSharedPreferences("appc_locale", ""));
        l.act("alert:", "Delete entry?");
        assertEquals("Eintrag l\u00f6schen?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("OK", ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).getText().toString());
        // a language the app has no file for: the strings fall back to their keys
        l.act("setl:", "xx");
        l.act("alert:", "Delete entry?");
        assertEquals("Delete entry?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
