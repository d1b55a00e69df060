/*
 * Lets the dialog set the title and close action on either navbar.
 */
package com.torbenix.ejoysdk.browser;

import android.view.View;

interface BrowserNavbar {
    void setTitle(String title);
    void setOnCloseButtonClickListener(View.OnClickListener listener);
}
