/*
 * Hosts the app's two screens, a protocol view and a settings view, and switches between them.
 * onCreate builds a Mediator and hands it to the file manager, the dialog manager and both
 * fragments, then copies the bundled protocol framework when the stored one is outdated. Both
 * fragments sit in one container and are toggled with show/hide rather than replaced. The
 * fragments call back through showSettings/showProtocol. Every onResume runs an update check that
 * is throttled to once an hour through Prefs.
 */
package com.rennotia.emsprotocols;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.rennotia.emsprotocols.fragments.DialogFragmentManager;
import com.rennotia.emsprotocols.fragments.ProtocolFragment;
import com.rennotia.emsprotocols.fragments.SettingsFragment;
import com.rennotia.emsprotocols.models.FileManager;
import com.rennotia.emsprotocols.models.Mediator;
import com.rennotia.emsprotocols.models.ProtocolFrameworkManager;
import com.crashlytics.android.Crashlytics;
import com.pixplicity.easyprefs.library.Prefs;

import java.io.File;

public class MainActivity extends AppCompatActivity implements ProtocolFragment.OnFragmentInteractionListener,
 SettingsFragment.OnFragmentInteractionListener {

    /**
     * These are static, so each onCreate overwrites them and all instances of the activity share
     * them.
     */
    private static Mediator mediator;
    private static FileManager manager;
    private static DialogFragmentManager dialogManager;
    private static SettingsFragment settingsFragment;
    private static ProtocolFragment protocolFragment;
    private File storage;
    private File protocolStorage;
    private static final String dialogTag = "ask";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Prefs must be initialised before checkForUpdate reads it, and onCreate always runs
        // before onResume.
        Prefs.initPrefs(this);

        storage = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // FileManager works in the Protocol/protocols subfolder, while the framework copy uses the
        // storage root.
        protocolStorage = new File(storage, "Protocol/protocols");
        mediator = new Mediator();
        // Registers this activity with the same mediator that the other components receive below.
        mediator.add(this);
        manager = new FileManager(mediator, protocolStorage);
        dialogManager = new DialogFragmentManager(this, mediator, dialogTag);
        // The fragment transaction is committed before setContentView, which works because commit
        // only schedules it; the container exists by the time it runs.
        setUpFragments();
        checkForProtocolFramework();
        setContentView(R.layout.activity_main);

        // The protocol fragment is shown first and the settings fragment hidden.
        pushFragmentToFront(protocolFragment);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void setUpFragments(){
        FragmentTransaction fragmentTransaction = getFragmentTransaction();
        settingsFragment = SettingsFragment.newInstance(false, mediator);
        // replace first removes the fragments that a recreation restored into the container.
        fragmentTransaction.replace(R.id.container, settingsFragment);
        protocolFragment = ProtocolFragment.newInstance(mediator);
        fragmentTransaction.add(R.id.container, protocolFragment);
        fragmentTransaction.commit();
    }

    public FragmentTransaction getFragmentTransaction(){
        FragmentManager manager = getFragmentManager();
        return manager.beginTransaction();
    }

    // Saves the files in the 'asset' folder to the local storage if the stored framework is outdated
    private void checkForProtocolFramework(){
        // The else binds to the inner if, so the view version is stored only when saveFramework
        // succeeds; a failure is just logged.
        if(!mediator.isFrameworkCurrent())
            if(!ProtocolFrameworkManager.saveFramework(getAssets(), storage, mediator))
                Crashlytics.log("Couldn't transfer protocol framework");
            else mediator.setViewVersion(ProtocolFrameworkManager.getViewVersion(getAssets()));
    }

    /**
     * The argument only selects this overload; the static settingsFragment is what gets shown.
     * Portrait is locked while settings are visible.
     */
    public void pushFragmentToFront(SettingsFragment fragment){
        FragmentTransaction fragmentTransaction = getFragmentTransaction();
        fragmentTransaction.setCustomAnimations(R.animator.fragment_slide_left_enter,
                R.animator.fragment_slide_left_exit,
                R.animator.fragment_slide_right_enter,
                R.animator.fragment_slide_right_exit);
        // Show/hide keeps both fragments and their state alive instead of recreating them.
        fragmentTransaction.show(settingsFragment);
        fragmentTransaction.hide(protocolFragment);
        fragmentTransaction.commit();
        getSupportActionBar().setTitle("Settings");

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Restores free rotation that the settings overload locked, and titles the bar from the
     * current protocol.
     */
    public void pushFragmentToFront(ProtocolFragment fragment){
        FragmentTransaction fragmentTransaction = getFragmentTransaction();
        fragmentTransaction.setCustomAnimations(R.animator.fragment_slide_right_enter,
                R.animator.fragment_slide_right_exit,
                R.animator.fragment_slide_left_enter,
                R.animator.fragment_slide_left_exit);
        fragmentTransaction.show(protocolFragment);
        fragmentTransaction.hide(settingsFragment);
        fragmentTransaction.commit();
        getSupportActionBar().setTitle(protocolFragment.getTitle());

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public void onBackPressed() {
        // Pops a fragment back stack entry if there is one; otherwise the activity finishes as
        // usual.
        if ( getFragmentManager().getBackStackEntryCount()> 0) {
            getFragmentManager().popBackStack();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void showSettings() {
        pushFragmentToFront(settingsFragment);
    }

    @Override
    public void showProtocol() {
        pushFragmentToFront(protocolFragment);
    }


    @Override
    public void onResume(){
        super.onResume();
        checkForUpdate();
    }

    public void checkForUpdate(){

        // With no district stored, a "none found" dialog is shown instead of checking for updates.
        if(mediator.getDistrict() == null)
            DialogFragmentManager.setDialog("none found");
        else {
            long last_time_updated = Prefs.getLong("lastCheckedForUpdate", 0);
            // Both times are cut to whole seconds; with the default 0 the difference is huge, so
            // the first call always checks.
            if ((System.currentTimeMillis() / 1000) - (last_time_updated / 1000) > 3600){//Update only every 60 minutes
                // The timestamp is stored before the check starts, so a failed check still waits a
                // full hour.
                Prefs.putLong("lastCheckedForUpdate", System.currentTimeMillis());
                mediator.checkForNewerVersion(mediator.getDistrict(), mediator.getDownloadDate());
            }
        }
    }

    private boolean dialogExists(){
        Fragment dialog = getFragmentManager().findFragmentByTag(getDialogTag());
        return dialog != null;
    }

    public void askForUpdate() {
        DialogFragmentManager.setDialog("update");
    }

    public String getDialogTag(){return dialogTag;}

    public void pushNewProtocols() {
        protocolFragment.loadProtocol(null);
        pushFragmentToFront(protocolFragment);
    }


    public void pushToDownloadNewProtocols(){
        // The settings view is brought forward before the download is started on it.
        pushFragmentToFront(settingsFragment);
        settingsFragment.downloadUpdate();
    }

    public void showAboutDialog(){
        DialogFragmentManager.setDialog("about");
    }
}
