/*
 * Draws a floating filter button that, when tapped, fans a set of category buttons out into a grid
 * so the user can toggle them, and reads the current selection from the shared category filter.
 * setState switches between the popped-in and popped-out states: it rebuilds the shown button
 * list, places it with doPositions and queues spring animations. Each Animate registers itself in
 * mAnimates and keeps the Choreographer frame callback alive, and doFrame steps every animation by
 * the milliseconds since the previous frame. Views are placed by translation and sized by scale
 * rather than by layout bounds, so ScaleView's fixed box and divisor decide the on-screen size.
 */
package com.syvotia.android.client.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Choreographer;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvotia.android.client.R;
import com.syvotia.android.client.filter.Filter;
import com.syvotia.android.client.premium.PremiumActivity;
import com.syvotia.android.client.ui.ZynappStyle.Category;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class CategoryFilterView extends FrameLayout implements Choreographer.FrameCallback {

  /**
   * Wall-clock times in milliseconds of the previous and current frame; their difference is the
   * number of one-millisecond spring steps each Animate takes.
   */
  long mBefore, mNow;
  Paint mPaint;
  View mGradient, mSolidWhite;
  CircleView mMainButton;

  /**
   * Active spring animations. The Animate constructor drops any earlier entry for the same view,
   * so there is at most one per view, and a finished one stays here until it is replaced.
   */
  protected ArrayList<Animate> mAnimates = new ArrayList<Animate>();
  /**
   * Remaining frames for which doFrame re-posts itself; each new Animate resets it to 5000.
   */
  int mAnimationRunning;
  State mState;
  /**
   * mCategoryButtonsAll holds every button built in the constructor; mCategoryButtons is the
   * subset shown, rebuilt on each pop-out and used by the click logic and by layout.
   */
  ArrayList<CategoryButton> mCategoryButtons = new ArrayList<CategoryButton>(), mCategoryButtonsAll = new ArrayList<CategoryButton>();
  /**
   * Category names read from the filter when the panel last popped out; this is the committed
   * selection that onBackPressed restores and that the main button's icon is compared against.
   */
  Set<String> mCategories = new HashSet<String>();

  /**
   * setState runs this at the start of every transition to POPPED_IN without a null check, so it
   * must be assigned before the first one.
   */
  public Runnable mAfterCategoryFilterPopin;

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Starts the frame loop; if no animation is pending, the first doFrame drops the counter below
    // one and does not re-post.
    Choreographer.getInstance().postFrameCallback(this);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    Choreographer.getInstance().removeFrameCallback(this);
  }

  @Override
  public void doFrame(long frameTimeNanos) {
    mBefore = mNow;
    mNow = System.currentTimeMillis();

    // Pre-decrement: re-posting stops once the counter reaches zero, and animations then hold
    // where they are until a new Animate restarts the loop.
    if (--mAnimationRunning > 0) {
      Choreographer.getInstance().postFrameCallback(this);
    }

    // Each animation advances by mNow - mBefore milliseconds, e.g. 16 steps on a 16 ms frame.
    for (Animate a : mAnimates) {
      a.Execute(mNow, mBefore);
    }
  }

  public CategoryFilterView(Context context, AttributeSet attrs) {
    super(context, attrs);

    mPaint = new Paint();
    mPaint.setFlags(Paint.FILTER_BITMAP_FLAG);
    mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    mPaint.setTypeface(ZynappStyle.FontRegular());

    mGradient = new View(context);
    mGradient.setBackgroundResource(R.drawable.category_filter_gradient);
    addView(mGradient);

    mSolidWhite = new View(context);
    mSolidWhite.setBackgroundColor(Color.WHITE);
    addView(mSolidWhite);

    mMainButton = new CircleView(context);
    mMainButton.setBackgroundResource(R.drawable.category_filter_button_icon);
    addView(mMainButton);

    // This order is the order of mCategoryButtons, and so the order of slot assignment in
    // doPositions and of the pop stagger.
    mCategoryButtonsAll.add(new CategoryButton(context, R.drawable.category_filter_music, "Music", Category.music));
    mCategoryButtonsAll.add(new CategoryButton(context, R.drawable.category_filter_media, "Images", Category.media));
    mCategoryButtonsAll.add(new CategoryButton(context, R.drawable.category_filter_document, "Documents", Category.document));
    mCategoryButtonsAll.add(new CategoryButton(context, R.drawable.category_filter_message, "Commu..", Category.message));

    mCategoryButtonsAll.add(new CategoryButton(context, R.drawable.category_filter_event, "Events", Category.event));
    mCategoryButtonsAll.add(new CategoryButton(context, R.drawable.category_filter_contact, "Contacts", Category.contact));

    OnClickListener categoryClickListener = new OnClickListener() {
      @Override
      public void onClick(View v) {
        // As in setState: the first frame after this replays no idle time as spring steps.
        mBefore = mNow = System.currentTimeMillis();
        CategoryButton categoryButton = (CategoryButton) v;
        // A locked category only gets a scale bounce from the extra scale velocity before the
        // premium screen opens; its selection is left untouched.
        if (categoryButton.mOnlyAvailableOnPremium) {
          // Zero translation force and damping make Execute skip the translation step, so only the
          // scale springs back toward the default.
          Animate a =
              new Animate(categoryButton, 0, new Point(categoryButton.getTranslationX(), categoryButton.getTranslationY()),
                  categoryButton.getDefaultScale(), 0, 0, 0.00025f, 0.975f);
          a.vs = ImageUtils.pxFromDp(1) * 0.00625f;

          PremiumActivity.startActivity(getContext());
          return;
        }

        // allCategoriesSelected is also true when nothing is selected; both cases mean no category
        // is filtered out.
        boolean allSelectedBeforeClick = allCategoriesSelected();

        categoryButton.setSelected(!categoryButton.isSelected());

        // Toggling into none or all selected resets to the neutral state: every button is
        // deselected and springs back to full size.
        if (allCategoriesSelected()) {
          for (CategoryButton b : mCategoryButtons) {
            b.setSelected(false);
            Animate a =
                new Animate(b, 0, new Point(b.getTranslationX(), b.getTranslationY()), b.getDefaultScale(), 0, 0, 0.00025f,
                    0.975f);
            a.vs = ImageUtils.pxFromDp(1) * 0.00625f;
          }
        }
        else if (allSelectedBeforeClick) {
          for (CategoryButton b : mCategoryButtons) {
            if (b == categoryButton) {
              continue;
            }

            Animate a =
                new Animate(b, 0, new Point(b.getTranslationX(), b.getTranslationY()), b.getDefaultScale() * 0.8f, 0, 0,
                    0.00025f, 0.975f);
            a.vs = ImageUtils.pxFromDp(1) * 0.00625f;
          }
        }
        else {
          Animate a =
              new Animate(categoryButton, 0, new Point(categoryButton.getTranslationX(), categoryButton.getTranslationY()),
                  categoryButton.isSelected() ? categoryButton.getDefaultScale() : categoryButton.getDefaultScale() * 0.8f, 0,
                  0, 0.00025f, 0.975f);
          a.vs = ImageUtils.pxFromDp(1) * 0.00625f;
        }

        // Update "main" button
        boolean selected = false;
        // The main button takes its alternate icon when any shown button differs from mCategories,
        // so the icon changes whenever there are toggles not yet committed.
        for (CategoryButton b : mCategoryButtons) {
          boolean wasSelected = mCategories.contains(b.mCategory.name());
          boolean isSelected = b.isSelected();
          if (wasSelected != isSelected) {
            selected = true;
          }
        }
        mMainButton.setBackgroundResource(selected ? R.drawable.category_filter_folddown_select_big_90
            : R.drawable.category_filter_folddown_select_big);
      }
    };
    for (CategoryButton b : mCategoryButtonsAll) {
      b.setOnClickListener(categoryClickListener);
    }

    mMainButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        setState(mState == State.POPPED_IN ? State.POPPED_OUT : State.POPPED_IN);
      }
    });

    // Taps on the panel outside any button discard the toggles and pop in. setOnClickListener
    // makes the view clickable, so the next line turns that off until the panel pops out and lets
    // taps pass through while it is popped in.
    this.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });
    setClickable(false);

    mState = State.POPPED_IN;
    mGradient.setVisibility(INVISIBLE);
    mSolidWhite.setVisibility(INVISIBLE);
  }

  enum State {
    POPPED_IN, POPPED_OUT,
  }

  public State getState() {
    return mState;
  }

  /**
   * Each branch queues staggered springs for the shown buttons; afterwards a scale spring is
   * queued for the main button and its icon is swapped.
   */
  public void setState(State state) {
    mBefore = mNow = System.currentTimeMillis();

    switch (state) {
      case POPPED_IN:
        mAfterCategoryFilterPopin.run();
        mState = State.POPPED_IN;

        for (int i = 0; i < mCategoryButtons.size(); ++i) {
          CategoryButton b = mCategoryButtons.get(i);

          // Buttons fly back to the main button's spot and shrink to a tenth. The delay is 50 ms
          // times the number of later buttons, so with 6 buttons the last one starts at once and
          // the first after 250 ms.
          Animate popIn =
              new Animate(b, mNow + 50 * (mCategoryButtons.size() - i - 1), mMainButton.mDefaultPos, b.getDefaultScale() * 0.1f,
                  0.0002f, 0.970f, 0.0002f, 0.985f);
          // A negative starting scale velocity makes the shrink begin at once.
          popIn.vs = -0.01f;
        }
        mGradient.setVisibility(INVISIBLE);
        mSolidWhite.setVisibility(INVISIBLE);
        setClickable(false);
        break;

      case POPPED_OUT:
        // The shown set is rebuilt on every pop-out, re-reading the music setting and the premium
        // status.
        for (View c : mCategoryButtons) {
          removeView(c);
        }
        mCategoryButtons.clear();

        for (CategoryButton b : mCategoryButtonsAll) {
          if (b.mCategory == Category.music && !PQFActivity.isEnabled("music")) {
            continue;
          }

          mCategoryButtons.add(b);
        }

        // Music and media stay free; the other categories are locked when the user is not premium.
        for (CategoryButton b : mCategoryButtons) {
          switch (b.mCategory) {
            case music:
            case media:
              b.mOnlyAvailableOnPremium = false;
              break;
            default:
              b.mOnlyAvailableOnPremium = !PQFActivity.getPremium();
              break;
          }

          addView(b);
        }
        // Needs the main button's default position, which onLayout sets; it also parks each button
        // on the main button at 0.1 scale as the start of the fan-out.
        doPositions();

        Filter catFilter = PQFViewController.filterHandler.filterCategories;
        // An empty filter yields no categories, so every button starts deselected, which is the
        // neutral state.
        JSONObject catFilterJson = catFilter.isEmpty() ? null : catFilter.getJSONObject();
        mCategories.clear();
        for (int i = 0; catFilterJson != null && i < catFilterJson.optJSONArray("categories").length(); ++i) {
          mCategories.add(catFilterJson.optJSONArray("categories").optString(i));
        }
        for (CategoryButton b : mCategoryButtons) {
          b.setSelected(mCategories.contains(b.mCategory.name()));
        }

        mState = State.POPPED_OUT;

        for (int i = 0; i < mCategoryButtons.size(); ++i) {
          CategoryButton b = mCategoryButtons.get(i);

          // Springs each button from its parked spot to the slot doPositions stored, with the same
          // stagger as popping in.
          Animate popIn =
              new Animate(b, mNow + 50 * (mCategoryButtons.size() - i - 1), b.mDefaultPos, b.getDefaultScale(), 0.0002f,
                  0.970f, 0.0002f, 0.985f);
          popIn.vs = -0.01f;
        }

        mGradient.setVisibility(VISIBLE);
        mSolidWhite.setVisibility(VISIBLE);
        setClickable(true);
        break;
    }

    // The main button shrinks to 0.8 while popped out and returns to full size when popped in.
    Animate a = new Animate(mMainButton, 0, mMainButton.mDefaultPos,
        mState == State.POPPED_OUT ? mMainButton.getDefaultScale() * 0.8f : mMainButton.getDefaultScale(), 0, 0, 0.00025f, 0.975f);
    a.vs = ImageUtils.pxFromDp(1) * 0.00625f;

    mMainButton.setBackgroundResource(mState == State.POPPED_OUT ? R.drawable.category_filter_folddown_select_big
        : R.drawable.category_filter_button_icon);
  }

  boolean allCategoriesSelected() {
    int selectedCount = 0;
    for (CategoryButton b : mCategoryButtons) {
      if (b.isSelected()) {
        ++selectedCount;
      }
    }

    // Example: with 6 shown buttons, 0 or 6 selected gives true, and 1 to 5 selected gives false.
    return selectedCount == 0 || selectedCount == mCategoryButtons.size();
  }

  /**
   * Discards uncommitted toggles by restoring each selection from mCategories, then pops in.
   */
  void onBackPressed() {

    for (CategoryButton b : mCategoryButtons) {
      b.setSelected(mCategories.contains(b.mCategory.name()));
    }

    setState(State.POPPED_IN);
  }

  /**
   * Builds one grid slot per shown button, then gives each button, in list order, the free slot
   * nearest the main button.
   */
  void doPositions() {
    final float span = getResources().getDimension(R.dimen.toolbar_height);
    final float buttonSize = getResources().getDimension(R.dimen.explicit_filter_button_height);
    final float buttonMargin = ImageUtils.pxFromDp(12);

    // Slots start at the right edge one step above the main button's row; a step is two margins
    // plus one button.
    float x = getWidth() - buttonSize;
    float y = getHeight() - span - buttonMargin - buttonSize * 0.5f - (buttonMargin * 2 + buttonSize);

    ArrayList<Point> positions = new ArrayList<CategoryFilterView.Point>();

    for (int i = 0; i < mCategoryButtons.size(); ++i) {
      Point p = new Point(x, y);
      positions.add(p);

      y -= buttonMargin * 2 + buttonSize;
      // When a column would rise above half a button from the top, start again at the bottom row
      // one step to the left.
      if (y < buttonSize * 0.5f) {
        y = getHeight() - span - buttonMargin - buttonSize * 0.5f - (buttonMargin * 2 + buttonSize);
        x -= buttonMargin * 2 + buttonSize;
      }
    }

    for (int i = 0; i < mCategoryButtons.size(); ++i) {
      // The null check below takes the first slot whatever this starting value is.
      float closestDist = getHeight() + getWidth();
      Point closestPoint = null;
      for (Point p : positions) {
        if (closestPoint == null || p.distance_squared(mMainButton.mDefaultPos) < closestDist) {
          closestDist = p.distance_squared(mMainButton.mDefaultPos);
          closestPoint = p;
        }
      }

      CategoryButton c = mCategoryButtons.get(i);
      // Set the target, record it as mDefaultPos for the pop-out spring, then park the button on
      // the main button at 0.1 scale until it animates.
      c.setDiameter(buttonSize);
      c.setPos(closestPoint.x, closestPoint.y);
      c.setDefaultPos();
      c.setPos(mMainButton.mDefaultPos.x, mMainButton.mDefaultPos.y);
      c.setScaleX(0.1f);
      c.setScaleY(0.1f);
      // Removing the chosen slot keeps two buttons from sharing one.
      positions.remove(closestPoint);
    }
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    final float span = getResources().getDimension(R.dimen.toolbar_height);
    final float buttonSize = getResources().getDimension(R.dimen.explicit_filter_button_height);

    // The gradient fills the left 85 percent of the width and solid white fills the rest.
    mGradient.layout(0, 0, (int) (getWidth() * 0.85f), getHeight());
    mSolidWhite.layout(mGradient.getRight(), 0, getWidth(), getHeight());

    mMainButton.setDiameter(buttonSize);
    mMainButton.setPos(getWidth() - buttonSize, getHeight() - span
        - getResources().getDimension(R.dimen.activity_horizontal_margin) - 0.5f * buttonSize);
    // doPositions and the pop-in springs aim at mDefaultPos, so it must be set before doPositions
    // runs.
    mMainButton.setDefaultPos();

    // doPositions parks the buttons on the main button, so popped-out buttons are left in place.
    if (mState == State.POPPED_IN) {
      doPositions();
    }

    // Keeps the main button above the category buttons that setState adds later.
    mMainButton.bringToFront();
  }

  /**
   * Places a view by translation and sizes it by scale. Its box is fixed at 128 by 128 centred on
   * its origin, so translation places its centre and diameter / 128 sets its size, e.g. a diameter
   * of 96 gives a scale of 0.75.
   */
  @SuppressLint("ViewConstructor")
  class ScaleView extends FrameLayout {

    float mDiameter;
    Point mDefaultPos;

    void setDefaultPos() {
      // Records the current translation as the spot that springs return to.
      mDefaultPos = new Point(getTranslationX(), getTranslationY());
    }

    ScaleView(Context context) {
      super(context);
      layout(-64, -64, 64, 64);
    }

    void setPos(float x, float y) {
      setTranslationX(x);
      setTranslationY(y);
    }

    float getDefaultScale() {
      return mDiameter / 128.0f;
    }

    void setDiameter(float d) {
      mDiameter = d;
      setScaleX(getDefaultScale());
      setScaleY(getDefaultScale());
    }

  }

  /**
   * A ScaleView that either takes a drawable background or fills itself with a solid circle.
   */
  @SuppressLint("ViewConstructor")
  class CircleView extends ScaleView {
    int mColor;

    CircleView(Context context) {
      super(context);
    }

    @Override
    public void setBackgroundResource(int resid) {
      // Positive values are treated as resource ids; anything else is stored as an ARGB color.
      if (resid > 0) {
        super.setBackgroundResource(resid);
      }
      else {
        mColor = resid;
      }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
      // Only negative values, which are ARGB colors with the top alpha bit set, fill the circle;
      // the default 0 draws nothing.
      if (mColor < 0) {
        mPaint.setColor(mColor);
        canvas.drawCircle(getWidth() * 0.5f, getHeight() * 0.5f, getWidth() * 0.5f, mPaint);
      }

      super.dispatchDraw(canvas);
    }
  }

  /**
   * A round labelled button: an icon circle, a small colored check dot shown when selected, a text
   * label below, and a premium overlay drawn on top when locked.
   */
  @SuppressLint("ViewConstructor")
  class CategoryButton extends ScaleView {

    CircleView mButton, mCheck;
    Category mCategory;
    TextView mText;
    boolean mSelected;
    View mPremiumStar;
    boolean mOnlyAvailableOnPremium;

    CategoryButton(Context context, int buttonResId, String text, Category category) {
      super(context);

      mCategory = category;

      mButton = new CircleView(context);
      mButton.setBackgroundResource(buttonResId);
      addView(mButton);

      mCheck = new CircleView(context);
      // The check dot's color is taken from ZynappStyle.mColorsArray, indexed by the category's
      // ordinal.
      mCheck.setBackgroundResource(ZynappStyle.mColorsArray[category.ordinal()]);
      mCheck.setVisibility(INVISIBLE);
      addView(mCheck);

      mText = new TextView(context);
      mText.setText(text);
      mText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 22);
      mText.setTypeface(ZynappStyle.FontRegular());
      mText.setTextColor(0xff36314c);
      addView(mText);

      // The star is never added as a child; dispatchDraw draws it by hand, which is why it is laid
      // out here.
      mPremiumStar = new View(context);
      mPremiumStar.setBackgroundResource(R.drawable.premium_icon_button);
      mPremiumStar.layout(0, 0, 64, 64);
      mPremiumStar.setScaleX(0.6f);
      mPremiumStar.setScaleY(0.6f);

      // A 128 by 152 box: the width matches ScaleView and the extra height holds the label.
      layout(-72, -72, 56, 80);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
      super.dispatchDraw(canvas);

      if (!mOnlyAvailableOnPremium) {
        return;
      }

      mPaint.setColor(0x80ffffff);
      // Fades the icon with a translucent white circle around the icon's centre at (72, 72).
      canvas.drawCircle(72, 72, 60, mPaint);

      canvas.save();
      // Scales about the star's centre, so it is drawn at 0.6 size in the top-left corner.
      canvas.scale(0.6f, 0.6f, 32, 32);

      mPremiumStar.draw(canvas);
      canvas.restore();
    }

    @Override
    public void setSelected(boolean selected) {
      // Keeps its own flag instead of View's selected state, so the check dot's visibility is the
      // only visual change.
      mSelected = selected;
      mCheck.setVisibility(selected ? VISIBLE : INVISIBLE);
    }

    @Override
    public boolean isSelected() {
      return mSelected;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
      // ScaleView's constructor calls layout before the fields here are assigned, so this first
      // runs with mButton still null.
      if (mButton == null) {
        return;
      }

      // With a width of 128 the icon is 112 across and centred at (72, 72), the check dot is 32
      // across at (16, 16), and the label sits under the icon, shifted down by the width less 2.
      mButton.setDiameter(getWidth() * 0.875f);
      float buttonX = getWidth() - getWidth() * 0.875f * 0.5f;
      mButton.setPos(buttonX, getWidth() - getWidth() * 0.875f * 0.5f);

      mCheck.setDiameter(getWidth() * 0.25f);
      mCheck.setPos(getWidth() * 0.5f * 0.25f, getWidth() * 0.5f * 0.25f);

      mText.measure(getWidth(), getHeight() - getWidth());

      mText.layout((int) (buttonX - mText.getMeasuredWidth() * 0.5f), 0, (int) (buttonX - mText.getMeasuredWidth() * 0.5f)
          + mText.getMeasuredWidth(), getHeight() - getWidth());

      mText.setTranslationY(getWidth() - 2);

    }

    @Override
    float getDefaultScale() {
      // Divides by 112, the icon's size in the 128-wide box, so setDiameter sizes the icon, not
      // the whole box, to that diameter.
      return mDiameter / 112.0f;
    }
  }

  /**
   * A damped spring toward a target translation and scale, integrated in one-millisecond steps.
   * Creating one registers it and wakes the frame loop, so callers need not keep the reference.
   */
  private class Animate {

    long mStartTime;
    Point mEndPoint;
    View mIcon;
    float vx, vy, vs, mEndScale, mTranslationForce, mTranslationDamping, mScaleForce, mScaleDamping;

    Animate(View icon, long startTime, Point endPoint, float endScale, float translationForce, float translationDamping,
        float scaleForce, float scaleDamping) {

      // Keeps doFrame re-posting for 5000 more frames.
      mAnimationRunning = 5000;
      Choreographer.getInstance().postFrameCallback(CategoryFilterView.this);

      // The loop runs backwards so that removals do not skip entries; it replaces any running
      // spring on the same view.
      for (int i = mAnimates.size() - 1; i >= 0; --i) {
        Animate a = mAnimates.get(i);
        if (a.mIcon == icon) {
          mAnimates.remove(i);
        }
      }

      mStartTime = startTime;
      mIcon = icon;
      mEndPoint = endPoint;
      mEndScale = endScale;
      // Forces are scaled by the px-per-dp factor so that motion looks alike across screen
      // densities.
      mTranslationForce = ImageUtils.pxFromDp(1) * translationForce;
      mTranslationDamping = translationDamping;
      mScaleForce = ImageUtils.pxFromDp(1) * scaleForce;
      mScaleDamping = scaleDamping;
      mAnimates.add(this);
    }

    void Execute(long now, long before) {
      // A startTime of 0 means start now; otherwise the spring waits out its staggered delay.
      if (mStartTime != 0 && now < mStartTime) {
        return;
      }

      // Zero damping marks a scale-only animation and skips translation.
      if (mTranslationDamping != 0) {
        float f = mTranslationForce;
        float friction = mTranslationDamping;

        float x = (mEndPoint.x - mIcon.getTranslationX()) * f;
        float y = (mEndPoint.y - mIcon.getTranslationY()) * f;
        // Each step adds the force to the velocity, moves by the velocity, then damps it; e.g. a
        // 16 ms frame runs 16 steps.
        for (int i = 0; i < now - before; ++i) {
          vx += x;
          vy += y;

          mIcon.setTranslationX(mIcon.getTranslationX() + vx);
          mIcon.setTranslationY(mIcon.getTranslationY() + vy);

          vx *= friction;
          vy *= friction;

          x = f * (mEndPoint.x - mIcon.getTranslationX());
          y = f * (mEndPoint.y - mIcon.getTranslationY());
        }
      }

      if (mScaleForce != 0) {
        float f = mScaleForce;
        float friction = mScaleDamping;

        // The scale spring reads X and applies the same change to Y, keeping the two equal.
        float s = (mEndScale - mIcon.getScaleX()) * f;
        for (int i = 0; i < now - before; ++i) {
          vs += s;

          mIcon.setScaleX(mIcon.getScaleX() + vs);
          mIcon.setScaleY(mIcon.getScaleY() + vs);

          vs *= friction;
          s = f * (mEndScale - mIcon.getScaleX());
        }
      }
    }
  }

  private class Point {

    float x, y;

    Point(float x, float y) {
      this.x = x;
      this.y = y;
    }

    /**
     * The squared distance is enough for comparing which slot is closest.
     */
    float distance_squared(Point p) {
      return (p.x - x) * (p.x - x) + (p.y - y) * (p.y - y);
    }
  }

}
