/*
 * Checks tagging and hiding from the feed's selection bar and from a single row's tag icon, using
 * the server's dents as the truth through FeedScreen.tagged. chip() finds a tag view by the value
 * in its JSON tag. addTagCalls counts add-tag requests in the server log, which lets the test show
 * that an empty field sends nothing. Each TaggingActivity is turned once, so the remade screen
 * must keep the same dents.
 */
package com.syvotia.android.client.ui.tagging;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.syvotia.android.client.FeedScreen;
import com.syvotia.android.client.R;
import com.syvotia.android.client.TestApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stub.StubServer;

import static com.syvotia.android.client.FeedScreen.tagged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HideAndTagTest {

    static View chip(ViewGroup group, String value) {
        for (int i = 0; i < group.getChildCount(); i++)
            if (value.equals(((JSONObject) group.getChildAt(i).getTag()).optString("value"))) return group.getChildAt(i);
        return null;
    }

    static long addTagCalls() {
        // Counts every add-tag request logged so far, whatever its answer.
        return StubServer.log().stream().filter(l -> l.contains("/addtag/")).count();
    }

    static TaggingActivity typeTag(String text) {
        // Works on whatever TaggingActivity is on top, so it picks up the screen made after a
        // turn.
        TaggingActivity tagging = (TaggingActivity) TestApp.top();
        TextView field = tagging.findViewById(R.id.edit_tag);
        field.setText(text);
        // The Done action on the keyboard is what submits the tag.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        return tagging;
    }

    /**
     * Tag on two selected notes: the common tag "holiday" is offered; a typed tag and the common
     * tag go to both (an empty field adds nothing); a tag deleted from the preview leaves both.
     * Hide (after a first cancel) takes two notes out of the feed. The tag icon on one row tags
     * that note alone.
     */
    @Test
    public void hideAndTagTheSelectedDents() throws Exception {
        stub.Account a = TestApp.signedIn("ann@example.com", "premium");
        // Only note one carries this tag at first, yet the screen offers it, and tapping its chip
        // adds it to note two as well.
        JSONArray holiday = new JSONArray().put(new JSONObject().put("name", "tag").put("value", "holiday").put("displayValue", "holiday").put("category", 1));
        a.addDent(FeedScreen.dent("document", "text/plain", 100, "Note one").put("searchTokens", holiday), "one".getBytes());
        a.addDent(FeedScreen.dent("document", "text/plain", 200, "Note two"), "two".getBytes());
        a.addDent(FeedScreen.dent("document", "text/plain", 300, "Note three"), "three".getBytes());
        FeedScreen s = new FeedScreen("Note three");

        s.select("Note one", "Note two");
        s.activity.findViewById(R.id.feed_select_tag_icon).performClick();
        assertTrue(TestApp.runUntil(30000, () -> TestApp.top() instanceof TaggingActivity));
        TestApp.turn();   // the screen made again for the turned phone goes on with the same selection
        ViewGroup common = TestApp.top().findViewById(R.id.commonTagView);
        assertTrue(TestApp.runUntil(30000, () -> chip(common, "holiday") != null));

        // Counting before and after shows that the empty field made no add-tag request.
        long calls = addTagCalls();
        typeTag("");
        TestApp.run(500);
        assertEquals(calls, addTagCalls());

        TaggingActivity tagging = typeTag("trip");
        assertTrue(TestApp.runUntil(30000, () -> tagged(a, "Note one", "trip") && tagged(a, "Note two", "trip")));
        chip(common, "holiday").performClick();
        assertTrue(TestApp.runUntil(30000, () -> tagged(a, "Note two", "holiday")));
        // The unselected note gets neither tag.
        assertFalse(tagged(a, "Note three", "trip") || tagged(a, "Note three", "holiday"));

        ViewGroup preview = tagging.findViewById(R.id.tag_container);
        // Tapping a preview chip asks first; the positive button removes the tag from both notes.
        chip(preview, "trip").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestApp.runUntil(30000, () -> !tagged(a, "Note one", "trip") && !tagged(a, "Note two", "trip")));
        assertTrue(TestApp.runUntil(30000, () -> chip(preview, "trip") == null));
        // Holiday stays, since only trip was deleted.
        assertNotNull(chip(preview, "holiday"));
        tagging.onBackPressed();
        assertTrue(TestApp.runUntil(30000, () -> !(TestApp.top() instanceof TaggingActivity)));

        // hide: cancel first, then for real
        s.select();
        s.select("Note two", "Note three");
        s.activity.findViewById(R.id.feed_select_hide_icon).performClick();
        // Cancel in the dialog tags nothing, as the missing hide tag on note two shows.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_click).performClick();
        TestApp.run(500);
        assertFalse(tagged(a, "Note two", "zynapp:hide"));
        s.select("Note two", "Note three");
        s.activity.findViewById(R.id.feed_select_hide_icon).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_click).performClick();
        // Hiding is a tag: the rows leave the feed and both notes carry zynapp:hide, while note
        // one does not.
        assertTrue(TestApp.runUntil(30000, () -> s.row("Note two") == null && s.row("Note three") == null));
        assertTrue(tagged(a, "Note two", "zynapp:hide") && tagged(a, "Note three", "zynapp:hide"));
        assertFalse(tagged(a, "Note one", "zynapp:hide"));

        // one row's tag icon
        s.row("Note one").findViewById(R.id.hashtag).performClick();
        // Compared with the earlier tagging screen, so the old instance cannot pass the wait.
        assertTrue(TestApp.runUntil(30000, () -> TestApp.top() instanceof TaggingActivity && TestApp.top() != tagging));
        TestApp.turn();   // and with the same row
        typeTag("solo");
        assertTrue(TestApp.runUntil(30000, () -> tagged(a, "Note one", "solo")));
        // Only the row whose icon was tapped gets the tag.
        assertFalse(tagged(a, "Note two", "solo"));
        assertNull(chip((ViewGroup) TestApp.top().findViewById(R.id.tag_container), "zynapp:hide"));
    }
}
