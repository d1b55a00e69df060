package com.torbenix.ejoysdk.browser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torbenix.ejoysdk.LuaCall;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class BrowserWebView extends WebView {
    /**
     * The request code that BrowserDialogFragment.onActivityResult checks to route the chooser
     * result back here.
     */
    public static final int FILE_CHOOSER_RESULT_CODE = 10001;
    /**
     * Event type codes passed to LuaCall.sendWebViewEvent: JSARGS_EVENT for notifyLua calls,
     * CLOSE_EVENT on dismissal, and URL_REDIRECT on each page start.
     */
    private static int JSARGS_EVENT = 0;
    private static int CLOSE_EVENT = 1;
    private static int URL_REDIRECT = 2;

    private BrowserInjection injection = null;
    /**
     * True in compact mode: the view starts transparent and hidden, and a page may get a
     * transparent background through its injection item.
     */
    private boolean transparentable = false;
    private String closeEventData = "";

    private DialogFragment dialogFragment;
    /**
     * Only one of these two is set at a time, depending on which chooser callback the platform
     * used.
     */
    private ValueCallback<Uri> legacyFilePathValueCallback;
    private ValueCallback<Uri[]> modernFilePathCallback;

    private onPageStatusChangeListener onPageStatusChangeListener;

    @SuppressLint("SetJavaScriptEnabled")
    public BrowserWebView(DialogFragment dialogFragment, boolean transparentable, String closeEventData) {
        super(dialogFragment.getActivity());
        this.dialogFragment = dialogFragment;
        this.transparentable = transparentable;
        this.closeEventData = closeEventData;
        this.initSettings();
        this.initWebViewClient();
        this.initWebChromeClient();

        // Stays hidden until onPageFinished shows it, so the spinner behind it is visible while
        // the first page loads.
        if (transparentable) {
            this.setBackgroundColor(Color.TRANSPARENT);
            this.setVisibility(GONE);
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            BrowserWebView.setWebContentsDebuggingEnabled(false);
    }
    public void setInjection(BrowserInjection injection) {
        this.injection = injection;
    }
    @SuppressLint("SetJavaScriptEnabled")
    private void initSettings() {
        WebSettings webSettings = this.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
    }
    private void initWebViewClient() {
        this.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets this WebView load every link itself.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each page start, including redirects, is reported to Lua first. The background
                // is then transparent only in compact mode when the host's item has "transparent":
                // true, and white otherwise.
                jsUrlRedirectNotifyLua(url, new JSONObject());
                if(isUrlTransparentable(url)) {
                    BrowserWebView.this.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    BrowserWebView.this.setBackgroundColor(Color.WHITE);
                }
                if(onPageStatusChangeListener != null)
                    BrowserWebView.this.onPageStatusChangeListener.onStarted(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Reveals a view that compact mode hid at construction; a view that is already
                // visible is unaffected.
                BrowserWebView.this.setVisibility(VISIBLE);
                if(onPageStatusChangeListener != null)
                    BrowserWebView.this.onPageStatusChangeListener.onFinished(url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // A failed load is reported through onFinished so that the dialog hides its
                // spinner.
                BrowserWebView.this.setBackgroundColor(Color.WHITE);
                if(onPageStatusChangeListener != null)
                    BrowserWebView.this.onPageStatusChangeListener.onFinished(failingUrl);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures count. Below API 21 the version check is true, so
                // isForMainFrame, which exists only from that level, is never called.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || request.isForMainFrame()) {
                    BrowserWebView.this.setBackgroundColor(Color.WHITE);
                    if (onPageStatusChangeListener != null)
                        BrowserWebView.this.onPageStatusChangeListener.onFinished(request.getUrl().toString());
                }
            }
        });
    }

    private boolean isUrlTransparentable(String url) {
        boolean value = false;
        if(transparentable) {
            // With no item for the host, or no "transparent" key in it, the result is false.
            JSONObject urlItem = this.injection.getItemByUrl(url);
            if (urlItem != null) {
                value = urlItem.optBoolean("transparent", false);
            }
        }
        return value;
    }

    public void setOnPageChangeStatusListener(onPageStatusChangeListener onPageStatusChangeListener) {
        this.onPageStatusChangeListener = onPageStatusChangeListener;
    }

    interface  onPageStatusChangeListener {
        void onStarted(String url);
        void onFinished(String url);
        void onError(String url);
    }

    public void initWebChromeClient() {
        this.setWebChromeClient(new WebChromeClient() {
            // Builds the prompt reply {"retval": ..., "error": ...}. JSONObject.put with a null
            // value removes the key, so a successful call has no "error" field and a failed one
            // has no "retval".
            private String createJsPromptText(JSONObject retval, String error) {
                JSONObject jsonObject = new JSONObject();

                try {
                    jsonObject.put("retval", retval);
                    jsonObject.put("error", error);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return jsonObject.toString();
            }
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                if(message.startsWith("jsinterface://")) {
                    JSONObject retval = null;
                    String error = null;
                    String name;
                    JSONObject args;
                    // The bridge works only on pages whose host has an injection item; other pages
                    // get an error reply and no call is made.
                    if(BrowserWebView.this.injection.getItemByUrl(url) == null) {
                        result.confirm(createJsPromptText(null, "not allow in current domain"));
                    } else {
                        try {
                            JSONObject funJson = new JSONObject(defaultValue);
                            name = funJson.getString("name");
                            // A missing "name" is a parse error and is answered at once, while
                            // "args" is optional and is null when absent.
                            args = funJson.optJSONObject("args");
                        } catch (JSONException e) {
                            result.confirm(createJsPromptText(null, e.toString()));
                            return true;
                        }
                        try {
                            retval = BrowserWebView.this.jsMethodDispatch(name,url,args);
                        } catch (Exception e) {
                            error = e.toString();
                        }
                        result.confirm(createJsPromptText(retval, error));
                    }
                    return true;
                }
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }

            /**
             * Legacy file chooser callback.
             */
            public void openFileChooser(ValueCallback<Uri> filePathCallback, String acceptType) {
                // Each chooser callback stores its own callback and clears the other one, so
                // onFileChooserActivityClose answers only the latest request.
                BrowserWebView.this.legacyFilePathValueCallback = filePathCallback;
                BrowserWebView.this.modernFilePathCallback = null;
                BrowserWebView.this.openFileChooserActivity();
            }

            /**
             * Legacy file chooser callback with capture hint.
             */
            @SuppressWarnings("unused")
            public void openFileChooser(ValueCallback<Uri> filePathCallback, String acceptType, String capture) {
                BrowserWebView.this.legacyFilePathValueCallback = filePathCallback;
                BrowserWebView.this.modernFilePathCallback = null;
                BrowserWebView.this.openFileChooserActivity();
            }

            /**
             * Modern file chooser callback.
             * {@link FileChooserParams} contains all options.
             * */
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                BrowserWebView.this.legacyFilePathValueCallback = null;
                BrowserWebView.this.modernFilePathCallback = filePathCallback;
                BrowserWebView.this.openFileChooserActivity();
                // Returning true tells the WebView that this handler has taken filePathCallback
                // and will call it.
                return true;
            }
        });
    }

    private void openFileChooserActivity() {
        // Opens a system chooser for openable images. Starting it from the fragment sends the
        // result to BrowserDialogFragment.onActivityResult.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        this.dialogFragment.startActivityForResult(Intent.createChooser(intent, ""), FILE_CHOOSER_RESULT_CODE);
    }

    public void onFileChooserActivityClose(int resultCode, Intent data) {
        if (this.modernFilePathCallback != null) {
            // A cancelled pick delivers null, meaning no file was chosen; an OK result wraps the
            // single Uri from data.getData() in an array.
            if (resultCode != Activity.RESULT_OK) {
                this.modernFilePathCallback.onReceiveValue(null);
            } else {
                Uri result = data.getData();
                this.modernFilePathCallback.onReceiveValue(new Uri[]{result});
            }
        }
        if (this.legacyFilePathValueCallback != null) {
            if (resultCode != Activity.RESULT_OK) {
                this.legacyFilePathValueCallback.onReceiveValue(null);
            } else {
                Uri result = data.getData();
                this.legacyFilePathValueCallback.onReceiveValue(result);
            }
        }
    }

    public void closeBrowser() {
        // Dismissing the dialog triggers BrowserDialogFragment.onDismiss, which sends the close
        // event and destroys this view.
        Dialog dialog = this.dialogFragment.getDialog();
        if(dialog != null)
            dialog.dismiss();
    }
    public void sendCloseBrowserEvent() {
        // The payload carries the current URL, the type "close" and the closeEventData string from
        // the options.
        JSONObject result = new JSONObject();
        try {
            result.put("url", this.getUrl());
            result.put("type", "close");
            result.put("args", this.closeEventData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LuaCall.sendWebViewEvent(BrowserWebView.CLOSE_EVENT, result, null);
    }
    private JSONObject jsMethodDispatch(String name, String url, JSONObject args) throws Exception {
        JSONObject retval;
        // Maps the bridge names to their handlers; any other name throws, and onJsPrompt turns
        // that into an error reply.
        switch (name) {
            case "getStartupData":
                retval = this.jsGetStartupData(url);
                break;
            case "closeBrowser":
                retval = this.jsCloseBrowser();
                break;
            case "notifyLua":
                retval = this.jsNotifyLua(url, args);
                break;
            case "transparentBackground":
                retval = this.jsTransparentBackground(url);
                break;
            default:
                throw new Exception("Not Support native function name");
        }
        return retval;
    }
    private JSONObject jsGetStartupData(String url) throws Exception {
        JSONObject urlItem = this.injection.getItemByUrl(url);
        // Returns the item's "startupData" object; if that key is missing, optJSONObject gives
        // null and the reply has no retval.
        return urlItem == null ? new JSONObject() : urlItem.optJSONObject("startupData");
    }
    private JSONObject jsCloseBrowser() throws Exception {
        this.closeBrowser();
        return new JSONObject();
    }
    private JSONObject jsNotifyLua(String url, JSONObject args) throws Exception {
        // Passes the page's args to Lua as a JSARGS_EVENT, together with the URL and the host's
        // injection item.
        JSONObject result = new JSONObject();
        result.put("url", url);
        result.put("item", this.injection.getItemByUrl(url));
        result.put("args", args);
        LuaCall.sendWebViewEvent(BrowserWebView.JSARGS_EVENT, result, null);
        return new JSONObject();
    }
    private void jsUrlRedirectNotifyLua(String url, JSONObject args) {
        JSONObject result = new JSONObject();
        // Exceptions are caught and printed, so a failure here does not stop onPageStarted from
        // setting the background and notifying the listener.
        try {
            result.put("url", url);
            result.put("item", this.injection.getItemByUrl(url));
            result.put("args", args);
            LuaCall.sendWebViewEvent(BrowserWebView.URL_REDIRECT, result, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private JSONObject jsTransparentBackground(String url) throws Exception {
        // Applies the same rule as onPageStarted and tells the page whether it got a transparent
        // background, for example {"transparentable": false} outside compact mode.
        boolean result = this.isUrlTransparentable(url);
        if(result) {
            this.setBackgroundColor(Color.TRANSPARENT);
        } else {
            this.setBackgroundColor(Color.WHITE);
        }
        JSONObject retval = new JSONObject();
        retval.put("transparentable", result);
        return retval;
    }
}
