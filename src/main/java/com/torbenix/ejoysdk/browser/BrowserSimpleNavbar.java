/*
 * Builds the standard navigation bar, a white horizontal strip with the page title on the left and
 * a "×" close button on the right. The constructor adds the title before the button, and that
 * order sets their left-to-right placement. setTitle and the close listener go straight to these
 * two views.
 */
package com.torbenix.ejoysdk.browser;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BrowserSimpleNavbar extends LinearLayout implements BrowserNavbar {
    private TextView titleLabel;
    private TextView closeButton;

    public BrowserSimpleNavbar(Activity activity) {
        super(activity);
        initSelf();
        initTitleTextView();
        initCloseButton();
    }
    private void initSelf() {
        this.setBackgroundColor(Color.WHITE);
        this.setOrientation(HORIZONTAL);
        this.setGravity(Gravity.CENTER_VERTICAL);

        // The vertical padding is p, the dp2px result for 4, and the horizontal padding is twice
        // that.
        int p = BrowserUtils.dp2px(getContext(), 4.0F);
        this.setPadding(2 * p, p, 2 * p, p);
    }
    private void initTitleTextView() {
        int titleSize = BrowserUtils.sp2px(getContext(), 8.0F);
        this.titleLabel = new TextView(getContext());
        this.titleLabel.setTextSize(titleSize);
        // Weight 1 lets the title take all the width the button leaves free. A long title is cut
        // to one line that ends in an ellipsis.
        this.titleLabel.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0F));
        this.titleLabel.setSingleLine(true);
        this.titleLabel.setEllipsize(TextUtils.TruncateAt.END);
        this.titleLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        this.titleLabel.setText("");
        this.addView(this.titleLabel);
    }
    private void initCloseButton() {
        int closeSize = BrowserUtils.sp2px(getContext(), 14.0F);
        this.closeButton = new TextView(getContext());
        // Weight 0 keeps the button at the width of its own text, at the right edge.
        this.closeButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.0F));
        this.closeButton.setTextSize(closeSize);
        this.closeButton.setText("\u00d7");
        this.closeButton.setGravity(Gravity.CENTER);

        this.addView(this.closeButton);
    }

    @Override
    public void setTitle(String title) {
        this.titleLabel.setText(title);
    }

    @Override
    public void setOnCloseButtonClickListener(View.OnClickListener listener) {
        this.closeButton.setOnClickListener(listener);
    }
}
