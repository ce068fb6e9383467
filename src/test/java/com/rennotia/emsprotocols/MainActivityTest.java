/*
 * Robolectric tests of MainActivity on a fresh install with no protocol: copying the viewer into
 * external storage, the first page and title, the no-protocol dialog, switching between the two
 * screens, the About dialog and the privacy link. start() builds the activity and idles the main
 * looper so that posted work such as dialogs and fragment changes has run before the assertions.
 * The viewer and read helpers are package-visible because DownloadTest uses them to find and read
 * the same files.
 */
package com.rennotia.emsprotocols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.rennotia.emsprotocols.fragments.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The app as it starts with no protocol downloaded: viewer, screens, dialogs and links. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startCopiesViewerAndShowsProtocolScreen() throws IOException {
        MainActivity activity = start();
        File viewer = viewer(activity);

        // On start the viewer's files are copied into the folder that viewer() names.
        assertTrue(new File(viewer, "index.html").isFile());
        assertTrue(new File(viewer, "js/app.js").isFile());
        // A new install's settings.js holds only viewVersion, with no protocol fields.
        assertEquals("var Settings = {\"viewVersion\": \"1\"}", read(new File(viewer, "protocols/settings.js")));
        ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) activity.findViewById(R.id.webView))
                .getLastLoadDataWithBaseURL();
        // The base URL is the viewer folder with a trailing slash, so relative sources such as
        // js/app.js resolve inside it.
        assertEquals("file://" + viewer.getAbsolutePath() + "/", page.baseUrl);
        assertTrue(page.data.contains("<script src=\"js/app.js\"></script>"));
        assertEquals("No Protocol Found", activity.getSupportActionBar().getTitle());
        assertTrue(settingsFragment(activity).isHidden());
        // The protocol screen keeps the display on while the activity is shown.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void viewerIsCopiedOnlyWhenItsVersionDiffers() throws IOException {
        File app = new File(viewer(start()), "js/app.js");
        File settings = new File(app.getParentFile().getParentFile(), "protocols/settings.js");

        // A changed app.js survives a restart, because the copy depends on viewVersion in
        // settings.js and not on the file contents.
        write(app, "changed");
        start();
        assertEquals("changed", read(app));

        // viewVersion "0" differs from the app's "1", so the next start copies the whole viewer
        // again, overwriting both files.
        write(settings, "var Settings = {\"viewVersion\": \"0\"}");
        start();
        assertTrue(read(app).contains("var viewVersion = \"1\";"));
        assertEquals("var Settings = {\"viewVersion\": \"1\"}", read(settings));
    }

    @Test
    public void recreationKeepsOneFragmentOfEach() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Recreation restores the existing fragments; adding them again would leave more than two
        // children in the container.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        assertEquals(2, ((ViewGroup) controller.get().findViewById(R.id.container)).getChildCount());
    }

    @Test
    public void noProtocolDialogLeadsToSettings() {
        MainActivity activity = start();
        // With no protocol on disk, this dialog is already showing when start() returns.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Protocols Found", shadowOf(dialog).getTitle().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(settingsFragment(activity).isHidden());
        assertEquals("Settings", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void menuSwitchesScreensAndBackCloses() {
        MainActivity activity = start();

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        ShadowLooper.idleMainLooper();
        assertFalse(settingsFragment(activity).isHidden());
        assertEquals("Settings", activity.getSupportActionBar().getTitle());
        // The settings screen locks the orientation to portrait, and returning to the protocol
        // screen releases it.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        shadowOf(activity).clickMenuItem(R.id.action_protocol);
        ShadowLooper.idleMainLooper();
        assertTrue(settingsFragment(activity).isHidden());
        assertEquals("No Protocol Found", activity.getSupportActionBar().getTitle());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        // On the protocol screen, Back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aboutTellsNoProtocolYet() {
        MainActivity activity = start();
        activity.findViewById(R.id.aboutLink).performClick();
        ShadowLooper.idleMainLooper();

        ShadowAlertDialog about = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("About Northwind Apps", about.getTitle().toString());
        // With no protocol, the About text stops after the view version, followed by a notice.
        assertEquals("App Version: 1.0\nView Version: 1\n\nNo Protocols have been downloaded yet.",
                about.getMessage().toString());
    }

    @Test
    public void privacyLinkOpensPolicy() {
        MainActivity activity = start();
        activity.findViewById(R.id.privacyLink).performClick();

        // Robolectric records the started intent instead of opening it, so its action and URL can
        // be checked.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://termsfeed.com/privacy-policy/PRIVACY_POLICY_ID", intent.getDataString());
    }

    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the looper runs posted work, such as showing the no-protocol dialog.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static File viewer(MainActivity activity) {
        // The folder under the app's external Downloads directory that the viewer is copied into.
        return new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Protocol");
    }

    private static Fragment settingsFragment(MainActivity activity) {
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof SettingsFragment) {
                return fragment;
            }
        }
        // Fails the calling test if the activity holds no SettingsFragment.
        throw new AssertionError("no settings fragment");
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File file, String text) throws IOException {
        // FileWriter uses the platform's default charset while read uses UTF-8; the texts written
        // here are plain ASCII, so both agree.
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
    }
}
