/*
 * A Button whose setColor paints the given color string as its background, with black text when
 * its luminance exceeds 0.5 and white text otherwise.
 */
package com.mx.dialogplugin.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * 弹窗按钮，主题颜色作底色，文字按底色深浅取白或黑
 */
public class FeatureButton extends Button {

    public FeatureButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(String color) {
        int background = Color.parseColor(color);
        setBackgroundColor(background);
        setTextColor(Color.luminance(background) > 0.5f ? Color.BLACK : Color.WHITE);
    }
}
