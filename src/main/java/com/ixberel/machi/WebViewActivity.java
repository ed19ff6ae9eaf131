/*
 * In-app browser with its own four-button toolbar in place of the hidden action bar. It loads the
 * URL passed under the "GAY_NEWS_URL" extra. The WebViewClient keeps every link inside this
 * WebView and shows a progress dialog for each load. After each page finishes or fails it calls
 * reloadUI, which enables or disables the prev and next buttons and sets their images from the
 * history. One touch listener drives all the buttons: it swaps images on press and release and
 * runs the action on release.
 */
package com.ixberel.machi;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

public class WebViewActivity extends HandyFragmentActivity {


    private WebView webView;

    private String request;
    private Button closeButton;
    private Button prevButton;
    private Button nextButton;
    private Button openBrowserButton;
    private RelativeLayout controlButtonContainer;


    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // get intent from calling activity

        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // A missing extra becomes an empty string so the log and loadUrl get a non-null value. The
        // extras bundle itself must not be null.
        request = bundle.getString("GAY_NEWS_URL");

        if (request == null) {
            request = "";
        }
        Singleton.log("get url request:" + request);

        // for phone, always set orientation to portrait
        if (!Singleton.isTablet()) {
            // Phones are locked to portrait; tablets keep rotating freely.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }


        // set current view
        setContentView(R.layout.webview);


        // view

        controlButtonContainer = (RelativeLayout)this.findViewById(R.id.controlButtonContainer);
        closeButton = (Button)this.findViewById(R.id.closeButton);
        prevButton = (Button)this.findViewById(R.id.prevButton);
        nextButton = (Button)this.findViewById(R.id.nextButton);
        openBrowserButton = (Button)this.findViewById(R.id.openBrowserButton);

        webView = (WebView) this.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);


        // zoom
        webView.getSettings().setSupportZoom(true);

        webView.getSettings().setBuiltInZoomControls(true);

        webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);

        // callback for webView
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url){
                hideProgressDialog();
                Singleton.log("webView Ready! in onPageFinished");
                // Runs after every finished load, so the prev and next buttons follow the history
                // as it grows or is walked back and forth.
                reloadUI();
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                hideProgressDialog();
                // Errors also update the buttons, so the toolbar never stays in a state from
                // before the failed load.
                showNetworkUnstableToast();
                reloadUI();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Singleton.log("getin: shouldOverrideUrlLoading()");
                showProgressDialog();
                // Returning true after loading the URL here keeps navigation in this WebView
                // instead of handing links to another app. The progress dialog then stays up until
                // onPageFinished or onReceivedError.
                view.loadUrl(url);
                return true;
            }
        });

        webView.loadUrl(request);
        // loadUrl returns before the page arrives, so the dialog opened after it is still up when
        // the client callbacks hide it.
        showProgressDialog();

        // Touch listeners are used instead of click listeners so the button images can change on
        // press and release. The actions run from the ACTION_UP branch of pressButton.
        closeButton.setOnTouchListener(pressButton);
        prevButton.setOnTouchListener(pressButton);
        nextButton.setOnTouchListener(pressButton);
        openBrowserButton.setOnTouchListener(pressButton);

        // The controlButtonContainer buttons replace the action bar for navigation and closing.
        actionBar.hide();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Singleton.log("ArticleActivity: onDestroy");
        super.onDestroy();
    }

    // -------------------------------------------------------------
    //  private section
    // --------------------------------------------------------------

    private void reloadUI() {
        // update button state


        if (webView.canGoForward()) {
            // The enabled state and the image are always set together so the toolbar never looks
            // usable while it is disabled.
            nextButton.setEnabled(true);
            nextButton.setBackgroundResource(R.drawable.browser_icon_next_normal);
        }
        else {
            nextButton.setEnabled(false);
            nextButton.setBackgroundResource(R.drawable.browser_icon_next_disable);
        }

        if (webView.canGoBack()) {
            prevButton.setEnabled(true);
            prevButton.setBackgroundResource(R.drawable.browser_icon_pre_normal);
        }
        else {
            prevButton.setEnabled(false);
            prevButton.setBackgroundResource(R.drawable.browser_icon_pre_disable);
        }
    }

    private void closeAction() {
        finish();
    }

    private void prevAction() {
        // Checked again at action time because the history may have changed since reloadUI last
        // ran.
        if (webView.canGoBack()) {
            Singleton.log("READY TO GO BACK");
            webView.goBack();
        }

    }

    private void nextAction() {
        if (webView.canGoForward()) {
            Singleton.log("READY TO GO FORWORD");
            webView.goForward();
        }
    }

    private void openBrowserAction() {
        // Hands the current page to whichever app handles ACTION_VIEW for its URI; before a page
        // has committed that is the requested URL.
        Uri uri = Uri.parse(webView.getUrl() != null ? webView.getUrl() : request);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(browserIntent);
        } catch (ActivityNotFoundException e) {
            // Without this catch, a device with no app that can view the URI would crash with
            // ActivityNotFoundException; a toast is shown instead.
            showToast(getString(R.string.error_occur_prompt), R.drawable.sad);
        }
    }



    // -------------------------- touch event stuff ------------------------
    View.OnTouchListener pressButton = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // DOWN shows the pressed image, and UP restores the normal image and then runs the
            // action; CANCEL only restores the image.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                switch (v.getId()) {
                    case R.id.closeButton:
                        closeButton.setBackgroundResource(R.drawable.browser_icon_close_click);
                        break;
                    case R.id.prevButton:
                        prevButton.setBackgroundResource(R.drawable.browser_icon_pre_click);
                        break;
                    case R.id.nextButton:
                        nextButton.setBackgroundResource(R.drawable.browser_icon_next_click);
                        break;
                    case R.id.openBrowserButton:
                        openBrowserButton.setBackgroundResource(R.drawable.browser_icon_open_click);
                        break;

                    default:
                        break;
                }
            }
            else if (event.getAction() == MotionEvent.ACTION_UP) {
                switch (v.getId()) {
                    case R.id.closeButton:
                        closeButton.setBackgroundResource(R.drawable.browser_icon_close_normal);
                        closeAction();
                        break;
                    case R.id.prevButton:
                        // The normal image is restored before navigating. Once the new page
                        // finishes, onPageFinished calls reloadUI and corrects prev and next to
                        // match the history.
                        prevButton.setBackgroundResource(R.drawable.browser_icon_pre_normal);
                        prevAction();
                        break;
                    case R.id.nextButton:
                        nextButton.setBackgroundResource(R.drawable.browser_icon_next_normal);
                        nextAction();
                        break;
                    case R.id.openBrowserButton:
                        openBrowserButton.setBackgroundResource(R.drawable.browser_icon_open_normal);
                        openBrowserAction();
                        break;

                    default:
                        break;
                }
            }
            else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                // A cancelled press restores the artwork and runs no action.
                closeButton.setBackgroundResource(R.drawable.browser_icon_close_normal);
                openBrowserButton.setBackgroundResource(R.drawable.browser_icon_open_normal);
                // Prev and next take their images from reloadUI rather than a fixed normal image,
                // so a cancelled press leaves them matching the current history.
                reloadUI();
            }

            // Returning true for ACTION_DOWN is what makes the view receive the later UP or
            // CANCEL. It also consumes every event, so the Buttons' own click handling never runs.
            return true;
        }
    };

}
