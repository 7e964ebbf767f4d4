/*
 * Base for a settings list whose rows are built from JSON descriptions. Subclasses fill mSettings
 * in getPreferences, which runs each time the view is created, and save in setPreferences. Every
 * Setting adds itself to the enclosing fragment's list when it is built. Rows edit a Setting's
 * selected value, and getChanges compares that with the original to produce name/value pairs,
 * using the mapped code where one exists. A non-negative "animate" argument makes one row, found
 * by view id, flash after creation.
 */
package com.syvotia.android.client.ui.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.R;
import com.syvotia.android.client.mixpanel.Mixpanel;
import com.syvotia.android.client.ui.BadgePreference;
import com.syvotia.android.client.ui.ZynappStyle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* Base settings fragment, builds preference views from json */

public abstract class SettingsFragment extends Fragment {

    /**
     * Rows and group headers are added to this container; it is set in onCreateView before
     * getPreferences runs.
     */
    LinearLayout preferenceParent;
    /**
     * This is null until the first Setting is built, because each Setting constructor creates the
     * list if needed and then appends itself.
     */
    protected ArrayList<Setting> mSettings = null;

    abstract protected void setPreferences();
    abstract protected void getPreferences();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_dynamic_settings, container, false);
        preferenceParent = rootView.findViewById(R.id.preference_parent);

        // This runs before the arguments are read, so rows a subclass adds synchronously already
        // exist when the animation looks up its view id.
        getPreferences(); //Loads the preferences to show

        Bundle args = getArguments();
        if(args != null){
            int animate = args.getInt("animate", -1);
            if(animate >= 0){
                doAttentionAnimation(animate);
            }
        }

        return rootView;
    }

    private void doAttentionAnimation(int id){
        final View v = preferenceParent.findViewById(id);
        if(v == null)
            return;

        final AnimationDrawable drawable = new AnimationDrawable();
        drawable.setOneShot(true);

        int repeats = 3;
        int msBetweenFrames = 10;
        // 60 frames of 10 ms each give a 600 ms animation.
        int frameCount = 600/msBetweenFrames;

        int color = getResources().getColor(R.color.settings_blue);

        // Pulse the background alpha a few times over the animation
        for(int i=0; i<frameCount;i++){
            // The sine argument grows by pi every 20 frames (60 / 3). With abs, alpha is 0 at
            // frames 0, 20 and 40 and reaches the color's own alpha at 10, 30 and 50, which gives
            // three pulses.
            int alpha = (int) Math.abs(Color.alpha(color)*Math.sin(Math.PI * i / ((double) frameCount / repeats)));
            drawable.addFrame(new ColorDrawable(Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color))), msBetweenFrames);
        }
        // A one-shot animation stays on its last frame, so a final transparent frame leaves the
        // row clear.
        drawable.addFrame(new ColorDrawable(Color.argb(0, Color.red(color), Color.green(color), Color.blue(color))), msBetweenFrames);

        v.setBackground(drawable);

        Handler h = new Handler();
        // Starting is delayed by 100 ms through a Handler on the calling thread's looper.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                drawable.start();
            }
        }, 100);
    }

    /**
     * Adds a name/value object for each setting whose value differs from its original, ignoring
     * case, or whose send flag is set. The value is the mapped code, so gender changed to "Female"
     * gives {"name":"gender","value":"F"}. Every send flag is cleared as a side effect. The result
     * is an empty array when mSettings is null.
     */
    public JSONArray getChanges(){
        try{
        JSONArray changesArray = new JSONArray();

        if(mSettings != null)
            for(int i=0;i<mSettings.size();i++)
            {
                Setting setting = mSettings.get(i);
                if(setting.mSendToBackend || !setting.mValueOriginal.equalsIgnoreCase(setting.mValueSelected))
                    changesArray.put(new JSONObject()
                            .put("name", setting.mName)
                            .put("value", setting.getAlt()));

                setting.mSendToBackend = false;
            }

            return changesArray;
        }catch (JSONException e){}
        return null;
    }

    /**
     * Only settings marked for local storage whose value changed are written. Each write also
     * resets the original and raises the send flag.
     */
    protected void saveChangesInPreferences(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        if (mSettings == null)
            return;

        for (int i = 0; i < mSettings.size(); i++) {
            final Setting setting = mSettings.get(i);
            if (!setting.mSaveInPreferences || setting.mValueOriginal.equalsIgnoreCase(setting.mValueSelected))
                continue;

            setting.saveInPreferences(prefs);
        }
    }


    protected ViewGroup createPrefView(final Setting setting)
    {
        // Each row is inflated from the same layout. It holds a label and then a control chosen by
        // the setting's type, both sharing the width with weight 1.
        LinearLayout prefRow = (LinearLayout) LinearLayout.inflate(getActivity(), R.layout.dynamic_settings_row, null);
        FrameLayout frameLayout = prefRow.findViewById(R.id.sidebar_icon);
        LinearLayout prefRowContent = prefRow.findViewById(R.id.row_content);
        final LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        final TextView leftTextView = new TextView(getActivity());
        leftTextView.setTypeface(ZynappStyle.FontRegular());
        leftTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        leftTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.zynapp_blue));
        leftTextView.setText(setting.mDisplayName);
        prefRowContent.addView(leftTextView, contentParams);

        View preferenceUIComponent;

        switch (setting.mType) {
            case "boolean":
                SwitchCompat preferenceSwitch = new SwitchCompat(getActivity());
                // The switch reads the value case-insensitively. Each toggle stores "true" or
                // "false", which match the fixed boolean items.
                preferenceSwitch.setChecked(setting.mValueSelected.equalsIgnoreCase("true"));
                preferenceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        setting.setSelected(String.valueOf(b));
                        if ("mobiledata".equals(setting.mName)) {
                            Mixpanel.trackAccountMobileUpload(SettingsFragment.this.getContext(), b, "settings");
                        }
                    }
                });
                preferenceUIComponent = preferenceSwitch;
                prefRowContent.addView(preferenceUIComponent, contentParams);
                break;
            case "viewname":
            case "timezone":
            case "locale":
            case "gender":
                // These types show the current value as tappable text that opens a single-choice
                // dialog over mItems. An empty value reads "select" followed by the display name.
                final TextView preferenceUIText = new TextView(getActivity());
                preferenceUIText.setTypeface(ZynappStyle.FontBold());
                preferenceUIText.setTextColor(ContextCompat.getColor(getActivity(), R.color.settings_blue));
                preferenceUIText.setText(setting.mValueSelected.equals("") ? "select " + setting.mDisplayName : setting.mValueSelected);
                preferenceUIText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showChoiceDialog(setting, (TextView) view);
                    }
                });

                preferenceUIComponent = preferenceUIText;
                prefRowContent.addView(preferenceUIComponent, contentParams);
                break;
            case "warning":
                frameLayout.setBackgroundResource(R.drawable.close_alert_text);
                leftTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.mld_red));
                leftTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

                // The label falls back to the value when the display name is empty.
                String title = setting.mDisplayName.equals("") ? setting.mValueSelected : setting.mDisplayName;
                leftTextView.setText(title);

                // Tapping stores "true" locally, which also marks the setting for sending, and
                // then hides the row.
                prefRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setting.setSelected(String.valueOf(true));
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                        setting.saveInPreferences(prefs);
                        view.setVisibility(View.GONE);
                    }
                });



                // For warnings the row is returned inside a BadgePreference, so the caller adds
                // the wrapper instead of the row.
                BadgePreference preferenceBadge = new BadgePreference(getActivity(), null);
                preferenceBadge.addView(prefRow, contentParams);

                return preferenceBadge;
            default:
                // Any other type is edited as free text with the setting's input type.
                final EditText preferenceEditText = new EditText(getActivity());
                preferenceEditText.setSingleLine();
                preferenceEditText.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.zynapp_white));
                preferenceEditText.setText(setting.mValueSelected);
                preferenceEditText.setInputType(setting.mEditTextInputType);

                preferenceEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Every keystroke updates the selected value, so getChanges sees edits
                        // without a confirm step.
                        setting.setSelected(preferenceEditText.getText().toString());
                    }
                });

                preferenceUIComponent = preferenceEditText;
                prefRowContent.addView(preferenceUIComponent, contentParams);
                break;
        }

        return prefRow;
    }

    protected ViewGroup createPrefGroupView(String title)
    {
        LinearLayout prefRow = (LinearLayout) LinearLayout.inflate(getActivity(), R.layout.dynamic_settings_row, null);
        LinearLayout prefRowContent = prefRow.findViewById(R.id.row_content);
        // Group headers reuse the row layout, with a grey background and a full-width bold title
        // that has 20 px top and bottom margins.
        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textViewParams.setMargins(0,20,0,20);
        prefRow.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.settings_grey_background));
        final TextView rowTitle = new TextView(getActivity());
        rowTitle.setTypeface(ZynappStyle.FontBold());
        rowTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        rowTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.settings_grey_text));
        rowTitle.setText(title);
        prefRowContent.addView(rowTitle, textViewParams);

        return prefRow;
    }


    protected void showChoiceDialog(final Setting setting, final TextView v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(setting.mDisplayName);

        // getSelectedIndex returns -1 when the value is not among mItems, which leaves no item
        // checked.
        builder.setSingleChoiceItems(setting.mItems,
                setting.getSelectedIndex(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The choice takes effect at once; OK only closes the dialog.
                        v.setText(setting.mItems[which]);
                        setting.setSelected(setting.mItems[which]);
                    }
                });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }


    /**
     * One setting parsed from JSON. The selected value is held as a display item, while
     * mAlternate, when given, holds the codes that are sent or stored, paired by index with
     * mItems.
     */
    protected class Setting {
        final String mName;
        final String mDisplayName;
        final String mType;
        final String[] mItems;
        final String[] mAlternate;
        final boolean mSaveInPreferences;
        final int mEditTextInputType;
        /**
         * mValueOriginal is the value last loaded or saved, and a case-insensitive difference from
         * mValueSelected counts as a change.
         */
        String mValueSelected;
        String mValueOriginal;
        boolean mSendToBackend;
        boolean mHidden;

        /**
         * Stores the value, then swaps it for the display item when it equals one of the codes;
         * mAlternate must be at least as long as mItems. For example, gender "F" becomes "Female",
         * while a value that matches no code is kept as given.
         */
        protected void setSelected(String sel) {
            mValueSelected = sel;
            if(mItems == null || mAlternate == null)
                return;

            // Map an alternate value back to its display item
            for (int i = mItems.length - 1; i >= 0; i--) {
                if (mAlternate[i].equals(sel)) {
                    mValueSelected = this.mItems[i];
                    return;
                }
            }
        }

        protected void saveInPreferences(SharedPreferences prefs) {
            String value = getAlt(); //Get alternate value if present
            prefs.edit().remove(mName).apply();//Force override of values

            // "true" and "false" are stored as booleans and any other value as a string, written
            // synchronously with commit.
            if (value.equals("true") || value.equals("false"))
                prefs.edit().putBoolean(mName, value.equals("true")).commit();
            else
                prefs.edit().putString(mName, value).commit();

            //Mark current value as saved, then send to backend
            mValueOriginal = mValueSelected;
            mSendToBackend = true;
        }

        /**
         * Searches from the end, so with duplicate items the last match wins, and returns -1 when
         * nothing matches. mItems must be non-null.
         */
        protected int getSelectedIndex() {
            for (int i = mItems.length - 1; i >= 0; i--) {
                if (mItems[i].equals(mValueSelected))
                    return i;
            }
            return -1;
        }

        //Get alternate value
        protected String getAlt() {
            // Without codes the selected value is returned. With codes, the code at the matching
            // item's index is returned, or the selected value itself when no item matches.
            if(mAlternate == null)
                return mValueSelected;

            for (int i = mItems.length - 1; i >= 0; i--) {
                if (mItems[i].equals(mValueSelected))
                    return mAlternate[i];
            }
            return mValueSelected;
        }

        protected Setting(boolean saveInPreferences, JSONObject json, String[] items, String[] alt) {
            mHidden = json.optBoolean("hidden");
            mName = DarcyUtils.optString(json, "name");
            mDisplayName = DarcyUtils.optString(json, "displayName");
            mType = DarcyUtils.optString(json, "type");
            // Boolean settings always get the items "false" and "true", replacing any list passed
            // in.
            items = mType.equalsIgnoreCase("boolean") ? new String[]{"false","true"} : items;

            mSaveInPreferences = saveInPreferences;
            mItems = items;
            mAlternate = alt;
            // A code in the JSON value is mapped to its display item before it also becomes the
            // original, so a freshly loaded setting shows no change.
            setSelected(json.optString("value"));
            mValueOriginal = mValueSelected;

            switch (mType){
                // The type chooses the keyboard for free-text rows: digits for "Integer", an email
                // layout for "email" and plain text otherwise, matched case-sensitively.
                case "Integer": mEditTextInputType = InputType.TYPE_CLASS_NUMBER; break;
                case "email": mEditTextInputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS; break;
                default: mEditTextInputType = InputType.TYPE_CLASS_TEXT;
            }

            // Building a Setting therefore always adds it to the list that getChanges and
            // saveChangesInPreferences read.
            if(mSettings == null)
                mSettings = new ArrayList<>();

            mSettings.add(this);
        }
    }
}
