/*
 * Builds a keypad from a symbol array with a given column count, and edits an attached PinScreen's
 * PIN when a cell is tapped. init rebuilds the whole layout. Each createCell call takes the next
 * symbol, so mCells and mSymbols line up index for index. A tap reads the cell's tag: the
 * backspace symbol removes the last character, an empty tag does nothing, and any other symbol is
 * appended. Taps have no effect until mPinScreen is set.
 */
package com.syvotia.android.client.ui.account;

import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvotia.android.client.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Numeric keypad that edits mPinScreen's PIN. Cells are laid out in rows with thin bars between rows and
 * between the cells of a row.
 */
public class PinDial extends LinearLayout {

    List<DialCell> mCells = new ArrayList<>();

    /**
     * The "\b" symbol marks the backspace cell. It is matched by string equality and shown as an
     * icon instead of text.
     */
    private static final String DEFAULT_BACKSPACE = "\b";
    private static final int DEFAULT_BACKSPACE_DRAWABLE = R.drawable.pin_left_arrow;
    /**
     * Twelve symbols in 3 columns give 4 rows. The empty-string cell does nothing, because the
     * click handler returns on empty tags.
     */
    private static final String[] DEFAULT_SYMBOLS = {"1", "2", "3",
                                                     "4", "5", "6",
                                                     "7", "8", "9",
                                                     "", "0", DEFAULT_BACKSPACE};
    private static final int DEFAULT_COLUMNS = 3;

    public PinDial(Context context) {
        super(context);
        init(context);
    }

    public PinDial(Context context, AttributeSet attrs) {
        super(context,attrs);
        init(context);
    }

    /**
     * These field initializers, along with sdp_1 and listener further down, run after super() and
     * before the constructor calls init, so they are already set when the cells are built.
     */
    String mBackspace = DEFAULT_BACKSPACE;
    int mBackspaceDrawable = DEFAULT_BACKSPACE_DRAWABLE;
    String[] mSymbols = DEFAULT_SYMBOLS;
    int mColumns = DEFAULT_COLUMNS;
    int mHorizontalMargin = 85;
    int mVerticalMargin = 45;
    int mTextSize = 20;
    float mIconRatio = 0.7f;

    public void init(Context context) {
        init(context, DEFAULT_COLUMNS, DEFAULT_SYMBOLS);
    }

    /**
     * Rows are found by integer division, so symbols beyond rows*columns get no cell. Example: 12
     * symbols and 3 columns give 4 rows and 3 horizontal bars.
     */
    public void init(Context context, int columns, String[] symbols) {
        setOrientation(VERTICAL);
        // Removing the views and clearing mCells lets init run again, and restarts symbol indexing
        // at the first symbol.
        removeAllViews();
        mCells.clear();
        mSymbols = symbols;
        mColumns = columns;
        int rows = symbols.length / columns;

        // Bars between rows are 1 px tall, with a width taken from the _250sdp dimension.
        LayoutParams bar_h = new LayoutParams((int)getResources().getDimension(R.dimen._250sdp), 1);
        addView(createRow(context));
        for (int i = 0; i < rows - 1; i++) {
            addView(createBar(context), bar_h);
            addView(createRow(context));
        }
    }

    public LinearLayout createRow(Context context) {
        // Bars between cells are 1 px wide and fill the row's height.
        final LayoutParams bar_v = new LayoutParams(1, LayoutParams.MATCH_PARENT);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.addView(createCell(context));
        for (int i = 0; i < mColumns - 1; i++) {
            row.addView(createBar(context), bar_v);
            row.addView(createCell(context));
        }
        return row;
    }

    public RelativeLayout createCell(Context context) {
        DialCell cell = new DialCell(context);
        cell.init(context,
                          mHorizontalMargin,
                          mVerticalMargin,
                          mTextSize);
        // Cell n gets mSymbols[n], where n is the number of cells made so far. The tag is what the
        // click handler acts on.
        cell.setText(mSymbols[mCells.size()]);
        cell.setTag(mSymbols[mCells.size()]);
        mCells.add(cell);
        cell.setOnClickListener(listener);
        return cell;
    }

    public View createBar(Context context) {
        View bar = new View(context);
        bar.setBackgroundColor(getResources().getColor(R.color.zynapp_white_30_alpha));
        return bar;
    }

    /**
     * Pixel size of one sdp unit; margins, text size and icon size are multiplied by it.
     */
    private float sdp_1 = getResources().getDimension(R.dimen._1sdp);

    /**
     * Resizes the margin spacer of each existing cell, in sdp units, by changing its layout params
     * in place. The stored values are used only by cells built in a later init.
     */
    public void setMargins(int h, int v) {
        for (DialCell cell : mCells) {
            cell.mMargin.getLayoutParams().width = (int) (sdp_1 * h);
            cell.mMargin.getLayoutParams().height = (int) (sdp_1 * v);
        }
        mHorizontalMargin = h;
        mVerticalMargin = v;
    }

    /**
     * Changes only the labels of existing cells, in order, and leaves their tags alone, so taps
     * still act on the symbols set when the cells were created. symbols must have at least as many
     * entries as there are cells.
     */
    public void setSymbols(String[] symbols) {
        mSymbols = symbols;
        int i = 0;
        for (DialCell cell : mCells)
            cell.setText(symbols[i++]);
    }

    public PinScreen mPinScreen;
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Example: with PIN "12", tapping "3" gives "123" and then backspace gives "12";
            // backspace on an empty PIN returns early.
            String tag = (String)v.getTag();
            if (tag == null || tag.isEmpty() || mPinScreen == null) return;
            String cur = mPinScreen.getPin();
            if (mBackspace.equals(tag)) {
                if (cur.isEmpty()) return;
                mPinScreen.setPin(cur.substring(0, cur.length() - 1));
            } else
                mPinScreen.setPin(cur + tag);
        }
    };

    private class DialCell extends RelativeLayout {
        public DialCell(Context context) {
            super(context);
        }

        public DialCell(Context context, AttributeSet attributeSet) {
            super(context, attributeSet);
        }

        public TextView mText;
        public ImageView mIcon;
        public View mMargin;

        public void init(Context context, int horizontal_margin, int vertical_margin, int text_size) {

            // The margin spacer sets the cell's size, and the text and icon are centered over it.
            // The icon is a square of text_size*mIconRatio sdp, for example 20*0.7 = 14 sdp.
            LayoutParams  margin = new LayoutParams(((int)(sdp_1 * horizontal_margin)), ((int)(sdp_1 * vertical_margin)));

            LayoutParams center_text = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            center_text.addRule(CENTER_IN_PARENT, -1);

            LayoutParams center_icon = new LayoutParams(((int)(sdp_1 * text_size * mIconRatio)), ((int)(sdp_1 * text_size * mIconRatio)));
            center_icon.addRule(CENTER_IN_PARENT, -1);

            mText = new TextView(context);
            mText.setTypeface(ResourcesCompat.getFont(context, R.font.proximanova_regular));
            // The size is given in pixels, so scaling by sdp_1 is not applied a second time.
            mText.setTextSize(TypedValue.COMPLEX_UNIT_PX, sdp_1 * text_size);
            mText.setTextColor(getResources().getColor(R.color.zynapp_white));

            mIcon = new ImageView(context);
            mIcon.setVisibility(GONE);
            mIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            addView(mMargin = new View(context), margin);
            addView(mText, center_text);
            addView(mIcon, center_icon);
        }

        /**
         * The backspace symbol hides the text and shows the icon; every other symbol shows the
         * text and hides the icon.
         */
        public void setText(String str) {
            mText.setText(str);
            if (mBackspace.equals(str)) {
                mText.setVisibility(GONE);
                mIcon.setImageDrawable(getResources().getDrawable(mBackspaceDrawable));
                mIcon.setVisibility(VISIBLE);
            } else {
                mText.setVisibility(VISIBLE);
                mIcon.setVisibility(GONE);
            }
        }
    }
}
