/*
 * Exercises the ztags screens that the drawer opens when the account's ztags preference is on. The
 * test creates two ztags, opens one to see its detail and image, edits it and deletes it, then
 * covers a picture that does not decode and a delete answer that arrives late. Results are read
 * back from the stub account's ztags list, so each step waits with runUntil for the server round
 * trip. Views are looked up again after every screen change because the list and the detail
 * replace each other in the same ZtagsActivity.
 */
package com.syvotia.android.client.ui.ztags;

import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvotia.android.client.R;
import com.syvotia.android.client.TestApp;
import com.syvotia.android.client.ui.Drawer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stub.Darcy;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // decodes the icons as Android does
public class ZtagsTest {

    static void layout(android.app.Activity a) {
        View root = a.getWindow().getDecorView();
        // Measures and lays out the whole window at a fixed 1080 × 1920, so the RecyclerView has
        // bound child rows to search.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    static View rowOf(ZtagsActivity z, String name) {
        layout(z);
        RecyclerView list = z.findViewById(R.id.ztags_list);
        // No list means the detail is in front; returning null lets runUntil keep waiting.
        if (list == null) return null;
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.ztag_name)).getText().toString().equals(name)) return list.getChildAt(i);
        return null;
    }

    /**
     * Opens the create form, picks the kind by its button id and fills in name and phrases. The
     * caller presses save, so extra fields such as the registration number can be set first.
     */
    static void create(ZtagsActivity z, int kind, String name, String phrases) {
        z.findViewById(R.id.create_ztag).performClick();
        // 500 ms after each click let the next form appear before its fields are looked up.
        TestApp.run(500);
        z.findViewById(kind).performClick();
        TestApp.run(500);
        ((EditText) z.findViewById(R.id.ztag_name)).setText(name);
        ((EditText) z.findViewById(R.id.ztag_phrases)).setText(phrases);
    }

    /** With the ztags preference on: the drawer opens the list; create, view, edit and delete. */
    @Test
    public void createViewEditDelete() throws Exception {
        stub.Account a = TestApp.signedIn("z@example.com", "premium");
        a.prefs.put("ztags", "true");
        a.addDent(new JSONObject().put("category", "message").put("contentType", "text/plain").put("providerType", 3)
                .put("title", "Weekend at the summer house"));
        ZtagsActivity z = Drawer.show(R.string.drawer_ztags, ZtagsActivity.class);
        TestApp.run(1500);

        // empty phrases typed between commas are dropped
        create(z, R.id.create_other, "Summer", "summer house, , cabin,");
        z.findViewById(R.id.save_ztag).performClick();
        TestApp.run(2000);
        // The save is done once the stub account holds one ztag.
        assertTrue(TestApp.runUntil(10000, () -> a.ztags.size() == 1));
        create(z, R.id.create_vehicle, "Car", "");
        ((EditText) z.findViewById(R.id.registration_number)).setText("ABC123");
        z.findViewById(R.id.save_ztag).performClick();
        assertTrue(TestApp.runUntil(15000, () -> rowOf(z, "Car") != null));
        assertEquals(2, a.ztags.size());
        // The stored arguments carry exactly the two non-blank phrases, trimmed.
        assertEquals("{\"phrases\":[\"summer house\",\"cabin\"]}", a.ztags.get(0).getString("arguments"));
        assertEquals("vehicle", a.ztags.get(1).getString("streamType"));
        // The only dent, whose title contains "summer house", gives these counts.
        assertEquals("1 footprints from 1 providers", ((TextView) rowOf(z, "Summer").findViewById(R.id.ztag_counts)).getText().toString());

        // a ztag with a stored image shows it round each time it is opened
        a.ztags.get(0).put("imageDigest", StubServer.putObject(Darcy.icon(0x3366cc)));
        // The second round opens the detail again after Back, so the image must load each time,
        // not only on first opening.
        for (int open = 0; open < 2; open++) {
            if (open > 0) {
                z.onBackPressed();
                assertTrue(TestApp.runUntil(10000, () -> rowOf(z, "Summer") != null));
            }
            rowOf(z, "Summer").performClick();
            assertTrue(TestApp.runUntil(15000, () -> z.findViewById(R.id.ztags_info) != null
                    && ((TextView) z.findViewById(R.id.ztags_info)).getText().length() > 0));
            assertTrue(TestApp.runUntil(10000, () -> ((ImageView) z.findViewById(R.id.ztag_image)).getDrawable() instanceof BitmapDrawable));
        }
        // The info text is the name followed by a newline.
        assertEquals("Summer\n", ((TextView) z.findViewById(R.id.ztags_info)).getText().toString());
        // One child per stored phrase.
        assertEquals(2, ((ViewGroup) z.findViewById(R.id.phrases_list)).getChildCount());
        assertEquals("1 footprints...", ((TextView) z.findViewById(R.id.footprints_count)).getText().toString());
        assertTrue(TestApp.runUntil(10000, () -> ((ViewGroup) z.findViewById(R.id.providers_list)).getChildCount() == 1));

        z.findViewById(R.id.edit_ztag).performClick();
        TestApp.run(500);
        // The edit form joins the phrases with ", ".
        assertEquals("summer house, cabin", ((EditText) z.findViewById(R.id.ztag_phrases)).getText().toString());
        ((EditText) z.findViewById(R.id.ztag_name)).setText("Summer cabin");
        z.findViewById(R.id.save_ztag).performClick();
        assertTrue(TestApp.runUntil(15000, () -> z.findViewById(R.id.ztags_info) != null
                && ((TextView) z.findViewById(R.id.ztags_info)).getText().toString().equals("Summer cabin\n")));
        assertEquals("Summer cabin", a.ztags.get(0).getString("name"));

        z.findViewById(R.id.delete_ztag).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the delete the list comes back, and only Car is left.
        assertTrue(TestApp.runUntil(15000, () -> z.findViewById(R.id.ztags_list) != null && rowOf(z, "Car") != null));
        assertEquals(1, a.ztags.size());
        assertNull(rowOf(z, "Summer cabin"));

        // an image that does not decode is left out, and the next one still shows
        a.ztags.get(0).put("imageDigest", StubServer.putObject("no image".getBytes()));
        // Car is now the only ztag, and its stored "image" is bytes that are not a picture.
        rowOf(z, "Car").performClick();
        assertTrue(TestApp.runUntil(15000, () -> z.findViewById(R.id.ztags_info) != null
                && ((TextView) z.findViewById(R.id.ztags_info)).getText().length() > 0));
        // An extra second for the failed decode to finish before leaving the detail.
        TestApp.run(1000);
        z.onBackPressed();
        assertTrue(TestApp.runUntil(10000, () -> rowOf(z, "Car") != null));
        // A real icon replaces it, and the next opening must show it despite the failed decode
        // before.
        a.ztags.get(0).put("imageDigest", StubServer.putObject(Darcy.icon(0xcc6633)));
        rowOf(z, "Car").performClick();
        assertTrue(TestApp.runUntil(10000, () -> z.findViewById(R.id.ztag_image) != null
                && ((ImageView) z.findViewById(R.id.ztag_image)).getDrawable() instanceof BitmapDrawable));

        // Back before the delete's answer comes: the answer finds the detail gone and is dropped
        z.findViewById(R.id.delete_ztag).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Back comes straight after the confirmation, before the delete has been answered.
        z.onBackPressed();
        // The server still deletes the ztag.
        assertTrue(TestApp.runUntil(15000, () -> a.ztags.isEmpty()));
        // One more second lets the late answer arrive while the detail is gone.
        TestApp.run(1000);
    }
}
