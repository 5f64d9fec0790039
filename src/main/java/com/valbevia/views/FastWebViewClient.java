package com.valbevia.views;

import android.webkit.WebViewClient;

/**
 * Base client of the app's web views. Each screen extends it with its own page handling; it
 * keeps WebViewClient's behaviour, so the String form of shouldOverrideUrlLoading still gets
 * every link.
 */
public class FastWebViewClient extends WebViewClient {
}
