/*
 * Shows a share sheet over a blurred snapshot of the calling screen and turns feed entries into
 * share or view intents. startActivity stores its arguments in static fields, renders the drawer
 * layout to a bitmap, blurs it, and only then launches the activity; onCreate reads those statics,
 * so this order is required. Entries come either from the caller or from a FeedCache query on the
 * stored filter. gotDents requests content for at most ten of them, and each response adds a uri,
 * updates the counters and enables the buttons. ShareView animates the sheet and calls doAction,
 * which builds an intent for the collected mime type and opens a chooser; finish drops the
 * bitmaps.
 */
package com.syvotia.android.client.ui.share;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.google.android.gms.maps.GoogleMap;
import com.syvotia.android.client.R;
import com.syvotia.android.client.filter.Filter;
import com.syvotia.android.client.ui.ImageUtils;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.feed.DentContentActivity;
import com.syvotia.android.client.ui.feed.DentEntry;
import com.syvotia.android.client.ui.feed.FeedCache;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareActivity extends AppCompatActivity {

    /**
     * These static fields carry data from startActivity into onCreate, so only one share sheet's
     * data is held at a time.
     */
    static Bitmap mBackground;
    static Bitmap mBackgroundBlurred;
    static String mDescription;
    public static String mFilter;
    /**
     * Total shown in both counters; it can exceed the ten entries gotDents actually requests.
     */
    public static int mDentCount;
    static Collection<DentEntry> mDents;
    /**
     * Created in onCreate before gotDents runs, then filled as responses arrive; an entry may be
     * null, which doAction skips.
     */
    ArrayList<DentContentActivity.UriAndMimeType> uris;

    View mShareButton;
    View mOpenButton;
    TextView mTVSongCount;
    TextView mTVDentCount;
    public static void startActivity(final PQFActivity context, String description, String filter, int dentCount, Collection<DentEntry> dents) {
        mDescription = description;
        // The stored filter has group "0+0" expanded first; onCreate's FeedCache query uses this
        // rewritten string.
        mFilter = new Filter(filter).expandGroup(new Filter.Group("0+0")).toString();
        mDentCount = dentCount;
        mDents = dents;

        // Render the screen to a bitmap and blur it.
        context.renderViewToBitmap(PQFActivity.getInstance().findViewById(R.id.drawer_layout), 4, new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                mBackground = bitmap;
                // The output bitmap matches the snapshot's size and uses ARGB_8888, which fits the
                // four-byte U8_4 element the blur script works on.
                mBackgroundBlurred = Bitmap.createBitmap(mBackground.getWidth(), mBackground.getHeight(), Bitmap.Config.ARGB_8888);

                RenderScript rs = RenderScript.create(context);
                Allocation input = Allocation.createFromBitmap(rs, mBackground);
                Allocation output = Allocation.createTyped(rs, input.getType());
                ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
                // ScriptIntrinsicBlur accepts radii only up to 25, so any dp conversion that
                // yields more pixels is clamped to 25.
                float radius = ImageUtils.pxFromDp(8.0f);
                if (radius > 25.0f)
                    radius = 25.0f;
                script.setRadius(radius);
                script.setInput(input);
                script.forEach(output);
                output.copyTo(mBackgroundBlurred);

                Intent intent = new Intent(context, ShareActivity.class);
                // The activity opens with no animation over an identical snapshot, so the switch
                // cannot be seen; ShareView then slides the chooser in itself.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                context.startActivity(intent);
                context.overridePendingTransition(0, 0);
            }
        });
    }

    /**
     * Clears the static bitmaps so the snapshots are not kept after the sheet closes, and
     * suppresses the exit animation as on entry.
     */
    public void finish() {
        mBackground = null;
        mBackgroundBlurred = null;
        super.finish();
        overridePendingTransition(0, 0);
    }

    void gotDents() {
        int i = 0;
        // Entries are requested in iteration order and the loop stops after the tenth, so any
        // further entries are never fetched.
        final int howMany = 10;
        for (DentEntry dent : mDents) {
            DentContentActivity.dentAction(dent, new Response.Listener<DentContentActivity.UriAndMimeType>() {
                @Override
                public void onResponse(DentContentActivity.UriAndMimeType response) {
                    uris.add(response);
                    // The song counter shows 1 once any response has arrived and 0 otherwise; the
                    // dent counter shows the full count. With mDentCount 20 and three responses
                    // they read "- 1/20 items" and "- 3/20 items".
                    mTVSongCount.setText(String.format("- %d/%d items", uris.size() > 0 ? 1 : 0, mDentCount));
                    mTVDentCount.setText(String.format("- %d/%d items", uris.size(), mDentCount));
                    // Full alpha is what ShareView checks before it highlights or acts on these
                    // buttons, so the first response enables them.
                    mShareButton.setAlpha(1.0f);
                    mOpenButton.setAlpha(1.0f);
                }
            });
            if (++i == howMany)
                break;
        }
    }

    ShareView mShareView;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shareactivity);
        mShareView = findViewById(R.id.moments);
        // Starting in POPPING_UP makes the first frames spring the chooser up from the bottom.
        mShareView.mState = ShareView.State.POPPING_UP;
        findViewById(R.id.background).setBackground(new BitmapDrawable(getResources(), mBackground));
        findViewById(R.id.blurred).setBackground(new BitmapDrawable(getResources(), mBackgroundBlurred));

        mShareView.mShareActivity = this;
        ((TextView) findViewById(R.id.description)).setText(mDescription);
        mTVSongCount = findViewById(R.id.song_count);
        mTVDentCount = findViewById(R.id.dent_count);
        mTVSongCount.setText(String.format("- 0/%d items", mDentCount));
        mTVDentCount.setText(String.format("- 0/%d items", mDentCount));

        findViewById(R.id.chooser_share).setVisibility(View.VISIBLE);
        mShareButton = findViewById(R.id.chooser_share);
        mOpenButton = findViewById(R.id.chooser_open);
        // Half alpha marks both buttons as disabled until a response arrives, because ShareView
        // reacts only when alpha is exactly 1.0.
        mShareButton.setAlpha(0.5f);
        mOpenButton.setAlpha(0.5f);
        uris = new ArrayList<>();

        // Caller-supplied entries skip the feed query. Otherwise the listener ignores every cache
        // event except GOT_DENTS, then stores the list and fetches content.
        if (mDents != null) {
            gotDents();
            return;
        }
        new FeedCache(null, mFilter, true, new FeedCache.Listener() {
            @Override
            public void onCacheUpdated(FeedCache cache, FeedCache.Event event) {
                if (event != FeedCache.Event.GOT_DENTS)
                    return;
                mDents = cache.getArrayList();
                gotDents();
            }
        });
    }

    /**
     * Back does not finish at once; it starts the slide-down, and ShareView calls finish when the
     * animation reaches zero.
     */
    public void onBackPressed() {
        mShareView.mState = ShareView.State.POPPING_DOWN;
    }

    void doAction(String action) {
        final ArrayList<Uri> uriNoNulls = new ArrayList<>();
        String mimeType = null;

        // Iterates over a copy, so responses added during this pass do not change it.
        for (final DentContentActivity.UriAndMimeType uri : new ArrayList<>(uris)) {
            if (uri == null)
                continue;
            if (mimeType == null)
                mimeType = uri.mMimeType;
            else if (!mimeType.equals(uri.mMimeType))
                mimeType = "*/*";
            uriNoNulls.add(uri.mUri);
        }
        if (uriNoNulls.size() == 0)
            return;
        // A send with more than one uri is upgraded to ACTION_SEND_MULTIPLE; a view action stays a
        // view action.
        if (uriNoNulls.size() > 1 && action.equals(Intent.ACTION_SEND))
            action = Intent.ACTION_SEND_MULTIPLE;

        Intent intent = new Intent();
        intent.setAction(action);
        // Grants the receiving app read access to the content uris carried in the intent.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Shared From Zynapp");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        // A view intent gets its type later through setDataAndType, because setType would clear
        // the data uri.
        if (!Intent.ACTION_VIEW.equals(action))
            intent.setType(mimeType);

        // Each file's first line is parsed as jCard JSON and rewritten as vCard 3.0 text. Files
        // that fail to read or parse are skipped, and only the first card is sent, as text with
        // type text/x-vcard, whatever the action was.
        if (mimeType.equals("application/vcard+json")) {
            ArrayList<String> vcards = new ArrayList<String>();
            for (final Uri uri : uriNoNulls) {
                try {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(getContentResolver().openInputStream(uri)));
                    JSONArray vcard_json = new JSONArray(reader.readLine());
                    Log.d("DIDI",vcard_json.toString());
                    VCard vcard = Ezvcard.parseJson(vcard_json.toString()).first();
                    String vcard_text = Ezvcard.write(vcard).version(VCardVersion.V3_0).go();
                    vcards.add(vcard_text);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (vcards.size() == 0)
                return;
            intent.putExtra(Intent.EXTRA_TEXT, vcards.get(0));
            intent.setType("text/x-vcard");
            Intent chooserIntent = Intent.createChooser(intent, "");
            try {
                startActivity(chooserIntent);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(ShareActivity.this, "no application found to view this file", Toast.LENGTH_SHORT).show();
            }
            return;
        } else if ("application/x.listening.vnd.spotify.play-history-object".equals(mimeType) && !action.equals(Intent.ACTION_VIEW)) {
            ArrayList<String> spotifyUrlNoNulls = new ArrayList<>();
            for (final Uri uri : uriNoNulls) {
                try {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(getContentResolver().openInputStream(uri)));
                    JSONObject spotify_json = new JSONObject(reader.readLine());
                    String spotifyUrl = spotify_json.optJSONObject("track").optJSONObject("external_urls").optString("spotify");
                    if (spotifyUrl != null) {
                        spotifyUrlNoNulls.add(spotifyUrl);

                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (spotifyUrlNoNulls.size() == 0)
                return;
            if (uriNoNulls.size() > 1) {
                intent.putExtra(Intent.EXTRA_TEXT, TextUtils.join("\n",spotifyUrlNoNulls));
                intent.setType(mimeType);
            } else {
                intent.putExtra(Intent.EXTRA_TEXT, spotifyUrlNoNulls.get(0));
                intent.setType(mimeType);
            }
        } else if (uriNoNulls.size() > 1 && !action.equals(Intent.ACTION_VIEW)) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriNoNulls);
        } else if (action.equals(Intent.ACTION_VIEW)) {
            intent.setDataAndType(uriNoNulls.get(0), mimeType);
        } else {
            intent.putExtra(Intent.EXTRA_STREAM, uriNoNulls.get(0));
        }
        // The chooser has an empty title; when no app can handle the intent, a toast is shown.
        Intent chooserIntent = Intent.createChooser(intent, "");
        try {
            startActivity(chooserIntent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(ShareActivity.this, "no application found to view this file", Toast.LENGTH_SHORT).show();
        }
    }
}
