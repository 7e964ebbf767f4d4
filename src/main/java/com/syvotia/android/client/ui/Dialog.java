/*
 * Wraps an AlertDialog around an inflated layout that is pinned 56 dp below the top of the window
 * and is not dismissed by outside taps. The optional ok_click and cancel_click views dim their
 * text while pressed. When tapped, each closes the dialog and passes the tapped view to the same
 * onActionClick listener, so the caller tells them apart by that view.
 */
package com.syvotia.android.client.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.syvotia.android.client.R;

public class Dialog {
  AlertDialog mDialog;
  View mView;

  @SuppressLint("InflateParams")
  public Dialog(Context context, int layoutId, final View.OnClickListener onActionClick) {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    mView = inflater.inflate(layoutId, null);
    // Either lookup may return null; each one is used only inside the touch handler of its
    // matching click view.
    final TextView textCancel = (TextView) mView.findViewById(R.id.text_cancel);
    final TextView textOk = (TextView) mView.findViewById(R.id.text_ok);

    mDialog = new AlertDialog.Builder(context).setView(mView).create();
    Window window = mDialog.getWindow();
    WindowManager.LayoutParams wlp = window.getAttributes();
    wlp.y = (int) ImageUtils.pxFromDp(56);
    wlp.gravity = Gravity.TOP;
    window.setAttributes(wlp);
    mDialog.setCanceledOnTouchOutside(false);

    View okClick = mView.findViewById(R.id.ok_click);
    if (okClick != null) {
      // The tag lets onActionClick reach this wrapper from the view it receives.
      okClick.setTag(this);
      okClick.setOnTouchListener(new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
          if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            textOk.setAlpha(0.2f);
          }
          else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            textOk.setAlpha(1.0f);
          }
          // Returning false leaves the event unconsumed, so the click listener still fires.
          return false;
        }
      });
      mView.findViewById(R.id.ok_click).setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          // Cancel runs before the callback, so the dialog is already closing when onActionClick
          // runs.
          mDialog.cancel();
          onActionClick.onClick(v);
        }
      });
    }

    View cancelClick = mView.findViewById(R.id.cancel_click);
    if (cancelClick != null) {
      cancelClick.setTag(this);
      cancelClick.setOnTouchListener(new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
          if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            textCancel.setAlpha(0.2f);
          }
          else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            textCancel.setAlpha(1.0f);
          }
          return false;
        }
      });
      cancelClick.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          mDialog.cancel();
          onActionClick.onClick(v);
        }
      });
    }
  }

  public android.app.Dialog getDialog() {
    return mDialog;
  }

  public void show() {
    mDialog.show();
  }

  /**
   * Searches the inflated layout rather than the dialog window.
   */
  public final View findViewById(int id) {
    return mView.findViewById(id);
  }
}
