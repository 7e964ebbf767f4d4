/*
 * Keeps static state shared across the app: the uri of the track last opened and one optional
 * listener. play starts a view intent from the current PQFActivity instance. Only when that
 * succeeds does it record the uri and notify the listener. disconnect clears the record but leaves
 * the listener in place.
 */
package com.syvotia.android.client.spotify;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.syvotia.android.client.ui.PQFActivity;

/**
 * Plays tracks through the Spotify app: a track's uri is opened with ACTION_VIEW. The track last
 * played is remembered, and the registered callback is told of each change.
 */
public class SpotifyRemoteSdk {
    public interface NotifySongChanged {
        void songChanged(String songPlayingId);
    }

    private static String mCurrentSong;
    /**
     * Only one listener is held; setting another replaces it, and passing null removes it.
     */
    private static NotifySongChanged mSecondaryCallback;

    public static String getCurrentSongPlaying() {
        return mCurrentSong;
    }

    public static void setSecondarySongChangedCallback(NotifySongChanged callback) {
        mSecondaryCallback = callback;
    }

    public static void play(String uri) {
        try {
            PQFActivity.getInstance().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(PQFActivity.getInstance(), "Spotify is not installed", Toast.LENGTH_SHORT).show();
            // Returning here leaves mCurrentSong unchanged and the callback uncalled when no app
            // can open the uri.
            return;
        }
        mCurrentSong = uri;
        if (mSecondaryCallback != null) mSecondaryCallback.songChanged(uri);
    }

    /**
     * Forgets the track played.
     */
    public static void disconnect() {
        mCurrentSong = null;
    }
}
