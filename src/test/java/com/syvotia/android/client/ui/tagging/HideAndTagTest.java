package com.syvotia.android.client.ui.tagging;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.syvotia.android.client.R;
import com.syvotia.android.client.TestApp;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.feed.FeedViewController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HideAndTagTest {
    stub.Account mAccount;
    PQFActivity mActivity;
    FeedViewController mFeed;

    /** Three notes, the first tagged "holiday"; the feed open. */
    void openFeed() throws Exception {
        mAccount = TestApp.signedIn("ann@example.com", "premium");
        long now = System.currentTimeMillis() / 1000;
        JSONArray holiday = new JSONArray().put(new JSONObject().put("name", "tag").put("value", "holiday").put("displayValue", "holiday").put("category", 1));
        mAccount.addDent(new JSONObject().put("category", "document").put("contentType", "text/plain").put("date", now - 100).put("title", "Note one").put("searchTokens", holiday), "one".getBytes());
        mAccount.addDent(new JSONObject().put("category", "document").put("contentType", "text/plain").put("date", now - 200).put("title", "Note two"), "two".getBytes());
        mAccount.addDent(new JSONObject().put("category", "document").put("contentType", "text/plain").put("date", now - 300).put("title", "Note three"), "three".getBytes());
        mActivity = TestApp.launch();
        assertTrue(TestApp.runUntil(60000, () -> !PQFActivity.mSplash));
        mActivity.findViewById(R.id.main_menu_feed).performClick();
        mFeed = (FeedViewController) PQFActivity.getCurrentViewController();
        assertTrue(TestApp.runUntil(300000, () -> row("Note three") != null));
    }

    View row(String title) {
        for (int i = 0; i < mFeed.mRecyclerView.getChildCount(); i++) {
            TextView t = mFeed.mRecyclerView.getChildAt(i).findViewById(R.id.title);
            if (t != null && title.equals(t.getText().toString())) return mFeed.mRecyclerView.getChildAt(i);
        }
        return null;
    }

    void select(String... titles) {
        shadowOf(mActivity).clickMenuItem(R.id.selection_mode);
        TestApp.run(200);
        for (String title : titles) row(title).performClick();
    }

    boolean tagged(String title, String value) throws Exception {
        synchronized (StubServer.class) {
            for (JSONObject d : mAccount.dents()) {
                if (!title.equals(d.optString("title"))) continue;
                JSONArray tokens = d.getJSONArray("searchTokens");
                for (int i = 0; i < tokens.length(); i++)
                    if (value.equals(tokens.getJSONObject(i).optString("value"))) return true;
            }
        }
        return false;
    }

    View chip(ViewGroup group, String value) {
        for (int i = 0; i < group.getChildCount(); i++)
            if (value.equals(((JSONObject) group.getChildAt(i).getTag()).optString("value"))) return group.getChildAt(i);
        return null;
    }

    @Test
    public void explore() throws Exception {
        openFeed();
        select("Note one", "Note two");
        mActivity.findViewById(R.id.feed_select_tag_icon).performClick();
        assertTrue(TestApp.runUntil(30000, () -> TestApp.top() instanceof TaggingActivity));
        TaggingActivity tagging = (TaggingActivity) TestApp.top();
        ViewGroup common = tagging.findViewById(R.id.commonTagView);
        assertTrue(TestApp.runUntil(30000, () -> common.getChildCount() > 0));
        System.out.println("COMMON " + common.getChildCount() + " " + common.getChildAt(0).getTag());
        TextView field = tagging.findViewById(R.id.edit_tag);
        field.setText("trip");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestApp.run(1000);
        System.out.println("TRIP " + tagged("Note one", "trip") + tagged("Note two", "trip") + tagged("Note three", "trip"));
        chip(common, "holiday").performClick();
        TestApp.run(1000);
        System.out.println("HOLIDAY " + tagged("Note one", "holiday") + tagged("Note two", "holiday") + tagged("Note three", "holiday"));
        ViewGroup preview = tagging.findViewById(R.id.tag_container);
        System.out.println("PREVIEW " + preview.getChildCount());
        chip(preview, "trip").performClick();
        TestApp.run(100);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.run(1000);
        System.out.println("DELTRIP " + tagged("Note one", "trip") + tagged("Note two", "trip") + " preview " + preview.getChildCount());
        tagging.onBackPressed();
        TestApp.run(500);
        System.out.println("TOP " + TestApp.top());
        // hide
        select("Note two", "Note three");
        mActivity.findViewById(R.id.feed_select_hide_icon).performClick();
        TestApp.run(100);
        Dialog hd = ShadowDialog.getLatestDialog();
        hd.findViewById(R.id.ok_click).performClick();
        TestApp.run(2000);
        System.out.println("HIDDEN " + tagged("Note one", "zynapp:hide") + tagged("Note two", "zynapp:hide") + tagged("Note three", "zynapp:hide") + " rows " + mFeed.mAdapter.getItemCount() + " sel " + mFeed.mInSelectionMode);
        // single
        row("Note one").findViewById(R.id.hashtag).performClick();
        TestApp.run(1000);
        System.out.println("TOP " + TestApp.top());
        tagging = (TaggingActivity) TestApp.top();
        field = tagging.findViewById(R.id.edit_tag);
        field.setText("solo");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestApp.run(1000);
        System.out.println("SOLO " + tagged("Note one", "solo") + tagged("Note two", "solo"));
        for (String l : StubServer.log()) if (l.contains("tag")) System.out.println("LOG " + l);
    }
}
