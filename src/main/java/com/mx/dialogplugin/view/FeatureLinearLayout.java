/*
 * A LinearLayout whose setColor replaces its background with a white rounded rectangle outlined in
 * the given color.
 */
package com.mx.dialogplugin.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 弹窗根布局，主题颜色作为白底的边框显示
 */
public class FeatureLinearLayout extends LinearLayout {

    public FeatureLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(String color) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        // The 8 dp radius and 3 dp stroke become pixels by density; at density 2.0 that is 16 px
        // and 6 px.
        background.setCornerRadius(8 * getResources().getDisplayMetrics().density);
        background.setStroke((int) (3 * getResources().getDisplayMetrics().density), Color.parseColor(color));
        setBackground(background);
    }
}
