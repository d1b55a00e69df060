/*
 * Builds the compact navigation bar, a horizontal row holding only a round dark close button with
 * a white "×" that floats over the page. The constructor sets up the row and then adds the button.
 * setTitle does nothing, so page titles are not shown in this mode, and the close listener is
 * attached straight to the button.
 */
package com.torbenix.ejoysdk.browser;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BrowserCompactNavbar extends LinearLayout implements BrowserNavbar {
    /**
     * Created by initCloseButton during construction, so it is already set when
     * setOnCloseButtonClickListener can first be called.
     */
    private TextView closeButton = null;
    public BrowserCompactNavbar(Activity activity) {
        super(activity);
        initSelf();
        initCloseButton();
    }
    private void initSelf() {
        this.setOrientation(HORIZONTAL);
        this.setGravity(Gravity.CENTER_VERTICAL);
    }
    private void initCloseButton() {
        this.closeButton = new TextView(getContext());
        this.closeButton.setText("\u00d7");
        this.closeButton.setTextColor(Color.WHITE);
        this.closeButton.setGravity(Gravity.CENTER);
        this.closeButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // The radius of 10 matches the button's half-size set below: rect is the dp2px result for
        // 10, and width and height are 2 × rect, so the rounded rectangle becomes a full circle.
        Drawable drawable = createCircleDrawable(10, 0xff4d4d4d);
        // setBackground exists only from API 16, so older devices use setBackgroundDrawable
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.closeButton.setBackground(drawable);
        } else {
            this.closeButton.setBackgroundDrawable(drawable);
        }

        int rect = BrowserUtils.dp2px(getContext(), 10.0F);
        this.closeButton.setWidth(rect * 2);
        this.closeButton.setHeight(rect * 2);
        this.addView(this.closeButton);
    }

    private Drawable createCircleDrawable(int radius, int color) {
        // The converted radius fills all eight values, which are the x and y radius of each of the
        // four corners; the null inset and inner radii give a solid shape.
        int _radius = BrowserUtils.dp2px(getContext(), radius);
        float[] _outerR = new float[] {_radius, _radius, _radius, _radius,
                _radius, _radius, _radius, _radius};
        RoundRectShape rr = new RoundRectShape(_outerR, null, null);
        ShapeDrawable ds = new ShapeDrawable(rr);
        Paint p = ds.getPaint();
        p.setColor(color);
        p.setStyle(Paint.Style.FILL);
        return ds;
    }
    @Override
    public void setTitle(String title) {

    }
    @Override
    public void setOnCloseButtonClickListener(View.OnClickListener listener) {
        closeButton.setOnClickListener(listener);
    }
}
