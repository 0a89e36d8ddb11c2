package com.mx.dialogplugin.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * 弹窗按钮，主题颜色作底色，白色文字
 */
public class FeatureButton extends Button {

    public FeatureButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(String color) {
        setBackgroundColor(Color.parseColor(color));
        setTextColor(Color.WHITE);
    }
}
