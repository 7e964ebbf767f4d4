/*
 * An image button that shows or hides the text of an attached password field. Each click flips
 * mChecked, switches the field between masked and plain text, and refreshes the drawable state so
 * a state_checked selector can change the icon. Unchecked, the default, means masked.
 * setPasswordField attaches the field and applies the current state at once.
 */
package com.syvotia.android.client.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

/**
 * Toggle password field visibility.
 */
public class PasswordToggleButton extends AppCompatImageView {

    private EditText mPasswordField;

    /**
     * Appended to the view's drawable state while checked.
     */
    private final int[] DRAWABLE_STATE_CHECKED = new int[]{android.R.attr.state_checked};
    private boolean      mChecked              = false;
    private View.OnClickListener mListener     = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mChecked = !mChecked;
            refreshPasswordTransformation();
            refreshDrawableState();
        }
    };

    public PasswordToggleButton(Context context) {
        super(context);
        init();
    }

    public PasswordToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PasswordToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Registers the click listener that toggles the checked state.
     */
    public void init() {
        setOnClickListener(mListener);
    }

    /**
     * Sets EditText field to hide or show password.
     */
    public void setPasswordField(EditText editField) {
        mPasswordField = editField;
        refreshPasswordTransformation();
    }

    /**
     * Updates password transformation state of EditText field.
     * @see #setPasswordField(EditText)
     */
    public void refreshPasswordTransformation() {
        if (mPasswordField == null)
            return;

        // The transformation changes only when it doesn't already match, so repeated refreshes
        // leave the field alone. Checked shows plain text and unchecked masks it.
        if (mChecked && hasPasswordTransformation()) {
            mPasswordField.setTransformationMethod(null);
        } else
        if (!mChecked && !hasPasswordTransformation()) {
            mPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    private boolean hasPasswordTransformation() {
        return mPasswordField != null &&
                (mPasswordField.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        if (mChecked) {
            // Space for the extra state is reserved before merging, because mergeDrawableStates
            // writes into the array it is given.
            return mergeDrawableStates(super.onCreateDrawableState(extraSpace + DRAWABLE_STATE_CHECKED.length), DRAWABLE_STATE_CHECKED);
        } else {
            return super.onCreateDrawableState(extraSpace);
        }
    }
}
