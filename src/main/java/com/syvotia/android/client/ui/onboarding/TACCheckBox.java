/*
 * Checkbox drawn as a square outline whose checked state is the visibility of a check-mark image.
 * A tap on the box toggles that image between GONE and VISIBLE; setChecked sets it from outside,
 * and isChecked reads it back.
 */
package com.syvotia.android.client.ui.onboarding;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syvotia.android.client.R;

public class TACCheckBox extends FrameLayout {

	ImageView mCheckMark;

	public boolean isChecked()
	{
		return mCheckMark.getVisibility() == View.VISIBLE;
	}

	public void setChecked(boolean checked)
	{
		mCheckMark.setVisibility(checked?View.VISIBLE:View.GONE);
	}

	public TACCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);

		mCheckMark = new ImageView(context);
		mCheckMark.setImageResource(R.drawable.ob_i_accept_bock);
		addView(mCheckMark);
		mCheckMark.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		mCheckMark.setScaleX(0.8f);
		mCheckMark.setScaleY(0.8f);

		mCheckMark.setVisibility(GONE);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only GONE and VISIBLE are toggled; an INVISIBLE check mark would be left
				// unchanged.
				switch(mCheckMark.getVisibility())
				{
					case GONE:
						mCheckMark.setVisibility(VISIBLE);
						break;
					case VISIBLE:
						mCheckMark.setVisibility(GONE);
						break;
				}
			}
		});
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xFF36314c);
		// Stroke width is 10% of the view width, inset 4 px, and drawn under the check mark.
		paint.setStrokeWidth(getWidth()*0.1f);
		canvas.drawRect(4, 4, getWidth()-4, getHeight()-4, paint);
		super.dispatchDraw(canvas);

	}
}
