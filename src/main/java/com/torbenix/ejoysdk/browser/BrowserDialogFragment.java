/*
 * Shows a web page in a full-screen dialog with no title and a transparent background, and tears
 * it down on dismiss. onCreate reads the url, option and injection strings. onCreateView builds a
 * BrowserWebView, a compact or simple navbar and a spinner, and wires page events to the spinner
 * and the title. onStart sizes the window and loads the url. A static field holds the instance on
 * screen from show until onDismiss; BrowserOpener uses it to refuse a second browser and to find
 * the one to close.
 */
package com.torbenix.ejoysdk.browser;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class BrowserDialogFragment extends DialogFragment {
    /**
     * Only one browser is tracked, and null means none is showing.
     */
    private static BrowserDialogFragment showingInstance = null;

    private String url = "about:blank";
    private BrowserOption option = null;
    private BrowserInjection injection = null;

    private FrameLayout mainLayout = null;
    private BrowserWebView webView = null;
    private BrowserNavbar navbar = null;
    private ProgressBar progressBar = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initArguments();
    }
    /**
     * The arguments must be set before the fragment is created, and the keys "url", "option" and
     * "injection" must match the ones BrowserOpener puts in the Bundle.
     */
    private void initArguments() {
        Bundle bundle = this.getArguments();
        this.url = bundle.getString("url");
        this.option = new BrowserOption(bundle.getString("option"));
        this.injection = new BrowserInjection(bundle.getString("injection"));
    }
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if(dialog != null) {
            Window window = dialog.getWindow();
            // MATCH_PARENT on both axes together with FLAG_FULLSCREEN makes the dialog cover the
            // whole screen and hides the status bar.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Loads only into a web view that has no page yet, so a restart keeps the page.
            if(this.webView.getUrl() == null)
                this.webView.loadUrl(this.url);
        }
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog =  super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        // requestFeature has to run before the dialog gets its content view, which DialogFragment
        // adds after onCreateDialog returns. The transparent background and the cleared dim flag
        // let see-through pages show the activity behind them.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        return dialog;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        this.progressBar = new ProgressBar(activity);
        this.progressBar.setIndeterminate(true);

        boolean transparentable = this.option.compactMode;
        String closeEventData = option.closeEventData;
        webView = new BrowserWebView(this, transparentable, closeEventData);
        webView.setInjection(this.injection);
        webView.setOnPageChangeStatusListener(new BrowserWebView.onPageStatusChangeListener() {
            @Override
            public void onStarted(String url) {
                progressBar.setVisibility(View.VISIBLE);
                navbar.setTitle(webView.getTitle());
            }
            @Override
            public void onFinished(String url) {
                // onDismiss sets these fields to null, so these checks skip the update once the
                // dialog is gone.
                if(progressBar != null)
                    progressBar.setVisibility(View.GONE);
                if(navbar != null && webView != null)
                    navbar.setTitle(webView.getTitle());

            }
            @Override
            public void onError(String url) {

            }
        });

        progressBar.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The FrameLayout stacks its children in the order they are added. The spinner is at the
        // bottom and the web view sits over it; in compact mode the web view stays hidden until
        // the first page finishes, so the spinner shows through. The navbar floats top-right.
        if(this.option.compactMode) {
            BrowserCompactNavbar navbar = new BrowserCompactNavbar(activity);
            this.navbar = navbar;

            int margin = BrowserUtils.dp2px(activity, 10.0F);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT);
            layoutParams.setMargins(0, margin, margin, 0);
            navbar.setLayoutParams(layoutParams);

            mainLayout = new FrameLayout(activity);
            mainLayout.addView(this.progressBar);
            mainLayout.addView(this.webView);
            mainLayout.addView(navbar);
        } else {
            // Simple mode places the white navbar above the web view in a vertical layout and
            // draws the spinner centred on top of both.
            BrowserSimpleNavbar navbar = new BrowserSimpleNavbar(activity);
            this.navbar = navbar;

            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(navbar);
            layout.addView(webView);

            mainLayout = new FrameLayout(activity);
            mainLayout.addView(layout);
            mainLayout.addView(this.progressBar);
        }

        // Closing goes through dismissDialog, so the teardown in onDismiss runs the same way as
        // for any other dismissal.
        this.navbar.setOnCloseButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });
        return mainLayout;
    }

    public static BrowserDialogFragment getShowingInstance() {
        return showingInstance;
    }
    @Override
    public void show(FragmentManager manager, String tag) {
        // Set once super.show has not thrown, so that an open call made during the same frame
        // already sees this instance.
        super.show(manager, tag);
        BrowserDialogFragment.showingInstance = this;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The close event is sent before destroy because it reads the web view's current URL. The
        // web view is then nulled, so a later dismiss skips this block.
        if(this.webView != null) {
            //fire close event
            this.webView.sendCloseBrowserEvent();
            this.webView.removeAllViews();
            this.webView.destroy();
            this.webView = null;
        }
        this.progressBar = null;
        this.navbar = null;
        this.mainLayout.removeAllViews();

        // Clearing the static instance lets BrowserOpener.open show a new browser.
        BrowserDialogFragment.showingInstance = null;
        super.onDismiss(dialog);
    }

    public void dismissDialog() {
        Dialog dialog = getDialog();
        if(dialog != null)
            dialog.dismiss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // BrowserWebView starts the chooser from this fragment with this request code, so the
        // result arrives here and is passed on to give the chosen file to the page.
        if(requestCode == BrowserWebView.FILE_CHOOSER_RESULT_CODE) {
            this.webView.onFileChooserActivityClose(resultCode, data);
        }
    }
}
