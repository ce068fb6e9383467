/*
 * Drives the district entry and protocol download screen: the user types a district, the download
 * button asks the mediator to update the protocol, and the mediator reports back through
 * setDownloadStatus and receive, which move the views between waiting, percentage progress,
 * unzipping and finished states. The fragment registers itself with the mediator in onCreate and
 * sets portrait-only orientation on attach. When created with autoUpdate true it starts one
 * download once its views are bound, after filling the district field from the mediator.
 */
package com.rennotia.emsprotocols.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rennotia.emsprotocols.R;
import com.rennotia.emsprotocols.models.Mediator;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.TextChange;
import org.androidannotations.annotations.ViewById;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link SettingsFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link SettingsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
@EFragment(R.layout.fragment_settings)
@OptionsMenu(R.menu.menu_settings)
public class SettingsFragment extends Fragment {

    /**
     * Static, so newInstance sets them before the fragment exists and every instance shares the
     * latest values; autoUpdate is also cleared once it has been used.
     */
    private static Mediator mediator;
    private static boolean autoUpdate;

    private OnFragmentInteractionListener mListener;

    public SettingsFragment () {}

    @ViewById
    ProgressBar progressBar;
    @ViewById
    EditText districtEditText;
    @ViewById
    TextView statusTextView;
    @ViewById
    TextView statusMessageView;
    @ViewById
    Button downloadButton;
    @ViewById
    Button aboutLink;
    @ViewById
    Button privacyLink;


    /**
     * The mediator must be supplied here before onCreate runs, since onCreate registers with it;
     * autoUpdate travels in the arguments bundle and is copied to the static field in onCreate.
     */
    public static SettingsFragment newInstance(boolean autoUpdate, Mediator med) {
        mediator = med;

        SettingsFragment fragment = new SettingsFragment_();
        Bundle args = new Bundle();
        args.putBoolean("autoUpdate", autoUpdate);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Messages pushed by the mediator; a null message leaves the current text in place because
     * display skips it.
     */
    public void receive(String message) {
        display(message);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mediator.add(this);

        // Without arguments autoUpdate keeps whatever value the static field already held.
        if (getArguments() != null) {
            autoUpdate = getArguments().getBoolean("autoUpdate");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast throws with a message naming the activity when it lacks the listener, so
        // mListener is set for as long as the fragment stays attached.
        mediator.setPortraitOrientationOnly();
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @OptionsItem
    public void actionProtocolSelected() {
        mListener.showProtocol();
    }

    @TextChange
    public void districtEditTextTextChanged() {
        // Any text, even only spaces, enables the button; an empty field disables it.
        downloadButton.setEnabled(!districtEditTextIsEmpty());
    }

    @Click
    public void downloadButtonClicked() {
        downloadUpdate();
    }

    @Click
    public void aboutLinkClicked() {
        mediator.showAboutDialog();
    }

    @Click
    public void privacyLinkClicked() {
        String url = "https://termsfeed.com/privacy-policy/PRIVACY_POLICY_ID";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    public void downloadUpdate() {
        // Only pass the last download date when the district is unchanged
        String date = null;
        String district = districtEditText.getText().toString();

        // A null date is sent when no district is stored or the typed one differs: stored north
        // and typed north passes the stored date, typed south passes null.
        if (mediator.getDistrict() != null && mediator.getDistrict().equals(district)) {
            date = mediator.getDownloadDate();
        }

        mediator.updateProtocol(district, date);
    }

    /**
     * Restores the idle state so another download can start, leaves the outcome in the message
     * view, then reruns updateUI.
     */
    public void setProgressFinished(String message) {
        downloadButton.setEnabled(true);
        districtEditText.setEnabled(true);
        downloadButton.setText("Download Protocol");
        progressBar.setVisibility(View.INVISIBLE);
        statusTextView.setVisibility(View.INVISIBLE);
        statusMessageView.setText(message);

        updateUI();
    }

    /**
     * Pins the label at 100% and turns the bar indeterminate; visibility is left as earlier
     * progress updates set it.
     */
    public void setUnzipping() {
        statusMessageView.setText("Unzipping and configuring protocols.\nThis may take a few minutes.\nPlease wait...");

        statusTextView.setText("100%");
        downloadButton.setText("Download Complete");

        progressBar.setIndeterminate(true);
    }

    public void setInProgress(int progress) {
        downloadButton.setEnabled(false);
        districtEditText.setEnabled(false);

        // Ranges: 0 or below only disables input, 1 to 99 shows the percentage (42 sets the label
        // to 42% and the bar to 42), and 100 or more hands over to setUnzipping.
        if (progress > 0 && progress < 100) {
            statusMessageView.setText(""); // clear message to avoid confusion

            statusTextView.setVisibility(View.VISIBLE);
            statusTextView.setText(progress + "%");
            downloadButton.setText("Downloading");

            progressBar.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(false);
            progressBar.setProgress(progress);
        }
        else if (progress >= 100) {
            setUnzipping();
        }

    }

    public void setStart(String message) {
        downloadButton.setEnabled(false);
        downloadButton.setText("Waiting");
        districtEditText.setEnabled(false);

        statusMessageView.setVisibility(View.VISIBLE);
        statusMessageView.setText(message);
    }

    public void setDownloadStatus(String status) {
        setDownloadStatus(status, 0, "");
    }

    public void setDownloadStatus(String status, String message) {
        setDownloadStatus(status, 0, message);
    }

    public void setDownloadStatus(String status, int progress) {
        setDownloadStatus(status, progress, "");
    }

    /**
     * Unknown status strings are ignored. start has no break, so it also runs setInProgress with
     * the same progress; with the default 0 that only keeps input disabled.
     */
    public void setDownloadStatus(String status, int progress, String message) {
        switch (status)
        {
            case "start":
                setStart(message);
            case "progress":
                setInProgress(progress);
                break;

            case "unzip":
                setUnzipping();
                break;

            case "finished":
                setProgressFinished(message);
                break;
        }
    }

    public void downloadUpdatedProtocol() {
        downloadUpdate();
    }

    public void display(String message) {
        if (message != null) {
            statusMessageView.setText(message);
        }
    }

    /**
     * Only fills an empty field, so text already typed is not replaced by the stored district.
     */
    public void setView() {
        if (districtEditTextIsEmpty()) {
            districtEditText.setText(mediator.getDistrict());
        }
    }

    public Boolean districtEditTextIsEmpty() {
        return districtEditText.getText().length() == 0;
    }


    /**
     * Also called from setProgressFinished, so clearing autoUpdate before starting the download
     * keeps a finished download from starting another one.
     */
    @AfterViews
    public void updateUI() {
        setView();

        if (autoUpdate) {
            autoUpdate = false;
            downloadUpdatedProtocol();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("Settings");
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p/>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnFragmentInteractionListener {
        public void showProtocol();
    }

}
