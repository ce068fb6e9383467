/*
 * Shows one app dialog at a time inside the main activity: setDialog dismisses any dialog found
 * under the activity's dialog tag, builds the fragment chosen by a type string and shows it at
 * once with outside taps disabled. The nested fragments reach the activity and mediator through
 * static fields, so the constructor must run before setDialog or any dialog is built, and a later
 * constructor call replaces those values for every dialog. The update dialog's Later button chains
 * to the warning dialog.
 */
package com.rennotia.emsprotocols.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.rennotia.emsprotocols.MainActivity;
import com.rennotia.emsprotocols.R;
import com.rennotia.emsprotocols.aux.StringHelper;
import com.rennotia.emsprotocols.models.Mediator;

public class DialogFragmentManager  {

    /**
     * Static so setDialog and the static nested fragment classes can use them without a manager
     * instance.
     */
    private static MainActivity activity;
    private static Mediator mediator;
    private static String dialogTag;

    public DialogFragmentManager(MainActivity act, Mediator med, String tag) {
        activity = act;
        mediator = med;
        dialogTag = tag;
    }

    public static void setDialog(String type) {
        DialogFragment dialog = null;

        // Dismissing first keeps a single dialog on screen; a null lookup fails the instanceof
        // test, so nothing is dismissed when none is showing.
        DialogFragment oldDialog = getCurrentDialog();
        if (oldDialog instanceof DialogFragment) {
            getCurrentDialog().dismiss();
        }

        // Accepted types are update, none found, warning and about; matching is exact and
        // case-sensitive.
        switch(type) {
            case "update":
                dialog = new UpdateDialogFragment();
                break;

            case "none found":
                dialog = new NoProtocolsFoundFragment();
                break;

            case "warning":
                dialog = new WarningDialogFragment();
                break;

            case "about":
                dialog = new AboutDialogFragment();
                break;
        }

        dialog.show(activity.getFragmentManager(), dialogTag);
        // show only commits a transaction; running it creates the dialog.
        activity.getFragmentManager().executePendingTransactions();

        // Turning off outside cancel means a tap beyond the window no longer closes the dialog;
        // the back key is not affected by this setting.
        if(dialog.getDialog() != null) {  // could be null, if doesn't exist
            dialog.getDialog().setCanceledOnTouchOutside(false);
        }
    }


    /**
     * Returns the fragment registered under the tag reported by the activity's getDialogTag, or
     * null when none is attached.
     */
    private static DialogFragment getCurrentDialog() {
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(activity.getDialogTag());
    }



    /**
     * Asks whether to download now; Download hands off to the activity, while Later replaces this
     * dialog with the warning dialog through setDialog.
     */
    public static class UpdateDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Update Available")
                    .setMessage("Download updated protocol now?")
                    .setPositiveButton("Download", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            activity.pushToDownloadNewProtocols();
                        }
                    })
                    .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // setDialog looks up and dismisses whatever dialog sits under the
                            // activity's tag before the warning is shown.
                            setDialog("warning");
                        }
                    });

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * Shown after Later: its positive button also starts the download through the activity, and
     * its negative button only closes the dialog.
     */
    public static class WarningDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Update Available")
                    .setMessage("Are you sure? By declining this download, you are opting to use outdated protocols.")
                    .setPositiveButton("Download Protocols", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            activity.pushToDownloadNewProtocols();
                        }
                    })
                    .setNegativeButton("Not right now", new DialogInterface.OnClickListener() {
                        // Nothing else happens here; the AlertDialog closes itself after the
                        // click.
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * Offers a single button, labelled Proceed to Download, that switches the activity to its
     * settings screen.
     */
    public static class NoProtocolsFoundFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            activity.getFragmentManager().findFragmentById(R.id.container);

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("No Protocols Found")
                    .setMessage("There don't appear to be any active protocols on your device.")
                    .setPositiveButton("Proceed to Download", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            activity.showSettings();
                        }
                    });

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * Read-only dialog whose message is built from mediator values each time the dialog is
     * created; Close has no listener and only dismisses.
     */
    public static class AboutDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("About Northwind Apps")
                    .setMessage(getAboutDetails())
                    .setNegativeButton("Close", null);

            // Create the AlertDialog object and return it
            return builder.create();
        }

        public String getAboutDetails() {
            String result = "App Version: " + mediator.getAppVersion();
            result += "\nView Version: " + mediator.getViewVersion();

            // A null protocol version is read as nothing downloaded, so name, creation date and
            // download date appear only when a version exists; otherwise the text is App Version,
            // View Version and a single no-protocols line.
            if (mediator.getProtocolVersion() != null) {
                result += "\nProtocol Version: " + mediator.getProtocolVersion();

                result += "\n\nProtocol Name: " + StringHelper.formatName(mediator.getDisplayName());
                result += "\nProtocol Created: " + mediator.getCreationDate();
                result += "\nProtocol Last Downloaded: " + mediator.getDisplayDownloadDate();
            }
            else {
                result += "\n\nNo Protocols have been downloaded yet.";
            }

            return result;
        }
    }
}
