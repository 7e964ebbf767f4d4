/*
 * Exercises search on the feed screen. The query comes from a search intent at launch, from one
 * sent while the app runs, from typed full-text queries, from autocomplete rows and from
 * common-tag chips. Each result is checked through the dent titles of the feed in front and the
 * text of the query filter. The static helpers wrap the UI steps and their waits. feed() has to be
 * called after each step, because it advances the looper until the feed has its answer.
 */
package com.syvotia.android.client.ui.search;

import android.app.Instrumentation;
import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.syvotia.android.client.R;
import com.syvotia.android.client.TestApp;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.PQFViewController;
import com.syvotia.android.client.ui.feed.DentEntry;
import com.syvotia.android.client.ui.feed.FeedTestAccess;
import com.syvotia.android.client.ui.feed.FeedViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h4000dp")
public class SearchTest {

    /** The dent titles the feed in front shows. */
    static List<String> feed() {
        // Gives the looper time for the filtered reload to start before waiting on the answer
        // itself.
        TestApp.run(2500);
        // the looper's 2.5 s pass in less on the wall clock than the server may take
        TestApp.runUntil(10000, FeedTestAccess::answered);
        FeedViewController vc = (FeedViewController) PQFActivity.getCurrentViewController();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < vc.mAdapter.getItemCount(); i++) {
            Object row = vc.mAdapter.getItem(i);
            // The exact class match skips header rows and any DentEntry subclass, so only plain
            // dent rows add titles.
            if (row.getClass() == DentEntry.class) titles.add(((DentEntry) row).getTitle());
        }
        return titles;
    }

    /** The search intent an assistant sends with the spoken query. */
    static Intent search(String query) {
        return new Intent("com.google.android.gms.actions.SEARCH_ACTION").putExtra(SearchManager.QUERY, query);
    }

    /** Taps the toolbar's search item and types the text. */
    static SearchView type(PQFActivity act, String text) {
        shadowOf(act).clickMenuItem(R.id.search_item);
        // Looked up after the click, so each call returns whichever SearchView then sits first in
        // search_container.
        SearchView search = (SearchView) ((ViewGroup) act.findViewById(R.id.search_container)).getChildAt(0);
        search.mSearchBox.mSearchEdit.setText(text);
        // Two looper seconds let autocomplete answer before rows() reads the list.
        TestApp.run(2000);
        return search;
    }

    static List<String> rows(SearchView search) {
        List<String> rows = new ArrayList<>();
        // Each row reads name:displayValue, for example fts:bread for the full-text row.
        for (AutoComplete.ListItem item : search.mItems) rows.add(item.mName + ":" + item.mDisplayValue);
        return rows;
    }

    /** Taps the overlay's row at the position. */
    static void tap(SearchView search, int position) {
        SearchView.AutocompleteListViewItemView row = (SearchView.AutocompleteListViewItemView)
                search.mAutocompleteListView.getAdapter().getView(position, null, search.mAutocompleteListView);
        row.mView.performClick();
    }

    @Test
    public void searchFiltersTheFeed() throws Exception {
        // Seeds the feed's dents into a signed-in premium account.
        FeedTestAccess.seed(TestApp.signedIn("ann@example.com", "premium"));
        // hints the user has seen already (they would cover the screen and take the back key)
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putString("tooltipprogress", "{shownCategoryFilterTooltip:true,shownFeedWithFilter:true,shownFilterBarTooltip:true,"
                        + "shownLongPressTooltip:true,shownRangeButtonTooltip:true,shownTimelineTooltip:true}").apply();
        // the search intent starts the app: once the splash ends, the feed filtered by the query
        PQFActivity act = TestApp.launch(search("milk")).get();
        // Waits for the splash flag to clear; the feed is only read after that and one more looper
        // second.
        assertTrue(TestApp.runUntil(15000, () -> !PQFActivity.mSplash));
        TestApp.run(1000);
        assertEquals("[Shopping]", feed().toString());

        // full text: the search button does nothing while the field is empty
        SearchView search = type(act, "");
        search.mSearchBox.mSearchButton.performClick();
        // With an empty field the click leaves the overlay visible.
        assertEquals(View.VISIBLE, search.getVisibility());
        search.mSearchBox.mSearchEdit.setText("Bread");
        TestApp.run(1500);
        // The full-text row shows the text lowered, bread, while the filter below keeps the token
        // as typed, Bread.
        assertEquals("fts:bread", rows(search).get(0));
        search.mSearchBox.mSearchButton.performClick();
        assertEquals("[Shopping]", feed().toString());
        // A full-text search filters through inTextTokens.
        assertTrue(PQFViewController.filterHandler.queryFilter().toString().contains("\"inTextTokens\",\"tokens\":[\"Bread\"]"));

        // the search intent, while the app runs, starts over from the whole feed
        new Instrumentation().callActivityOnNewIntent(act, search("bob"));
        assertEquals("[From: +4911111]", feed().toString());

        // autocomplete from the stand-in, typed with a capital; a person row filters by that person
        SearchView closed = search;
        search = type(act, "Bo");
        // the overlay taken away stops its spinner's frames
        int frames = closed.mFrameCount;
        TestApp.run(500);
        assertEquals(frames, closed.mFrameCount);
        // The full-text row comes first and the person match second, so position 1 below is the
        // person row.
        assertEquals("[fts:bo, person:Bob]", rows(search).toString());
        tap(search, 1);
        assertEquals(View.GONE, search.getVisibility());
        assertEquals("[From: +4911111]", feed().toString());
        // A person row filters through inSearchTokens, not the full-text inTextTokens seen above.
        assertTrue(PQFViewController.filterHandler.queryFilter().toString().contains("\"inSearchTokens\""));
        new Instrumentation().callActivityOnNewIntent(act, search("milk"));
        assertEquals("[Shopping]", feed().toString());

        // a common-tag chip adds its token to the field and searches with it
        ViewGroup chips = act.findViewById(R.id.commonTagView);
        // The milk results offer exactly one common tag.
        assertEquals(1, chips.getChildCount());
        chips.getChildAt(0).performClick();
        assertEquals("[Shopping]", feed().toString());
        assertTrue(PQFViewController.filterHandler.queryFilter().toString().contains("\"value\":\"Errands\""));
        // The chip's token lands in the token field, which then holds a single object.
        assertEquals(1, ((com.syvotia.android.client.ui.SearchTokenAutoCompleteTextView) act.findViewById(R.id.search_token_field)).getObjects().size());
    }
}
