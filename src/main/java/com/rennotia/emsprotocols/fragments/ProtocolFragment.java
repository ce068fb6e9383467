package com.rennotia.emsprotocols.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.rennotia.emsprotocols.R;
import com.rennotia.emsprotocols.aux.FileIOHelpers.FileReaderWrapper;
import com.rennotia.emsprotocols.aux.StringHelper;
import com.rennotia.emsprotocols.models.Mediator;

import java.io.File;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link ProtocolFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link ProtocolFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
@EFragment(R.layout.fragment_protocol)
@OptionsMenu(R.menu.menu_protocol)
public class ProtocolFragment extends Fragment {

    private OnFragmentInteractionListener mListener;

    /**
     * This is static and shared by all instances. It is set only through newInstance, so a
     * recreated fragment uses the last mediator passed in.
     */
    private static Mediator mediator;

    public ProtocolFragment () {}

    @ViewById
    WebView webView;

    public static ProtocolFragment newInstance(Mediator med) {
        // The AndroidAnnotations subclass binds webView and the options menu. Creating
        // ProtocolFragment directly would leave webView null.
        ProtocolFragment fragment = new ProtocolFragment_();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        mediator = med;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers with the mediator on every create, including recreation.
        mediator.add(this);

        if (getArguments() != null) {
            // Nothing yet
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mediator.resetOrientationSupport();

        try {
            // The host activity must implement the listener. Otherwise attaching fails with a
            // ClassCastException naming the activity.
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


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the page state in the same bundle that onActivityCreated restores from.
        webView.saveState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fresh content loads only when there is no saved state. When there is, restoreState
        // brings back the previous page instead.
        loadProtocol(savedInstanceState);
        webView.restoreState(savedInstanceState);
    }

    @OptionsItem
    public void actionSettingsSelected() {
        mListener.showSettings();
    }

    public void loadProtocol(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            // index.html sits in the parent of the protocol directory, not inside it.
            File htmlFile = new File(mediator.getProtocolDirectory().getParentFile(), "index.html");
            FileReaderWrapper htmlReader = new FileReaderWrapper(htmlFile);
            String htmlData = htmlReader.read();

            File folder = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Protocol");

            webView.clearCache(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(true);
            // Lets the page's scripts read other local files under the base URL.
            webView.getSettings().setAllowFileAccessFromFileURLs(true);
            webView.getSettings().setLoadWithOverviewMode(true);

            // The trailing slash makes relative links resolve inside the Protocol folder rather
            // than its parent.
            webView.loadDataWithBaseURL("file://" + folder.getAbsolutePath() + "/", htmlData, "text/html", "utf-8", null);  // Include baseUrl to allow loading external files

        }
    }

    public String getTitle() {
        // A null download date means nothing was downloaded, so the fallback title is kept.
        String dateOfLastDownload = mediator.getDownloadDate();

        String title = "No Protocol Found";
        if (dateOfLastDownload != null) {
            title = StringHelper.formatName(mediator.getDisplayName()) + " Protocol";
        }

        return title;
    }

    @Override
    public void onResume() {
        super.onResume();

        mediator.getDownloadDate();

        String title = getTitle();

        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(title);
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
        public void showSettings();
    }

}
