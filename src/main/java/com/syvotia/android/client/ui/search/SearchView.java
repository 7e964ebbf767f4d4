/*
 * A full-screen search overlay in which a text box drives an autocomplete list and each selection
 * starts a search. Each text change rebuilds the shared mItems list with a free-text entry first,
 * then cached results, and then, after a delay, fresh results from AutoComplete. The inner adapter
 * renders mItems as rows. Choosing a row, pressing the search button or the keyboard's search
 * action hands the query to the current view controller, closes the keyboard and hides the
 * overlay. A frame callback keeps rotating a spinner that shows while results are pending.
 */
package com.syvotia.android.client.ui.search;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.ImageUtils;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.ZynappActivity;
import com.syvotia.android.client.ui.ZynappStyle;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchView extends FrameLayout
    implements Choreographer.FrameCallback
{
  /**
   * Counts frames seen by doFrame, so that only one frame in four moves the spinner.
   */
  int mFrameCount;

  /**
   * Width taken by the list's inset scrollbar, measured as list width minus row width in the row's
   * onLayout; doLayout narrows the search box by it so its right edge lines up with the rows.
   */
  int mScrollBarWidth;

  int mKeyboardHeight;

  SearchBox mSearchBox;

  AutocompleteListView mAutocompleteListView;

  /**
   * Backing data shared by the adapter and the text watcher; after each change the watcher calls
   * notifyDataSetChanged on the adapter.
   */
  ArrayList<AutoComplete.ListItem> mItems = new ArrayList<>();

  /**
   * Height of one autocomplete row, which doLayout also uses as the search box height.
   */
  final int mItemHeight = (int) ImageUtils.pxFromDp(40.f);

  Paint mPaint = new Paint();

  float mSpinnerRotation = 0.f;

  /**
   * Re-posts itself on every frame, so once the constructor posts it, it runs until the view is
   * detached. Only every 4th frame advances the spinner by 30 degrees, which is 12 steps per turn.
   * At 60 frames per second that is 15 steps a second, or one turn every 0.8 s.
   */
  @Override public void doFrame(long frameTimeNanos)
  {
    Choreographer.getInstance().postFrameCallback(this);
    if ((mFrameCount++ % 4) != 0) return;

    // The net effect is that each step leaves the spinner rotated by the new angle, 30 degrees
    // past the last one.
    mSearchBox.mSpinner.setRotation(mSpinnerRotation);
    mSpinnerRotation += 30.f;
    mSearchBox.mSpinner.setRotation(mSpinnerRotation);
    mSearchBox.mSpinner.setScaleX(0.6f);
    mSearchBox.mSpinner.setScaleY(0.6f);
  }

  public SearchView(Context ctx, AttributeSet attrs)
  {
    super(ctx, attrs);

    mSearchBox = new SearchBox(this);

    mAutocompleteListView = new AutocompleteListView(this);

    // Starts the spinner animation at construction; onDetachedFromWindow removes the callback
    // again.
    Choreographer.getInstance().postFrameCallback(this);
  }

  @Override protected void onDetachedFromWindow()
  {
    super.onDetachedFromWindow();
    Choreographer.getInstance().removeFrameCallback(this);
  }

  void closeKeyboard()
  {
    // Focus is cleared before the soft keyboard is hidden, so the edit box no longer holds the
    // input connection.
    mSearchBox.mSearchEdit.clearFocus();

    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    if (imm != null)
    {
      imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }
  }

  void ftsSearch(String text)
  {
    // Splits on single spaces, so runs of spaces give empty tokens: "red  car" becomes ["red", "",
    // "car"], while trailing spaces add nothing.
    String [] tokens = text.split(" ");
    PQFActivity.getCurrentViewController().onExcecuteSearchFTS(tokens);
  }

  /**
   * Packs the four fields of a list item into a filter object, and returns null if JSONException
   * is thrown.
   */
  private JSONObject getFilter_inSearchToken(AutoComplete.ListItem item)
  {
    try
    {
      JSONObject f_data_value = new JSONObject();
      f_data_value.put("displayValue", item.mDisplayValue);
      f_data_value.put("name", item.mName);
      f_data_value.put("category", item.mCategory);
      f_data_value.put("value", item.mValue);
      return f_data_value;
    }
    catch(JSONException e)
    {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Sends a one-element filter list built from the chosen item to the current view controller.
   */
  void tagSearch(AutoComplete.ListItem item)
  {
    ArrayList<JSONObject> filters = new ArrayList<>();
    filters.add(getFilter_inSearchToken(item));

    PQFActivity.getCurrentViewController().onExecuteSearch(filters);
  }

  /**
   * Centres the block made of the search box, a 16 dp gap and the list, at three quarters of the
   * view's width. For example, with a view of 800 x 1600, a row height of 100, a gap of 40 and six
   * items (list height 450): w = 600, x = 100 and y = (1600 - 590) / 2 = 505, so the box spans
   * 505..605 and the list spans 645..1095.
   */
  void doLayout()
  {
    int w = getWidth() * 3 / 4;
    int x = (getWidth() - w) / 2;
    int h = mItemHeight;
    int y = ((getHeight() - (h + 0 + (int) ImageUtils.pxFromDp(16.f) + mAutocompleteListView._getMeasuredHeight())) / 2);

    // The list's size follows _getMeasuredHeight, so it grows and shrinks with the item count on
    // each layout pass.
    mAutocompleteListView.setLayoutParams(new LayoutParams(w, mAutocompleteListView._getMeasuredHeight()));
    mAutocompleteListView.layout(
        x,
        y + h + (int) ImageUtils.pxFromDp(16.f),
        x + w,
        y + h + (int) ImageUtils.pxFromDp(16.f) + mAutocompleteListView._getMeasuredHeight());

    mSearchBox.layout(x, y, x + w - mScrollBarWidth, y + h);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom)
  {
    super.onLayout(changed, left, top, right, bottom);
    doLayout();
  }

  @Override
  protected void dispatchDraw(Canvas canvas)
  {
    // Draws a mostly opaque backdrop (alpha 0xf2) over the whole overlay before the children,
    // hiding most of what lies behind it.
    mPaint.setColor(0xf236314c);
    canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
    super.dispatchDraw(canvas);
  }

  @Override public boolean onTouchEvent(MotionEvent ev)
  {
    super.onTouchEvent(ev);
    Rect r = new Rect();
    Activity activity = (Activity)getContext();
    View rootview = activity.getWindow().getDecorView();
    rootview.getWindowVisibleDisplayFrame(r);
    // Returning true consumes every touch, so touches on the backdrop never reach views
    // underneath.
    return true;
  }


  /**
   * The spinner and the search button share the same square at the right of the box, so one is
   * shown and the other hidden. Values other than VISIBLE and INVISIBLE, such as GONE, change
   * nothing.
   */
  void setSpinnerVisibility(int visibility)
  {
    switch (visibility)
    {
      case View.VISIBLE:
        mSearchBox.mSpinner.setVisibility(View.VISIBLE);
        mSearchBox.mSearchButton.setVisibility(View.INVISIBLE);
        break;

      case View.INVISIBLE:
        mSearchBox.mSpinner.setVisibility(View.INVISIBLE);
        mSearchBox.mSearchButton.setVisibility(View.VISIBLE);
        break;
    }
  }

  @Override protected void onVisibilityChanged(View changedView, int v)
  {
    super.onVisibilityChanged(changedView, v);
    // The guard covers calls made before the constructor has created the search box and its edit
    // field.
    if (mSearchBox == null || mSearchBox.mSearchEdit == null) return;

    // Clearing the text on every visibility change fires the text watcher, which empties mItems,
    // so the overlay reopens with an empty list.
    mSearchBox.mSearchEdit.setText("");

    if (v == View.VISIBLE)
    {
      mSearchBox.mSearchEdit.requestFocus();
      ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
          .toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }
  }

  class AutocompleteListView extends ListView
  {
    AutocompleteListView(ViewGroup parent)
    {
      super(parent.getContext());

      setAdapter(new AutocompleteListAdapter());

      parent.addView(this);

      setDivider(null);
      setDividerHeight(0);

      setScrollBarStyle(SCROLLBARS_INSIDE_INSET);
    }

    /**
     * Shows every row when there are four or fewer, and otherwise 4.5 rows, so half a row peeks
     * out. For example, with six items and a row height of 100 this gives 450.
     */
    int _getMeasuredHeight()
    {
      if (getAdapter().getCount() <= 4)
      {
        return getAdapter().getCount() * mItemHeight;
      }
      return (int) (mItemHeight * 4.5f);
    }
  }

  class AutocompleteListAdapter extends BaseAdapter
  {
    @Override public int getCount()
    {
      return mItems.size();
    }

    @Override public Object getItem(int position)
    {
      return null;
    }

    @Override public long getItemId(int position)
    {
      return position;
    }

    @Override public int getViewTypeCount()
    {
      return 3;
    }

    @Override public int getItemViewType(int position)
    {
      return 0;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent)
    {
      // Builds a fresh row view for each call, carrying its position so the row can pick its
      // corner shape.
      return new AutocompleteListViewItemView(getContext(), position, mItems.get(position));
    }
  }

  class AutocompleteListViewItemView extends FrameLayout
  {
    ImageView mIcon;
    ImageView mArrow;
    TextView mText;
    View mView;
    Paint mPaint = new Paint();
    int mPosition;

    AutocompleteListViewItemView(Context context, int position, final AutoComplete.ListItem item)
    {
      super(context);
      mPosition = position;

      setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, mItemHeight));

      int iconType = -1;
      // Maps the item's name to an icon kind. Names not listed keep -1, and "tag" (kind 1) also
      // falls to the default tag icon.
      switch(item.mName)
      {
        case "tagUuid":
          iconType = 0;
          break;
        case "tag":
          iconType = 1;
          break;
        case "person":
          iconType = 3;
          break;
        case "contact":
          iconType = 4;
          break;
        case "fts":
          iconType = 5;
          break;
        case "name":
          iconType = 6;
          break;
        case "artist":
          iconType = 7;
          break;
        case "playlist":
          iconType = 8;
          break;
      }


      boolean bWhoIsThis = false;
      switch(iconType)
      {
        case 0: ///< tagUUID search
          // A tag-UUID item whose display value is the "zynapp:who-is-this?" marker, and whose
          // category is not 1, gets the contact icon and the fixed label "Who is this?" in place
          // of its display value.
          if (item.mDisplayValue.equals("zynapp:who-is-this?") && item.mCategory != 1)
          {
            mIcon = new ImageView(getContext());
            mIcon.setImageResource(R.drawable.search_contactsearch_icon);
            bWhoIsThis = true;
          }
          else
          {
            mIcon = new ImageView(getContext());
            mIcon.setImageResource(R.drawable.search_tagsearch_icon);
          }
          break;

        case 3: ///< person
        case 4: ///< contact
          mIcon = new ImageView(getContext());
          mIcon.setImageResource(R.drawable.search_contactsearch_icon);
          break;

        case 5: ///< free text search
          mIcon = new ImageView(getContext());
          mIcon.setImageResource(R.drawable.search_freetext_icon);
          break;

        case 6: ///< name
        case 7: ///< artist
        case 8: ///< playlist
          mIcon = new ImageView(getContext());
          mIcon.setImageResource(R.drawable.search_music_icon);
          break;

        default: ///< create a TAG search only item
          mIcon = new ImageView(getContext());
          mIcon.setImageResource(R.drawable.search_tagsearch_icon);
      }

      addView(mIcon);

      mText = new TextView(getContext());
      mText.setText(bWhoIsThis ? "Who is this?" : item.mDisplayValue);
      mText.setGravity(Gravity.CENTER_VERTICAL);
      mText.setTextColor(0xff36314c);
      mText.setTypeface(ZynappStyle.FontRegular());
      mText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.f);
      mText.setMaxLines(1);
      addView(mText);

      mArrow = new ImageView(context);
      mArrow.setImageResource(R.drawable.searchresult_arrow);
      mArrow.setScaleX(0.8f);
      mArrow.setScaleY(0.8f);
      addView(mArrow);

      // A transparent view laid over the whole row catches clicks for it.
      addView(mView = new View(context));

      mView.setOnClickListener(new OnClickListener()
      {
        @Override public void onClick(View v)
        {
          // Free-text items search by their display value; every other item becomes a tag filter.
          // Either way the overlay then closes, and hiding it clears the text.
          switch(item.mName)
          {
            case "fts":
              ftsSearch(item.mDisplayValue);
              break;

            default:
              tagSearch(item);
          }

          closeKeyboard();
          SearchView.this.setVisibility(View.GONE);
        }
      });
    }

    @Override protected void dispatchDraw(Canvas canvas)
    {
      mPaint.setColor(0xffffffff);

      // Rounded corners need drawRoundRect with float bounds, which exists from Lollipop; older
      // releases always draw plain rectangles. A lone row is rounded at all four corners.
      if (mAutocompleteListView.getAdapter().getCount() == 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      {
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), (int) ImageUtils.pxFromDp(8.f), (int) ImageUtils.pxFromDp(8.f), mPaint);
      }
      else if (mPosition == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      {
        // For the first row, a rounded rectangle covers the top half plus 8 dp and a plain
        // rectangle covers the bottom half, so only the top corners stay rounded. The last row
        // does the reverse.
        canvas.drawRoundRect(0, 0, getWidth(), getHeight() / 2 + ImageUtils.pxFromDp(8.f), (int) ImageUtils.pxFromDp(8.f), (int) ImageUtils.pxFromDp(8.f), mPaint);
        canvas.drawRect(0, getHeight() / 2, getWidth(), getHeight(), mPaint);
      }
      else if (mPosition + 1 == mAutocompleteListView.getAdapter().getCount() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      {
        canvas.drawRect(0, 0, getWidth(), getHeight() / 2 + ImageUtils.pxFromDp(8.f), mPaint);
        canvas.drawRoundRect(0, getHeight() / 2, getWidth(), getHeight(), (int) ImageUtils.pxFromDp(8.f), (int) ImageUtils.pxFromDp(8.f), mPaint);
      }
      else
      {
        canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
      }
      mPaint.setColor(0xff36314c);
      // Every row except the last gets a 1 dp separator line at its bottom, inset 16 dp from each
      // side.
      if (mPosition + 1 < mAutocompleteListView.getAdapter().getCount())
      {
        canvas.drawRect(ImageUtils.pxFromDp(16.f), getHeight() - ImageUtils.pxFromDp(1.f), getWidth() - ImageUtils.pxFromDp(16.f), getHeight(), mPaint);
      }
      super.dispatchDraw(canvas);
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
      super.onLayout(changed, left, top, right, bottom);

      // Records the scrollbar inset for doLayout, so the value used there comes from the most
      // recent row layout.
      mScrollBarWidth =  mAutocompleteListView.getWidth() - getWidth();

      float iconSize = getHeight() * 0.5f;
      // getHeight() / 3 is integer division. For a row of height 120: iconSize = 60, x = 40, y =
      // 30. The icon then spans 40..100, the text runs from 140 to width - 120, and the arrow
      // spans width - 80 to width - 40.
      float x = getHeight() / 3;
      float y = (int) ((getHeight() - iconSize) / 2);

      mIcon.layout((int)x, (int)y, (int)(x + iconSize), (int)(y + iconSize));
      mText.layout((int)(x * 2 + iconSize), 0, (int)(getWidth() - x * 3), getHeight());
      mArrow.layout((int)(getWidth() - x * 2), (int)y, (int)(getWidth() - x), (int)(y + iconSize));
      mView.layout(0, 0, getWidth(), getHeight());
    }
  }

  class SearchBox extends FrameLayout
  {
    Paint mPaint = new Paint();
    ImageButton mSearchButton;
    SearchEdit mSearchEdit;
    BitmapView mSpinner;

    SearchBox(ViewGroup parent)
    {
      super(parent.getContext());

      mSearchButton = new ImageButton(parent.getContext());
      mSearchButton.setImageResource(R.drawable.searchspace_button_);
      // 0xffffff has a zero alpha byte, so the button's background is fully transparent over the
      // white box.
      mSearchButton.setBackgroundColor(0xffffff);
      mSearchButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
      mSearchButton.setScaleX(1.5f);
      mSearchButton.setScaleY(1.5f);
      mSearchButton.setOnClickListener(new OnClickListener()
      {
        @Override public void onClick(View v)
        {
          // An empty query is ignored; onTextChanged also dims the button to half alpha in that
          // state.
          if (mSearchEdit.getText().length() == 0) return;

          ftsSearch(mSearchEdit.getText().toString());
          closeKeyboard();
          SearchView.this.setVisibility(View.GONE);
        }
      });
      addView(mSearchButton);

      mSearchEdit = new SearchEdit(this);

      mSpinner = new BitmapView(getContext(), ImageUtils.getBitmapFromResource(R.drawable.activity_indicator));
      mSpinner.setVisibility(INVISIBLE);
      // The spinner is added after the button and occupies the same square, so it draws on top of
      // it.
      addView(mSpinner);

      parent.addView(this);
    }

    @Override protected void dispatchDraw(Canvas canvas)
    {
      mPaint.setColor(0xffffffff);

      // Fills the box with white, with 8 dp rounded corners from Lollipop onward and a plain
      // rectangle before that.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      {
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), (int) ImageUtils.pxFromDp(8.f), (int) ImageUtils.pxFromDp(8.f), mPaint);
      }
      else
      {
        canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
      }
      super.dispatchDraw(canvas);
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
      // The button and the spinner take a square as tall as the box at its right end; the edit
      // field fills the space to its left, inset 4 dp from the left and 2 dp from the top.
      mSearchButton.layout(getWidth() - getHeight(), 0, getWidth(), getHeight());
      mSpinner.layout(getWidth() - getHeight(), 0, getWidth(), getHeight());
      setLayoutParams(new LayoutParams(getWidth() - getHeight() - (int) ImageUtils.pxFromDp(10.f), getHeight()));
      mSearchEdit.layout((int) ImageUtils.pxFromDp(4.f), (int) ImageUtils.pxFromDp(2.f), getWidth() - getHeight(), getHeight());
    }
  }

  class SearchEdit extends AppCompatEditText
    implements TextView.OnEditorActionListener
  {
    SearchEdit(ViewGroup parent)
    {
      super(parent.getContext());

      setImeOptions(EditorInfo.IME_ACTION_SEARCH);
      setImeActionLabel("Search", EditorInfo.IME_ACTION_SEARCH);
      setHint("Search");
      setFocusable(true);
      setFocusableInTouchMode(true);
      setInputType(EditorInfo.TYPE_CLASS_TEXT);
      setBackground(null);
      setMaxLines(1);
      setTextColor(0xff36314c);
      setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.f);
      setTypeface(ZynappStyle.FontRegular());

      parent.addView(this);

      addTextChangedListener(new TextWatcher()
      {
        @Override public void beforeTextChanged(CharSequence s, int start, int count,
            int after)
        {
        }

        @Override public void onTextChanged(CharSequence text, int start, int before, int count)
        {
          // Matching is done on lower-cased text, and the later checks compare against the
          // lower-cased current text.
          final String tag = text.toString().toLowerCase();
          mItems.clear();

          // Empty text leaves the list empty, hides the spinner and dims the search button.
          if (tag.length() < 1)
          {
            setSpinnerVisibility(View.INVISIBLE);
            ((AutocompleteListAdapter)mAutocompleteListView.getAdapter()).notifyDataSetChanged();
            mSearchBox.mSearchButton.setAlpha(0.5f);
            return;
          }
          mSearchBox.mSearchButton.setAlpha(1.f);

          // add a search as text item
          AutoComplete.ListItem ft_item = new AutoComplete.ListItem();
          ft_item.mDisplayValue = tag;
          ft_item.mName = "fts";
          mItems.add(ft_item);
          ((AutocompleteListAdapter)mAutocompleteListView.getAdapter()).notifyDataSetChanged();

          setSpinnerVisibility(View.VISIBLE);

          AutoComplete.Response response = AutoComplete.getItemsInCache(tag);
          if (response != null && response.mListItems != null)
          {
            Collections.addAll(mItems, response.mListItems);
            ((AutocompleteListAdapter)mAutocompleteListView.getAdapter()).notifyDataSetChanged();

            // A cached response younger than 60 000 ms is used as-is and no query is sent; an
            // older one is shown while a fresh query runs, with the spinner still visible.
            if (response.getAge() < 60*1000) // 1 minute
            {
              setSpinnerVisibility(View.INVISIBLE);
              return;
            }
          }

          // query after a delay, skipped if the text changed meanwhile
          ZynappActivity.getHandler().postDelayed(new Runnable()
          {
            @Override public void run()
            {
              if (!tag.equals(getText().toString().toLowerCase()))
              {
                return;
              }
              AutoComplete.getItems(tag, new AutoComplete.Listener()
              {
                @Override
                public void onResponse(AutoComplete.Response response)
                {
                  // Responses for a tag that no longer matches the current text are dropped, so a
                  // slow reply cannot overwrite newer results.
                  if (!response.mTag.equals(getText().toString().toLowerCase()))
                    return;

                  // The list is rebuilt from scratch rather than appended to, which replaces any
                  // cached rows added earlier for the same text.
                  mItems.clear();

                  // add a search as text item
                  AutoComplete.ListItem ft_item = new AutoComplete.ListItem();
                  ft_item.mDisplayValue = tag;
                  ft_item.mName = "fts";
                  mItems.add(ft_item);

                  Collections.addAll(mItems, response.mListItems);

                  setSpinnerVisibility(View.INVISIBLE);
                  ((AutocompleteListAdapter)mAutocompleteListView.getAdapter()).notifyDataSetChanged();
                }
              });
            }
          },
          1000);
        }

        @Override public void afterTextChanged(Editable editable)
        {
        }
      });

      setOnEditorActionListener(this);
    }
    /**
     * Handles the keyboard's search key the same way as the search button. It returns true only
     * when the text is non-empty, and otherwise leaves the action to default handling.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId,
        KeyEvent event)
    {
      if (actionId == EditorInfo.IME_ACTION_SEARCH && mSearchBox.mSearchEdit.getText().length() > 0)
      {
        ftsSearch(mSearchBox.mSearchEdit.getText().toString());
        closeKeyboard();
        SearchView.this.setVisibility(View.GONE);
        return true;
      }
      return false;
    }
  }

  class BitmapView extends View
  {
    Bitmap mBitmap;
    Matrix mMatrix;
    Paint mPaint;

    BitmapView(Context context, Bitmap bitmap)
    {
      super(context);
      mBitmap = bitmap;
      mMatrix = new Matrix();
      mPaint = new Paint();
      mPaint.setAntiAlias(true);
    }

    @Override protected void onDraw(Canvas canvas)
    {
      super.onDraw(canvas);

      // Scales the bitmap separately in x and y to fill the view exactly; the spinner's rotation
      // and 0.6 scale come from view properties set in doFrame.
      mMatrix.setScale(
          ((float)getWidth()) / mBitmap.getWidth(),
          ((float)getHeight()) / mBitmap.getHeight());
      canvas.drawBitmap(mBitmap, mMatrix, mPaint);
    }
  }
}
