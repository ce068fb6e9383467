package com.rennotia.emsprotocols;

import android.os.Bundle;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Android's WebView answers restoreState(null) with null; Robolectric's shadow throws. This makes
 * the host behave as Android does (registered for every run in robolectric.properties).
 */
@Implements(WebView.class)
public class NullBundleWebViewShadow extends ShadowWebView {
    @Implementation
    @Override
    protected WebBackForwardList restoreState(Bundle inState) {
        return inState == null ? null : super.restoreState(inState);
    }
}
