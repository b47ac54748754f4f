package com.minevel.Dolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.minevel.CoreServices.CoreGlobalSettings;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** J9: the local content sources (`lcst`) of a screen, through the program's start. */
@RunWith(DolphinTestRunner.class)
public class LocalContentTest {

    /** Starts an app (main.xml settings given) whose first screen is a list; more files may be given. */
    private static Launcher start(String mainCfg, String first, String... more) throws Exception {
        Map<String, String> app = new HashMap<>();
        app.put("main.xml", Launcher.mainXml(mainCfg, "l", "first.xml"));
        app.put("first.xml", first);
        for (int i = 0; i < more.length; i += 2) {
            app.put(more[i], more[i + 1]);
        }
        return Launcher.start(app);
    }

    private static String screen(String lcst, String lcs, String lcspr, String templates) {
        return "<par><cfg><vt>l</vt><title>Local</title><lcst>" + lcst + "</lcst>" + (lcs != null ? "<lcs>" + lcs + "</lcs>" : "")
                + "<lcspr>" + lcspr + "</lcspr></cfg>" + templates + "</par>";
    }

    @Test
    public void favouritesOfTwoCategoriesShowUnderTheirHeaders() throws Exception {
        Launcher launcher = start("", "<par><cfg><vt>l</vt><title>Fruit</title></cfg>"
                        + "<e><itm>apple</itm><n>Apple</n></e><e><itm>leek</itm><n>Leek</n></e><e><itm>plum</itm><n>Plum</n></e></par>",
                "favs.xml", screen("favs", null, "fruit::veg::nuts",
                        "<et><type>catheader_fruit</type><n>FRUIT</n></et><et><type>catheader_veg</type><n>VEG</n></et>"
                                + "<et><n>[n] ([cat])</n></et>"));
        launcher.act("favel:c:", "0::fruit");
        launcher.act("favel:c:", "2::fruit");
        launcher.act("favel:c:", "1::veg");
        launcher.act("p:", "favs.xml");
        // "nuts" has nothing stored: no header, no rows
        assertEquals(Arrays.asList("FRUIT", "Apple (fruit)", "Plum (fruit)", "VEG", "Leek (veg)"), launcher.texts().subList(launcher.texts().indexOf("FRUIT"), launcher.texts().size()));
    }

    @Test
    public void scheduledNotificationsAreListedWithTheirDates() throws Exception {
        Launcher launcher = start("", "<par><cfg><vt>l</vt><title>Home</title></cfg><e><n>Home</n></e></par>",
                "notifs.xml", screen("notifs", null, "Y/MM/dd", "<et><n>[n]</n><d>on [d]</d></et>"));
        launcher.act("spn:d:b:", "Dentist::2030-05-04 10:00:00::15");
        launcher.act("spn:d:b:", "Party::2031-12-24 20:00:00::0");
        launcher.act("spn:d:b:", "Nowhere::next week::0"); // not a date: nothing scheduled
        launcher.act("p:", "notifs.xml");
        List<String> texts = launcher.texts();
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Dentist", "on 2030/05/04", "Party", "on 2031/12/24")));
        assertFalse(texts.contains("Nowhere"));
    }

    @Test
    public void downloadedFilesAreListedFromTheLocaleFolderFilteredByExtension() throws Exception {
        Launcher launcher = start("", "<par><cfg><vt>l</vt><title>Home</title></cfg><e><n>Home</n></e></par>",
                "docs.xml", screen("resources", null, "docs::pdf", "<et><n>[n]</n><d>[url]</d></et>"),
                "none.xml", screen("resources", null, "missing::pdf", "<et><n>[n]</n></et>"));
        String dir = Launcher.filesDir();
        String locale = CoreGlobalSettings.getLocale();
        write(dir + "docs/Old_guide.pdf");
        write(dir + "docs_" + locale + "/User_guide.pdf");
        write(dir + "docs_" + locale + "/User_guide.pdf_THUMB");
        write(dir + "docs_" + locale + "/Price_list.pdf");
        write(dir + "docs_" + locale + "/notes.txt");
        launcher.act("p:", "docs.xml");
        List<String> texts = launcher.texts();
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("User guide", "Price list", dir + "docs_" + locale + "/User_guide.pdf")));
        assertFalse(texts.contains("Old guide"));
        assertFalse(texts.contains("notes"));
        assertFalse(texts.toString().contains("THUMB"));
        launcher.act("p:", "none.xml"); // a folder never downloaded: an empty list
        assertFalse(launcher.texts().contains("User guide"));
        assertEquals("Local", launcher.screen().configs.get("title"));
    }

    @Test
    public void anotherUsersProfileComesFromTheUserServerSetInMainXml() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.reply("/d.php", "<par><cfg><usrn>Jane Roe</usrn><usri>jane.png</usri><tid>42</tid></cfg>"
                    + "<e><n>Liked a post</n></e><e><n>Shared a photo</n></e></par>");
            Launcher launcher = start("<uapi>" + server.url("/") + "</uapi>", "<par><cfg><vt>l</vt><title>Home</title></cfg><e><n>Home</n></e></par>",
                    "jane.xml", screen("profile", "other", "dyn:jane", "<et><n>[n]</n><a>[a]</a><pr>[pr]</pr></et>"));
            launcher.act("p:", "jane.xml");
            assertEquals(1, server.requestsTo("/d.php").size());
            assertTrue(server.requestsTo("/d.php").get(0).path, server.requestsTo("/d.php").get(0).path.contains("path=xml/user/jane&"));
            List<String> texts = launcher.texts();
            // Twitter's uid "tid" is in the profile, Facebook's "fid" is not: one profile link
            assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Jane Roe", "Liked a post", "Shared a photo", "User Twitter profile")));
            assertFalse(texts.contains("User Facebook profile"));
        }
    }

    private static void write(String path) throws Exception {
        File f = new File(path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(1);
        }
    }
}
