/*
 * Shows one feed entry full screen and offers static helpers that turn an entry's stored content
 * into a local URI for viewing, sharing or handing back. startActivity stores the entry in a
 * static field before launching, and onCreate reads that field. onCreate then picks the text,
 * image or music fragment, gives it the entry and adds it only on first creation. The text
 * fragment fetches the raw content and shows it in a WebView for HTML or in a text view otherwise.
 * The music fragment loads images, metadata and Spotify data and keeps its play button in step
 * with the playing song. While the activity is resumed, a handler calls Presley.handleEvents every
 * 200 ms.
 */
package com.syvotia.android.client.ui.feed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.PendingJsonObjectRequest;
import com.syvotia.android.client.R;
import com.syvotia.android.client.data.OS;
import com.syvotia.android.client.data.Presley;
import com.syvotia.android.client.spotify.SpotifyRemoteSdk;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.PQFViewController;
import com.syvotia.android.client.ui.ZynappStyle;
import com.syvotia.android.client.ui.loaders.Spinner;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

/**
 * The fragments are public static nested classes with no-argument constructors, which the
 * framework needs in order to recreate them.
 */
public class DentContentActivity extends AppCompatActivity  {

    /**
     * Created in onResume on the main thread, so the polling runnable runs on the main looper; it
     * is replaced on every resume.
     */
    private Handler mHandler;
    /**
     * The self-reposting polling task, kept so that onPause and the next onResume can remove it.
     */
    private Runnable mWatchdogRunnable;
    /**
     * Hands the entry from startActivity to onCreate, which finishes without it. It is shared by
     * all instances, so each launch overwrites the previous one.
     */
    static DentEntry mDentEntry;

    /**
     * Base of the three content fragments: it holds the entry that onCreate sets before adding the
     * fragment, and the spinner each subclass finds in its own layout.
     */
    public static class DentFragment extends Fragment {

        DentEntry mDentEntry;
        Spinner mSpinner;

        public DentFragment() {
            // Kept across a configuration change, so the fragment that comes back still has its
            // entry.
            setRetainInstance(true);
        }
    }

    /**
     * Fetches the entry's raw content and shows it either as an HTML page or as plain text,
     * depending on the returned content type.
     */
    public static class TextDentFragment extends DentFragment {

        private View rootView;

        private WebView htmlDent;
        private TextView textDent;
        private ScrollView scrollView;


        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                                 Bundle savedInstanceState) {

            rootView = inflater.inflate(R.layout.fragment_text_content, container, false);
            htmlDent = (WebView) rootView.findViewById(R.id.html_dent);
            textDent = (TextView) rootView.findViewById(R.id.text_dent);
            textDent.setTypeface(ZynappStyle.FontRegular());
            scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
            mSpinner = (Spinner) rootView.findViewById(R.id.progress);

            // Both views start empty, and the response fills exactly one of them.
            textDent.setText("");

            htmlDent.loadUrl("about:blank");

            // The second request argument is the entry id with "/raw" appended, so id 42 gives
            // "42/raw"; the listener runs when the response arrives.
            new PendingJsonObjectRequest(
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject content) {
                            // The spinner hides as soon as any response arrives, before decoding.
                            mSpinner.setVisibility(View.GONE);
                            try {
                                // The "content" field holds Base64 text, and the decoded bytes are
                                // read as UTF-8.
                                String text_content = new String(Base64.decode(DarcyUtils.optString(content, "content"), Base64.DEFAULT), "UTF-8");
                                String contentType = DarcyUtils.optString(content, "contentType");
                                // Every type except "text/html" is written to the text view,
                                // which toggleContentType shows.
                                switch (contentType) {
                                    default:
                                        textDent.setText(text_content);
                                        break;
                                    case "text/html":
                                        // The HTML is wrapped in a page whose style loads the app
                                        // font through an android_res URL, so web text uses the
                                        // same face as the native text view.
                                        String pageStart =
                                                "<html><head><style type=\"text/css\">" +
                                                "@font-face {font-family: proximanova_regular;src: url(\"file:///android_res/font/proximanova_regular.ttf\")}" +
                                                "body {font-family: proximanova_regular;font-size: medium;text-align: left;}" +
                                                "</style></head>" +
                                                "<body>";
                                        String pageEnd = "</body></html>";
                                        String page = pageStart + text_content + pageEnd;
                                        // A null base URL makes the WebView use about:blank as the
                                        // page origin.
                                        htmlDent.loadDataWithBaseURL(null, page, "text/html", "UTF-8", null);
                                        break;
                                }
                                // Runs after either branch, so exactly one of the two views ends
                                // up visible.
                                toggleContentType(contentType);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On failure the error is only logged, and the spinner stays shown.
                            Log.d("DIDI", error.toString());
                        }
                    },
                    new String[] {
                            "when",
                            mDentEntry.getDentId() + "/raw",
                            "0",
                            "100",
                            "time"
                    }
            ).addToQueue();
            return rootView;
        }

        /**
         * Shows the WebView for "text/html" and, for any other type, the scroll view that holds
         * the text view.
         */
        private void toggleContentType(final String contentType) {
            scrollView.setVisibility(contentType.equals("text/html") ? View.GONE : View.VISIBLE);
            htmlDent.setVisibility(contentType.equals("text/html") ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Hands display to the SlideshowView, passing the entry, the spinner and the current query
     * filter as a string.
     */
    public static class ImageDentFragment extends DentFragment {

        private View rootView;

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                                 Bundle savedInstanceState) {

            rootView = inflater.inflate(R.layout.fragment_image_content, container, false);
            mSpinner = (Spinner) rootView.findViewById(R.id.progress);

            SlideshowView slideshow = (SlideshowView) rootView.findViewById(R.id.slideshow);

            slideshow.bind(mDentEntry, mSpinner, PQFViewController.filterHandler.queryFilter().toString());
            return rootView;
        }

    }

    /**
     * Shows a music entry with its image, title, first artist, provider badge and date, plus a
     * play area that sends the track to the Spotify SDK.
     */
    public static class SpotifyDentFragment extends DentFragment implements SpotifyRemoteSdk.NotifySongChanged {

        ImageView mImage;
        TextView mAlbumName;
        TextView mArtistName;

        ImageView mProviderOriginImage;
        TextView mProviderOriginText;
        FeedDateText mDateUpdated;

        /**
         * The entry's Spotify data; it stays null until getSpotifyData responds, so the click
         * handler checks it first.
         */
        private JSONObject mSpotifyJson;
        View mPlayClickArea;
        View mPlayButton;

        /**
         * Shows pause when the reported song id equals what the SDK calls the current song, and
         * play otherwise.
         */
        @Override
        public void songChanged(String songPlayingId) {
            setPlayNotPaused(songPlayingId.equals(SpotifyRemoteSdk.getCurrentSongPlaying()));
        }

        /**
         * true sets the pause icon, for a song that is playing; false sets the play icon.
         */
        private void setPlayNotPaused(boolean isPlay) {
            if (isPlay) {
                mPlayButton.setBackgroundResource(R.drawable.spotify_pause_72x72);
            } else {
                mPlayButton.setBackgroundResource(R.drawable.spotify_play_72x72);
            }
        }


        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                                 Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.fragment_spotify_content, container, false);

            mImage = (ImageView) rootView.findViewById(R.id.image_dent);
            mSpinner = (Spinner) rootView.findViewById(R.id.progress);

            mPlayClickArea = rootView.findViewById(R.id.click_area);
            mPlayClickArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSpotifyJson == null || mSpotifyJson.optJSONObject("track") == null) {
                        // No Spotify track loaded, nothing to play.
                        return;
                    }
                    // If this track is the current song, the icon switches back to play at once.
                    String playButtonSong = mSpotifyJson.optJSONObject("track").optString("uri");
                    if (playButtonSong.equals(SpotifyRemoteSdk.getCurrentSongPlaying())) {
                        setPlayNotPaused(false);
                    }

                    JSONObject track = mSpotifyJson.optJSONObject("track");
                    if (track != null) {
                        String uri = track.optString("uri");
                        // The track URI is sent to the SDK whether or not it is already the
                        // current song.
                        SpotifyRemoteSdk.play(uri);
                    }
                }
            });
            // Registers this fragment so that songChanged updates the button as playback changes.
            SpotifyRemoteSdk.setSecondarySongChangedCallback(this);
            mPlayButton = rootView.findViewById(R.id.play_button);

            // Show the dent's own image if it has one
            if (mDentEntry.getImageDigest() != null) {
                OS.i().getBitmap(mDentEntry.getImageDigest(), mDentEntry.getImageUrl(), new Presley.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap, boolean fromCache) {
                        // The spinner is hidden only here, so it stays shown when the entry has no
                        // image digest.
                        mSpinner.setVisibility(View.GONE);
                        if (bitmap != null) {
                            mImage.setImageBitmap(bitmap);
                        }
                    }
                }, null, OS.BitmapType.RawBitmap, false);
            }

            mAlbumName = (TextView) rootView.findViewById(R.id.album_name);
            mAlbumName.setText(mDentEntry.getTitle());

            mArtistName = (TextView) rootView.findViewById(R.id.artist_name);
            mArtistName.setTypeface(ZynappStyle.FontRegular());
            // Only the first artist is shown; JSONArray.optString(0) gives "" for an empty array.
            mArtistName.setText(mDentEntry.getArtists() == null ? "" : mDentEntry.getArtists().optString(0));

            mProviderOriginImage = (ImageView) rootView.findViewById(R.id.provider_origin_image);
            OS.i().getBitmap(mDentEntry.getProviderOriginDigest(), mDentEntry.getProviderOriginUrl(), new Presley.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap bitmap, boolean fromCache) {
                    // A null bitmap leaves the badge view as laid out.
                    if (bitmap == null) return;
                    mProviderOriginImage.setImageBitmap(bitmap);
                }
            }, null, OS.BitmapType.RawBitmap, true);

            mProviderOriginText = (TextView) rootView.findViewById(R.id.provider_origin_text);
            mProviderOriginText.setText(mDentEntry.getProviderTypeName());

            mDateUpdated = (FeedDateText) rootView.findViewById(R.id.date_updated);
            mDateUpdated.setSeconds(mDentEntry.getSeconds());

            // Get spotify data and set the play button state for its track
            mDentEntry.getSpotifyData(new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(final JSONObject response) {
                    // Stored so that the click handler later works with the same data.
                    mSpotifyJson = response;
                    // Without data (null when it could not be read) or a "track" object the
                    // button keeps its current state.
                    if (mSpotifyJson != null && mSpotifyJson.optJSONObject("track") != null) {
                        String currSong = mSpotifyJson.optJSONObject("track").optString("uri");
                        setPlayNotPaused(currSong.equals(SpotifyRemoteSdk.getCurrentSongPlaying()));
                    }
                }
            });

            return rootView;
        }
    }

    /**
     * The intent carries no extras, so onCreate depends on the static field alone; the holder's
     * view context only builds the intent, and the PQFActivity instance launches it.
     */
    static void startActivity(DentHolder dentHolder) {
        mDentEntry = dentHolder.mDentEntry;

        Intent intent = new Intent(dentHolder.itemView.getContext(), DentContentActivity.class);
        PQFActivity.getInstance().startActivity(intent);
    }


    /**
     * Immersive mode: the layout flags let content draw under the bars, and IMMERSIVE keeps the
     * bars hidden until the user swipes from an edge.
     */
    private void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame_layout);

        if (mDentEntry == null) {
            // The process was started again: the entry that startActivity handed over is gone.
            finish();
            return;
        }

        DentFragment fragment;
        // "image" and "music" get their own fragments, and any other category gets the text
        // fragment.
        switch (mDentEntry.getCategory()) {
            case "image":
                fragment = new ImageDentFragment();
                break;
            case "music":
                fragment = new SpotifyDentFragment();
                break;
            default:
                fragment = new TextDentFragment();
        }
        hideSystemUI();

        // Set before the fragment is added, so its onCreateView can read the entry.
        fragment.mDentEntry = mDentEntry;

        // On recreation the fragment manager restores the retained fragment itself, so adding
        // again would stack a second copy.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
    }

    /**
     * Result of the listener-based dentAction: a local URI and the MIME type to open it with,
     * which for vCards differs from the entry's own type.
     */
    public static class UriAndMimeType {
        public Uri mUri;
        public String mMimeType;
        UriAndMimeType(Uri uri, String mimeType) { mUri = uri; mMimeType = mimeType; }
    }

    /**
     * Returns without calling the listener when the MIME type or digest is missing. The overload
     * for a UriAndMimeType listener calls it with null instead.
     */
    private static void dentAction(String digest, final String url, final String mimeType, final String action, final Response.Listener<Boolean> listener) {
        if (mimeType == null) return;
        if (digest == null || digest.equals("")) return;

        // The file extension comes from the MIME type, so "image/png" gives "png", and is passed
        // to getLocalUri for the local copy.
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        OS.i().getLocalUri(digest, url, mime.getExtensionFromMimeType(mimeType), new Response.Listener<Uri>() {
            @Override
            public void onResponse(Uri uri) {
                Intent intent = new Intent(action);
                // SEND attaches the URI as a stream and sets the type, while VIEW sets both as the
                // intent data; any other action gets neither.
                switch (action) {
                    case Intent.ACTION_SEND:
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        intent.setType(mimeType);
                        break;
                    case Intent.ACTION_VIEW:
                        intent.setDataAndType(uri, mimeType);
                        break;
                }
                // Lets the chosen app read the URI; setFlags replaces any flags already on the
                // intent.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                try {
                    // Always goes through a chooser with an empty title.
                    PQFActivity.getInstance().startActivity(Intent.createChooser(intent, ""));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(PQFActivity.getInstance(), "no application found to view this file", Toast.LENGTH_SHORT).show();
                }
                // The listener gets true even when no app was found.
                if (listener != null) listener.onResponse(true); } }
        );
    }

    /**
     * Pulls digest, URL and MIME type from the entry and forwards them with the action.
     */
    public static void dentAction(DentEntry dentEntry, final String action, final Response.Listener<Boolean> listener) {
        dentAction(dentEntry.getDigest(), dentEntry.getUrl(), dentEntry.getMimeType(), action, listener);
    }

    /**
     * Converts a jCard, a vCard in JSON, into vCard 3.0 text, writes it to the cache directory and
     * reports a FileProvider URI. The file name uses the first 8 characters of the digest, so a
     * later call with the same digest overwrites the earlier file.
     */
    static void getLocalUriForVcard(final String digest, String url, final Response.Listener<Uri> userResponse) {
        OS.i().getData(digest, url, new Presley.Listener<OS.Data>() {
            @Override
            public void onResponse(OS.Data data, boolean fromCache) {
                try {
                    // Decodes with the platform default charset.
                    String vcard = new String(data.getBytes());
                    // Only the first card in the JSON is kept.
                    VCard vcardObject = Ezvcard.parseJson(vcard).first();
                    String vcard_text = Ezvcard.write(vcardObject).version(VCardVersion.V3_0).go();
                    File file = new File(PQFActivity.getInstance().getCacheDir(), digest.substring(0, 8) + "_vcard_.vcf");
                    FileOutputStream out = new FileOutputStream(file);
                    out.write(vcard_text.getBytes());
                    out.close();
                    String packageName = PQFActivity.getInstance().getResources().getString(R.string.package_name);
                    // The package_name string resource is used as the FileProvider authority.
                    Uri uri = FileProvider.getUriForFile(PQFActivity.getInstance(), packageName, file);
                    if (userResponse != null) userResponse.onResponse(uri);
                } catch (Exception e) {
                    Log.d("DIDI", "Exception " + e);
                }
            }
        });
    }

    /**
     * Unlike the action overload, this one reports null when the type or digest is missing, so the
     * listener must be non-null.
     */
    private static void dentAction(String digest, final String url, final String mimeType, final Response.Listener<UriAndMimeType> listener) {
        if (mimeType == null) {
            listener.onResponse(null);
            return;
        }
        if (digest == null || digest.equals("")) {
            listener.onResponse(null);
            return;
        }

        // jCard entries are converted to a .vcf file and reported as "text/x-vcard"; every other
        // type is fetched as is and keeps its own type.
        if (mimeType.equals("application/vcard+json")) {
            getLocalUriForVcard(digest, url, new Response.Listener<Uri>() {
                @Override
                public void onResponse(Uri responseUri) {
                    listener.onResponse(new UriAndMimeType(responseUri, "text/x-vcard"));
                }
            });
            return;
        }

        MimeTypeMap mime = MimeTypeMap.getSingleton();
        OS.i().getLocalUri(digest, url, mime.getExtensionFromMimeType(mimeType), new Response.Listener<Uri>() {
            @Override
            public void onResponse(Uri responseUri) {
                listener.onResponse(new UriAndMimeType(responseUri, mimeType));
            }
        });
    }


    /**
     * Pulls digest, URL and MIME type from the entry and forwards them with the listener.
     */
    public static void dentAction(DentEntry dentEntry, final Response.Listener<UriAndMimeType> listener) {
        dentAction(dentEntry.getDigest(), dentEntry.getUrl(), dentEntry.getMimeType(), listener);
    }

    /**
     * Starts a fresh polling loop; any earlier runnable is removed first, so two loops never run
     * at once.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mHandler != null) {
            mHandler.removeCallbacks(mWatchdogRunnable);
        }
        mHandler = new Handler();
        mWatchdogRunnable = new Runnable() {
            @Override
            public void run() {
                // Reposts itself before handling events, so the next run is queued 200 ms after
                // this one starts.
                mHandler.postDelayed(this, 200);
                Presley.handleEvents();
            }
        };
        mHandler.post(mWatchdogRunnable);
    }

    @Override
    protected void onPause() {
        // Stops the loop while the activity is not in the foreground; the handler is kept so that
        // onResume can remove the runnable again.
        super.onPause();
        if (mHandler != null) {
            mHandler.removeCallbacks(mWatchdogRunnable);
        }
    }


}
