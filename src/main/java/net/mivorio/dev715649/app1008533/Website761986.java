/*
 * Hosts one WebView screen. onCreate sets up the view with a ChromeClient for database quota and
 * geolocation prompts and a PageClient for navigation, errors and the refresh indicator. It then
 * loads an asset page, restores saved state, or loads a default URL. PageClient.handleUrl decides
 * for each link whether the WebView loads it (returns false) or it is consumed and passed to
 * another app (returns true), and records the last handled link in lastOpenedUrl so an about:blank
 * navigation can replay it. Geolocation prompts that need runtime permission park their callback
 * and origin in fields that onRequestPermissionsResult answers and clears.
 */
package net.mivorio.dev715649.app1008533;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

/**
 * Displays a web page in a WebView and hands non-web links over to other apps.
 */
public class Website761986 extends MivorioActivity {
    /**
     * Fetched from SessionTracker in onCreate while it still holds -1.
     */
    int sessionId = -1;
    /**
     * URL of the last page load that did not start with about:blank. It is the target for refresh
     * and retry, and it decides whether a load error concerns the current page.
     */
    private String currentUrl;
    private int sessionIdDefault = -1;
    /**
     * Static, so every instance shares it. It is queried with the key "material" to decide whether
     * a parent screen is reachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * True between onResume and onPause. The offline dialog is only shown while it holds.
     */
    private boolean resumed;
    WebView webView;
    /**
     * Set when the options menu is created and null before that, so every use checks it first.
     */
    MenuItem refreshItem;
    /**
     * While false, sms and smsto links go through launchUriWithScheme and the external-handling
     * branch of handleUrl is skipped.
     */
    private boolean externalHandling = false;
    /**
     * Lets a menu created in the middle of a load start with the progress spinner already showing.
     */
    private boolean pageLoading = false;
    /**
     * While false, geolocation is not enabled in the WebView settings and every page prompt is
     * denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives all five zoom and viewport settings applied in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Pending geolocation prompt: the callback and origin wait here until the permission answer
     * arrives, then onRequestPermissionsResult clears them.
     */
    private GeolocationPermissions.Callback locationCallback = null;
    private String locationOrigin = null;
    /**
     * Both location permissions are requested together, always under request code 1.
     */
    private static String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION };

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website761986_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Calls a public no-argument WebView method by name through reflection. A missing method, an
     * access failure or an exception thrown inside the method is ignored. Nothing happens while
     * webView is null, for example after onRenderProcessGone dropped it.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null)
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {

            }
    }

    final class ChromeClient extends WebChromeClient {

        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Website761986.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(Website761986.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Both permissions are already granted, so the origin is allowed without
                    // retaining the decision (third argument false).
                    callback.invoke(origin, true, false);
                } else {
                    // Stored in fields because the answer arrives later, either in the dialog
                    // listeners or in onRequestPermissionsResult.
                    Website761986.this.locationCallback = callback;
                    Website761986.this.locationOrigin = origin;
                    // If the system suggests a rationale for either permission, a dialog explains
                    // first. OK then requests the permissions, while Cancel or dismissing the
                    // dialog denies the origin.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website761986.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website761986.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String location_permission_request = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener callbackListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website761986.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        locationCallback.invoke(locationOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(Website761986.this);
                        builder.setMessage(location_permission_request);
                        builder.setPositiveButton(android.R.string.ok, callbackListener);
                        builder.setNegativeButton(android.R.string.cancel, callbackListener);
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                locationCallback.invoke(locationOrigin, false, false);
                            }
                        });
                        builder.create().show();
                    } else {
                        // No rationale is needed, so both permissions are requested straight away.
                        ActivityCompat.requestPermissions(Website761986.this, locationPermissions, 1);
                    }
                }
            } else {
                // Geolocation is disabled, so every origin is denied.
                callback.invoke(origin, false, false);
            }
        }

    }

    /**
     * Tracks page loads for the refresh spinner and currentUrl, reacts to load errors, and routes
     * every navigation through handleUrl.
     */
    final class PageClient extends WebViewClient {
        /**
         * Last link handleUrl processed, whether it was loaded in place or handed to another app.
         * An about:blank navigation replays it.
         */
        String lastOpenedUrl = "";

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Destroys and drops the crashed WebView so later code sees null. Returning true tells
            // the system the crash was handled, so the process is not killed.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }

            return true;
        }

        /**
         * Called for every load error. It blanks the page and, when the screen is in the
         * foreground, offers to retry currentUrl.
         */
        private void showOfflineDialog(final WebView webView, String url) {
            // Only a failure of the current page blanks the view and offers a retry.
            if (currentUrl != null && currentUrl.equals(url)) {
                // onPageStarted ignores about:blank, so currentUrl still points at the failed page
                // for Retry. onPageFinished then clears history so Back does not land on the blank
                // page.
                webView.loadUrl("about:blank");

                // While paused or finishing, no dialog appears and the view just stays blank.
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Website761986.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (currentUrl != null) {
                                // currentUrl is read at click time, so Retry loads whatever page
                                // was last started.
                                webView.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            // The older callback passes only the failing URL, which showOfflineDialog compares
            // with currentUrl.
            showOfflineDialog(webView, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // This callback also reports failed subresources. Only a failing URL equal to
            // currentUrl blanks the page.
            showOfflineDialog(webView, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The about:blank loaded after errors must not replace currentUrl, or refresh and
            // retry would reload the blank page.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            // Shows the spinner if the menu already exists. Otherwise onCreateOptionsMenu shows it
            // later based on pageLoading.
            startRefreshing();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                MenuItemCompat.setActionView(refreshItem, null);
            }
            // Flushes cookies to storage after each finished page.
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                // Removes the failed page and the blank page from Back history.
                view.clearHistory();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            // Empty URLs are swallowed.
            if (urlString == null || urlString.equals("")) {
                // Returning true cancels the navigation, so the WebView loads nothing.
                lastOpenedUrl = urlString;
                return true;
            }

            return handleUrl(view, Uri.parse(urlString));
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onLoadResource(WebView webView, String urlString) {
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        /**
         * Records the URI as the last opened link before trying, then starts an activity for the
         * action. Any exception returns false and shows a toast, unless the message id is 0. The
         * callers in handleUrl ignore the result.
         */
        private boolean launchIntent(String action, Uri intentUri, int failedMessageResourceId) {
            lastOpenedUrl = intentUri.toString();
            try {
                startActivity(new Intent(action, intentUri));
                return true;
            } catch (Exception e) {
                if (failedMessageResourceId != 0) {
                    Toast.makeText(getApplicationContext(),
                            failedMessageResourceId, Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }

        /**
         * Like launchIntent, but the intent is built by LinkOpener from the URI and its original
         * scheme, and a failure always shows the generic toast.
         */
        private boolean launchUriWithScheme(Uri intentUri, String origScheme) {
            lastOpenedUrl = intentUri.toString();
            try {
                startActivity(LinkOpener.createSchemeIntent(intentUri, origScheme));
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(),
                        R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * Returns false to let the WebView load the URI and true when the URI is consumed. Checks
         * run in order: app links, then fixed schemes, then the external-handling branch, then two
         * special URLs, and finally a plain load. Fixed-scheme URIs pass through
         * UriTransformer.transform with a numeric argument before launching.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();

            // App links are always consumed, even when opening fails. In that case a toast shows
            // the display URL.
            if (UriUtils.isAppLink(uri)) {
                if (!LinkOpener.openAppLink(Website761986.this, uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                                    UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastOpenedUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // tel links are turned into a dial URI and opened with ACTION_DIAL. The link
                // counts as handled whether or not a dialer exists.
                launchIntent(Intent.ACTION_DIAL, UriTransformer.transform(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // Reached only while externalHandling is false. With it true, sms links fall
                // through to the external-handling branch.
                launchUriWithScheme(UriTransformer.transform(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriTransformer.transform(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriTransformer.transform(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriTransformer.transform(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriTransformer.transform(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (externalHandling) {
                // Applies only when externalHandling is set: web URIs load in place and any other
                // scheme is converted and opened outside.
                Uri finalUri = null;
                String finalUrl = null;
                try {
                    // Web URLs stay in the WebView; everything else is opened outside.
                    if (UriUtils.isWebUri(uri)) {
                        lastOpenedUrl = urlString;
                        return false;
                    } else {
                        finalUri = UriTransformer.toExternalUri(uri);
                    }

                    finalUrl = finalUri.toString();

                    try {
                        // A missing handler only produces a toast. The link is still reported as
                        // handled.
                        LinkOpener.openUrl(view.getContext(), finalUrl);
                    } catch (ActivityNotFoundException ane) {
                        Toast.makeText(getApplicationContext(),
                                R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastOpenedUrl = finalUrl;

                    return true;
                } catch (Exception e) {
                }

                // Reached only after an exception above. The failure toast shows the converted URI
                // when conversion succeeded and the original otherwise, and lastOpenedUrl follows
                // the same choice.
                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                                    UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    lastOpenedUrl = urlString;
                } else if (finalUri != null) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                                    UriUtils.getDisplayUrl(finalUri)), Toast.LENGTH_SHORT).show();
                    lastOpenedUrl = finalUrl;
                } else {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                                    UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    lastOpenedUrl = urlString;
                }

                return true;
            } else if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(urlString)) {
                // onReceivedError() may load "about:blank" to clear the WebView.
                Uri lastUri = Uri.parse(lastOpenedUrl);
                // Decides using the scheme of the last handled link rather than about:blank's own
                // scheme.
                if (lastUri != null) {
                    scheme = lastUri.getScheme();
                }
                // Example: after a mailto link was handed out, lastOpenedUrl holds that mailto
                // URI, so a following about:blank navigation reopens the mail app instead of
                // leaving a blank page.
                if ("mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) ||
                        "market".equals(scheme) ||
                        "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme)) {
                    // A previously handled non-web link is handled again instead of being loaded in the WebView.
                    handleUrl(view, lastUri);
                } else {
                    // Otherwise the last web URL is loaded again, and the blank navigation itself
                    // is cancelled by returning true.
                    view.loadUrl(lastOpenedUrl);
                }

                return true;
            }

            // Any other URL is recorded and left to the WebView.
            lastOpenedUrl = urlString;

            return false;
        }
    }

    /**
     * Clients and settings are applied before any loadUrl or restoreState, so the first page
     * already uses them.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (sessionId == -1) {
            sessionId = SessionTracker.getSessionId(this);
        }

        setToolbarTitle(R.string.Website761986_activity_title);

        // Must run before PageClient, onPause and onResume call CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);
        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);

        // Web databases are kept under the app's private data directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

        webView.getSettings().setDomStorageEnabled(true);

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.setAcceptFileSchemeCookies(true);
        // Mixed-content mode and third-party cookies exist only from Lollipop, so older devices
        // skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is offered to an app registered for its URL and MIME type. If none exists,
        // LinkOpener opens the plain URL instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimeType,
                                        long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    LinkOpener.openUrl(webView.getContext(), url);
                }
            }
        });
        Intent intent = getIntent();
        String navigationPage = "";
        if (intent != null) {
            navigationPage = intent.getStringExtra("net.mivorio.dev715649.app1008533.NAVIGATION_PAGE");
        }
        if (navigationPage != null && !navigationPage.equals("")) {
            webView.loadUrl("file:///android_asset/Website761986" + navigationPage);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {

            webView.loadUrl(getString(R.string.Website761986_webview_content));
        }

        // Fills the content ad slot of the layout inflated by setContentView.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdSettings.AdConfig.CONTENT);
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Stores the WebView history so onCreate can restore it when no intent page is given.
            webView.saveState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending geolocation prompt is handled here. Everything else
        // goes to the superclass.
        if (requestCode == 1 && locationCallback != null && locationOrigin != null) {
            boolean granted = true;
            // Granted only if the results are non-empty and every entry is granted. An empty
            // array, as from an interrupted request, counts as denial.
            if (grantResults.length > 0) {
                for (int r : grantResults) {
                    if (r != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            } else {
                granted = false;
            }
            // Answers the parked prompt once, then clears it so a later result cannot reuse it.
            locationCallback.invoke(locationOrigin, granted, false);
            locationCallback = null;
            locationOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    protected final void startRefreshing() {
        if (refreshItem != null) {
            // Replaces the refresh icon with a progress view until onPageFinished removes it.
            MenuItemCompat.setActionView(refreshItem, R.layout.core_refresh_progress);
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first and leaves the screen only when there is none.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // The menu may be created after a load began, so the spinner is shown immediately.
        if (pageLoading) {
            startRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.refresh) {
            if (webView != null) {
                // Reloads currentUrl, which skips about:blank, so after an error the failed page
                // comes back rather than the blank one. reload() is used only before any page has
                // started.
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    public void onPause() {
        super.onPause();
        // Pauses WebView processing through reflection and stops cookie syncing. Clearing resumed
        // suppresses the offline dialog.
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void onResume() {
        super.onResume();
        // Resumes the WebView, restarts cookie syncing and allows the offline dialog again.
        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Reloads the content ad into the same slot as onCreate.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdSettings.AdConfig.CONTENT);
    }
}
