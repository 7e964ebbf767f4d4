package com.syvotia.android.client.ui.moments;

import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.syvotia.android.client.BlurShadows;
import com.syvotia.android.client.R;
import com.syvotia.android.client.TestApp;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.feed.DentEntry;
import com.syvotia.android.client.ui.feed.FeedViewController;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stub.Darcy;
import stub.Spotify;
import stub.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
@Config(shadows = { BlurShadows.RS.class, BlurShadows.Alloc.class, BlurShadows.Elem.class, BlurShadows.Blur.class })
public class MomentsTest {
    stub.Account mAccount;
    PQFActivity mActivity;
    FeedViewController mFeed;

    JSONObject song(String title, String uri, String album, long date, int rgb) throws Exception {
        String cover = StubServer.putObject(Darcy.icon(rgb));
        JSONObject track = new JSONObject().put("uri", uri).put("album", new JSONObject().put("id", album))
                .put("external_urls", new JSONObject().put("spotify", "https://open.spotify.com/track/" + uri.substring(14)));
        return mAccount.addDent(new JSONObject().put("category", "music").put("contentType", "application/x.listening.vnd.spotify.play-history-object")
                .put("date", date).put("title", title).put("imageDigest", cover), new JSONObject().put("track", track).toString().getBytes());
    }

    void openFeed() throws Exception {
        mAccount = TestApp.signedIn("ann@example.com", "premium");
        synchronized (StubServer.class) {
            mAccount.providers.add(new JSONObject().put("id", 77).put("providerType", 13).put("displayName", "SPOTIFY:annspot").put("failed", false));
        }
        long now = System.currentTimeMillis() / 1000;
        song("Song one", "spotify:track:aaa", "alb1", now - 100, 0xff0000);
        song("Song two", "spotify:track:bbb", "alb2", now - 4000, 0x00ff00);
        mAccount.addDent(new JSONObject().put("category", "media").put("contentType", "image/png").put("date", now - 8000).put("title", "Photo"), Darcy.icon(0x0000ff));
        mActivity = TestApp.launch();
        assertTrue(TestApp.runUntil(60000, () -> !PQFActivity.mSplash));
        mActivity.findViewById(R.id.main_menu_feed).performClick();
        mFeed = (FeedViewController) PQFActivity.getCurrentViewController();
        assertTrue(TestApp.runUntil(30000, () -> row("Photo") != null));
    }

    /** The row of the dent with this title, scrolled into view as the user would. */
    View row(String title) {
        for (int i = 0; i < mFeed.mAdapter.getItemCount(); i++) {
            Object item = mFeed.mAdapter.getItem(i);
            if (item instanceof DentEntry && title.equals(((DentEntry) item).getTitle())) {
                mFeed.mRecyclerView.scrollToPosition(i);
                TestApp.run(100);
                RecyclerView.ViewHolder holder = mFeed.mRecyclerView.findViewHolderForAdapterPosition(i);
                return holder == null ? null : holder.itemView;
            }
        }
        return null;
    }

    static void tap(View parent, View target) {
        Rect p = new Rect(), r = new Rect();
        parent.getGlobalVisibleRect(p);
        target.getGlobalVisibleRect(r);
        long t = SystemClock.uptimeMillis();
        parent.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX() - p.left, r.centerY() - p.top, 0));
        parent.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.centerX() - p.left, r.centerY() - p.top, 0));
    }

    @Test
    public void explore() throws Exception {
        openFeed();
        for (int i = 0; i < mFeed.mRecyclerView.getChildCount(); i++) System.out.println("CHILD " + mFeed.mRecyclerView.getChildViewHolder(mFeed.mRecyclerView.getChildAt(i)) + " " + mFeed.mAdapter.getItem(i));
        shadowOf(mActivity).clickMenuItem(R.id.selection_mode);
        TestApp.run(200);
        row("Song one").performClick();
        row("Song two").performClick();
        row("Photo").performClick();
        mActivity.findViewById(R.id.feed_select_create_icon).performClick();
        assertTrue(TestApp.runUntil(30000, () -> TestApp.top() instanceof MomentsActivity));
        MomentsActivity m = (MomentsActivity) TestApp.top();
        System.out.println("DESC " + ((TextView) m.findViewById(R.id.description)).getText() + " | " + ((TextView) m.findViewById(R.id.song_count)).getText() + " | " + ((TextView) m.findViewById(R.id.dent_count)).getText());
        ImageChooser chooser = m.findViewById(R.id.image_chooser);
        TestApp.run(3000);
        System.out.println("DIGEST " + chooser.getDigest() + " w " + chooser.getWidth() + " jpeg " + (chooser.getJpeg() != null));
        chooser.mScrollX = chooser.getWidth() * 0.6f;
        TestApp.run(3000);
        System.out.println("DIGEST2 " + chooser.getDigest());
        MomentsView mv = m.findViewById(R.id.moments);
        Rect r = new Rect();
        m.findViewById(R.id.chooser_open).getGlobalVisibleRect(r);
        System.out.println("RECT " + r + " state " + mv.mState);
        tap(mv, m.findViewById(R.id.chooser_open));
        TestApp.run(5000);
        System.out.println("PLAYLISTS " + Spotify.playlists() + " PLAYER " + Spotify.PLAYER + " top " + TestApp.top());
        for (String l : StubServer.log()) if (!l.contains("querycount")) System.out.println("LOG " + l);
    }
}
