package com.syvotia.android.client.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * The touch layer over a button. It darkens while pressed. Unless it is given its own click
 * listener it stays unclickable, so taps reach the button that holds it.
 */
public class ButtonFrame extends View {

    public ButtonFrame(Context context) {
        super(context);
    }

    public ButtonFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The attributes are the holder's; its id, background and clickability stay with it.
        setId(NO_ID);
        setBackground(null);
        setClickable(false);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // ZynappButton draws this frame itself, so the holder is redrawn as well.
        if (getParent() instanceof View)
            ((View) getParent()).invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isPressed())
            canvas.drawColor(0x33000000);
    }
}
