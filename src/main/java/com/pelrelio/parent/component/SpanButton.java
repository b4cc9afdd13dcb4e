package com.pelrelio.parent.component;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/** Button that shows a second text while it is pressed. */
public class SpanButton extends AppCompatButton {

    private CharSequence textPressed;
    private CharSequence textNormal;

    public SpanButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextPressed(CharSequence text) {
        textPressed = text;
    }

    @Override
    public void setPressed(boolean pressed) {
        if (textPressed != null && pressed != isPressed()) {
            if (pressed) {
                textNormal = getText();
                setText(textPressed);
            } else if (textNormal != null) {
                setText(textNormal);
            }
        }
        super.setPressed(pressed);
    }
}
