/*
 * Robolectric tests that run MainActivity against an HTTP server started on a free local port for
 * each test, which serves zip archives the tests write into a temporary districts folder. setUp
 * starts the server and puts its URL in the emsprotocols.server system property before it builds
 * the activity; tearDown clears the property and stops the server. Each test drives the real
 * widgets, then polls with waitFor, which idles the main looper until the status text, a button
 * state or a dialog shows the expected outcome. Results are checked on disk under the viewer's
 * protocols folder, in settings.js parsed as JSON, in the action bar title, and by running the
 * viewer's own scripts under Rhino.
 */
package com.rennotia.emsprotocols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pixplicity.easyprefs.library.Prefs;
import com.rennotia.emsprotocols.models.FileManager;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import protocolserver.ProtocolServer;

/** Downloads, update checks and the viewer against the protocol server replacement on this machine. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Compared for exact equality by waitForMessage, so any change to the app's wording must be
     * made here too.
     */
    private static final String SUCCESS = "Protocol has been successfully updated.";

    /**
     * Each test gets a new folder that is deleted afterwards, so archives written by one test are
     * never served in another.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private HttpServer server;
    /**
     * The folder the server reads: one subfolder per district, each holding <Name>.zip archives.
     */
    private File districts;
    /**
     * Kept so that tests can call pause().resume(), which is what triggers the app's update check.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private EditText district;
    private Button download;
    private TextView message;

    @Before
    public void setUp() throws IOException {
        districts = temp.newFolder("districts");
        // Port 0 lets the system choose a free port, and the next line reads the chosen one back
        // through getAddress().getPort().
        server = ProtocolServer.start(0, districts);
        // The URL ends in /protocol, the base path the server answers under.
        System.setProperty("emsprotocols.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/protocol");
        // setup() takes the activity through create, start and resume, so its views can be found
        // straight away.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        district = activity.findViewById(R.id.districtEditText);
        download = activity.findViewById(R.id.downloadButton);
        message = activity.findViewById(R.id.statusMessageView);
    }

    @After
    public void tearDown() {
        System.clearProperty("emsprotocols.server");
        // stop(0) does not wait for open exchanges; failureMessages depends on this to make later
        // connections fail.
        server.stop(0);
    }

    @Test
    public void downloadsDistrictProtocol() throws Exception {
        // The "wrapper/" prefix puts every entry inside one folder in the archive, yet the
        // assertions below find the files under First_Aid/.
        protocol("north", "First_Aid", "3", "wrapper/");
        WebView webView = activity.findViewById(R.id.webView);
        // Kept so that assertNotSame below can prove a new page was loaded after the download.
        Object startPage = shadowOf(webView).getLastLoadDataWithBaseURL();

        // Download stays disabled while the district field is empty and becomes enabled once text
        // is typed.
        assertFalse(download.isEnabled());
        district.setText("north");
        assertTrue(download.isEnabled());
        download.performClick();
        // The label changes at once on click, before any looper has run, so no answer can have
        // arrived yet.
        assertEquals("Waiting", download.getText().toString());
        waitForMessage(SUCCESS);

        File protocols = protocols();
        // File.list has no set order, so the names are sorted before comparison.
        assertEquals(Arrays.asList("First_Aid", "settings.js"), sorted(protocols.list()));
        assertTrue(new File(protocols, "First_Aid/index.html").isFile());
        JSONObject settings = settings();
        assertEquals("First_Aid", settings.getString("name"));
        assertEquals("north", settings.getString("district"));
        assertEquals("First_Aid", settings.getString("display"));
        // The stored date uses the same dd-MM-yyyy-HH-mm-ss shape that the server parses from a
        // request path.
        assertTrue(settings.getString("date").matches("\\d\\d-\\d\\d-\\d{4}-\\d\\d-\\d\\d-\\d\\d"));
        assertEquals("1.0", settings.getString("appVersion"));
        // protocolVersion and creationDate come from definition.json inside the archive;
        // appVersion comes from the app itself.
        assertEquals("3", settings.getString("protocolVersion"));
        assertEquals("2026-01-02", settings.getString("creationDate"));
        // The display name "First_Aid" becomes the title "First Aid Protocol": the underscore
        // turns into a space and " Protocol" is appended.
        assertEquals("First Aid Protocol", activity.getSupportActionBar().getTitle());
        assertNotSame(startPage, shadowOf(webView).getLastLoadDataWithBaseURL());

        // The same district again sends the stored date; nothing newer is on the server.
        download.performClick();
        // The archive has not changed since the download, so the server answers 404 with this
        // text, and the app shows that text as it is.
        waitForMessage("No newer protocol exists for district north.");
    }

    @Test
    public void refusedDownloadShowsServerMessage() {
        // No folder named "nowhere" exists, so the server refuses the request and its error text
        // is shown unchanged.
        download("nowhere", "Unknown district: nowhere");
        // After a refusal both controls are usable again, so the user can retry.
        assertTrue(download.isEnabled());
        assertTrue(district.isEnabled());
    }

    @Test
    public void updateDialogDownloadsNewerProtocol() throws Exception {
        press(updateOffered(), AlertDialog.BUTTON_POSITIVE);
        waitForMessage(SUCCESS);

        assertEquals("Cardiac Protocol", activity.getSupportActionBar().getTitle());
        // The new download replaces the old one: only the Cardiac folder is left beside
        // settings.js.
        assertEquals(Arrays.asList("Cardiac", "settings.js"), sorted(protocols().list()));
    }

    @Test
    public void laterWarnsAndChecksAtMostHourly() throws Exception {
        // The negative button ("Later") leads to a second dialog with the same title, whose
        // message begins "Are you sure?".
        press(updateOffered(), AlertDialog.BUTTON_NEGATIVE);
        AlertDialog warning = waitForDialog("Update Available");
        assertTrue(shadowOf(warning).getMessage().toString().startsWith("Are you sure?"));
        press(warning, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(warning.isShowing());

        // Within the hour a resume sends no second check.
        int shown = ShadowDialog.getShownDialogs().size();
        controller.pause().resume();
        // A fixed 1.5 s of idling gives any check that was started time to answer; waitFor can't
        // be used, because the expected outcome is that no new dialog appears.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            idle();
        }
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        // An hour later it checks again; the warning's Download Protocols downloads.
        Prefs.putLong("lastCheckedForUpdate", System.currentTimeMillis() - 3601 * 1000L);
        controller.pause().resume();
        press(waitForDialog("Update Available"), AlertDialog.BUTTON_NEGATIVE);
        // The first dialog's negative button brings the warning again; the warning's positive
        // button starts the download.
        press(waitForDialog("Update Available"), AlertDialog.BUTTON_POSITIVE);
        waitForMessage(SUCCESS);
        assertEquals("Cardiac Protocol", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void viewerShowsDownloadedProtocol() throws Exception {
        // Before any download, the summary holds the hint and the frame has no src, so the result
        // ends at the '|'.
        assertEquals("No protocol has been downloaded yet. Open Settings to download your district's protocol.|",
                runViewer());
        downloadFirstAid();
        // The summary is built from settings.js, and the frame points at the protocol's index.html
        // by a path relative to the viewer.
        assertEquals("First Aid Protocol, version 3, created 2026-01-02|protocols/First_Aid/index.html", runViewer());
        assertTrue(new File(protocols(), "First_Aid/index.html").isFile());
    }

    @Test
    public void aboutDescribesDownloadedProtocol() throws Exception {
        downloadFirstAid();
        activity.findViewById(R.id.aboutLink).performClick();
        ShadowLooper.idleMainLooper();
        // The stored date begins day-month-year, and the About dialog shows it as month-day-year
        // by swapping the first two parts.
        String[] d = settings().getString("date").split("-");
        assertEquals("App Version: 1.0\nView Version: 1\nProtocol Version: 3\n\nProtocol Name: First Aid"
                        + "\nProtocol Created: 2026-01-02\nProtocol Last Downloaded: " + d[1] + "-" + d[0] + "-" + d[2],
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void archiveLayouts() throws Exception {
        // Files at the archive's top are kept where they are.
        protocol("north", "First_Aid", "3", "");
        download("north", SUCCESS);
        assertTrue(new File(protocols(), "First_Aid/definition.json").isFile());

        // An entry that leaves its folder fails the whole archive, and the current protocol stays.
        archive("south", "Escape", "../escape.html", "x", "index.html", "y");
        download("south", "An error has occurred: Invalid entry in archive: ../escape.html");
        // Nothing is written outside the folder, and the earlier First_Aid download, its files and
        // its title all stay in place.
        assertFalse(new File(protocols(), "escape.html").exists());
        assertEquals(Arrays.asList("First_Aid", "settings.js"), sorted(protocols().list()));
        assertEquals("First Aid Protocol", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void failureMessages() {
        // A JSON body without the "Error Message" key that the server uses, or a body that is not
        // JSON at all, both give the generic text.
        assertEquals("An error has occurred.", FileManager.getError("{\"Message\": \"x\"}".getBytes()));
        assertEquals("An error has occurred.", FileManager.getError("<html>Bad Gateway</html>".getBytes()));

        // With no answer at all, the connection's own error is shown.
        server.stop(0);
        district.setText("north");
        download.performClick();
        // The button is what is awaited, since the exact text of the connection error is not
        // fixed; only "refused" is checked.
        waitFor(() -> download.isEnabled());
        assertTrue(message.getText().toString().contains("refused"));
    }

    private void downloadFirstAid() throws IOException {
        protocol("north", "First_Aid", "3", "wrapper/");
        download("north", SUCCESS);
    }

    /** Types the district, taps Download and waits for the status message. */
    private void download(String name, String expected) {
        district.setText(name);
        download.performClick();
        waitForMessage(expected);
    }

    /** A downloaded protocol, a newer one for its district under another name, and a resume. */
    private AlertDialog updateOffered() throws IOException {
        downloadFirstAid();
        // Dated an hour ahead, this archive is the newest file in north and is newer than the
        // stored download date. The server compares whole seconds with <=, so an archive written
        // in the same second as the download would not count as newer.
        protocol("north", "Cardiac", "4", "").setLastModified(System.currentTimeMillis() + 3600 * 1000L);
        // The resume triggers the update check, and the server answers with the newer Cardiac
        // archive.
        controller.pause().resume();
        return waitForDialog("Update Available");
    }

    /**
     * Builds an archive with a definition.json, which carries the version and creation date, and
     * an index.html.
     */
    private File protocol(String district, String name, String version, String wrapper) throws IOException {
        return archive(district, name,
                wrapper + "definition.json", "{\"version\": \"" + version + "\", \"creationDate\": \"2026-01-02\"}",
                wrapper + "index.html", "<h1>" + name + "</h1>");
    }

    /** Writes districts/district/name.zip from pairs of entry name and content. */
    private File archive(String district, String name, String... entries) throws IOException {
        File folder = new File(districts, district);
        folder.mkdirs();
        File zip = new File(folder, name + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Entries come in name/content pairs; an odd count would throw
            // ArrayIndexOutOfBoundsException at entries[i + 1].
            for (int i = 0; i < entries.length; i += 2) {
                // The entry name is written as given, which lets archiveLayouts build an entry
                // that starts with "../".
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return zip;
    }

    private File viewer() {
        return MainActivityTest.viewer(activity);
    }

    private File protocols() {
        return new File(viewer(), "protocols");
    }

    private JSONObject settings() throws Exception {
        // settings.js is a JavaScript assignment; taking away its prefix leaves the JSON object
        // text.
        return new JSONObject(MainActivityTest.read(new File(protocols(), "settings.js")).replace("var Settings = ", ""));
    }

    /** Runs the viewer's scripts in index.html's order and returns its summary text and frame source. */
    private String runViewer() throws IOException {
        // Context.enter binds Rhino to this thread; the finally block's exit releases it even when
        // a script throws.
        Context context = Context.enter();
        try {
            // Level -1 makes Rhino interpret scripts instead of compiling them to classes.
            context.setOptimizationLevel(-1);
            Scriptable scope = context.initStandardObjects();
            // The fake document knows only the summary and protocol elements; window starts empty
            // so that a script can set onload.
            context.evaluateString(scope, "var elements = {summary: {}, protocol: {style: {}}};"
                    + "var document = {getElementById: function (id) { return elements[id]; }}; var window = {};", "page", 1, null);
            String page = MainActivityTest.read(new File(viewer(), "index.html"));
            // Captures each script tag's src in page order, and the sources are run in that same
            // order; a file that does not exist is skipped.
            Matcher script = Pattern.compile("<script src=\"([^\"]+)\"").matcher(page);
            while (script.find()) {
                File source = new File(viewer(), script.group(1));
                if (source.exists()) {
                    context.evaluateString(scope, MainActivityTest.read(source), script.group(1), 1, null);
                }
            }
            return Context.toString(context.evaluateString(scope,
                    "window.onload(); elements.summary.textContent + '|' + (elements.protocol.src || '')", "onload", 1, null));
        } finally {
            Context.exit();
        }
    }

    private void waitForMessage(String expected) {
        waitFor(() -> expected.equals(message.getText().toString()));
    }

    private AlertDialog waitForDialog(String title) {
        waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Only the latest dialog is checked; it must be showing and carry this title, so a
            // dismissed dialog with the same title does not count.
            return dialog != null && dialog.isShowing() && title.equals(shadowOf(dialog).getTitle().toString());
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Dialog buttons post their click to the main looper. */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Without idling, the posted click would not run before the test continues.
        ShadowLooper.idleMainLooper();
    }

    /** Lets the main looper run android-async-http's callbacks until the condition holds. */
    private void waitFor(BooleanSupplier condition) {
        // After 10 s the test fails, and the status text in the failure shows how far the flow
        // got.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out; status: " + message.getText());
            }
            idle();
        }
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
        try {
            // The short sleep between idles gives the HTTP threads time to post their results.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that the interruption is not lost.
            Thread.currentThread().interrupt();
        }
    }

    private static java.util.List<String> sorted(String[] names) {
        // Sorts the caller's array in place; the list returned is backed by that array.
        Arrays.sort(names);
        return Arrays.asList(names);
    }
}
