package com.syvotia.android.client.ui.ztags;

import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.syvotia.android.client.R;
import com.syvotia.android.client.TestApp;
import com.syvotia.android.client.ui.PQFActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ZtagsTest {

    static void layout(android.app.Activity a) {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    @Test
    public void createViewEditDelete() throws Exception {
        stub.Account a = TestApp.signedIn("z@example.com", "premium");
        a.prefs.put("ztags", "true");
        a.addDent(new JSONObject().put("category", "message").put("contentType", "text/plain").put("providerType", 3).put("title", "at the summer house"), "we are at the summer house".getBytes());
        PQFActivity main = TestApp.launch();
        assertTrue(TestApp.runUntil(10000, () -> !PQFActivity.mSplash));
        TestApp.run(1000);
        shadowOf(main).clickMenuItem(android.R.id.home);
        ViewGroup items = main.findViewById(R.id.menu_items);
        System.out.println("ITEMS " + items.getChildCount());
        items.getChildAt(items.getChildCount() - 1).performClick();
        assertTrue(TestApp.runUntil(5000, () -> TestApp.top() instanceof ZtagsActivity));
        ZtagsActivity z = (ZtagsActivity) TestApp.top();
        TestApp.run(1500);
        z.findViewById(R.id.create_ztag).performClick();
        TestApp.run(500);
        z.findViewById(R.id.create_other).performClick();
        TestApp.run(500);
        ((EditText) z.findViewById(R.id.ztag_name)).setText("Summer");
        ((EditText) z.findViewById(R.id.ztag_phrases)).setText("summer house, cabin");
        z.findViewById(R.id.save_ztag).performClick();
        TestApp.run(2000);
        System.out.println("ZTAGS " + a.ztags);
        z.findViewById(R.id.create_ztag).performClick();
        TestApp.run(500);
        z.findViewById(R.id.create_vehicle).performClick();
        TestApp.run(500);
        ((EditText) z.findViewById(R.id.ztag_name)).setText("Car");
        ((EditText) z.findViewById(R.id.registration_number)).setText("ABC123");
        z.findViewById(R.id.save_ztag).performClick();
        TestApp.run(2000);
        System.out.println("ZTAGS " + a.ztags);
        layout(z);
        RecyclerView list = z.findViewById(R.id.ztags_list);
        System.out.println("ROWS " + list.getChildCount());
        list.getChildAt(0).performClick();
        TestApp.run(2000);
        layout(z);
        for (String l : stub.StubServer.log()) if (l.contains("ztag") || l.contains("provider")) System.out.println("LOG " + l);
        System.out.println("INFO " + ((TextView) z.findViewById(R.id.ztags_info)).getText());
        System.out.println("PHRASES " + ((ViewGroup) z.findViewById(R.id.phrases_list)).getChildCount());
        System.out.println("PROVIDERS " + ((ViewGroup) z.findViewById(R.id.providers_list)).getChildCount());
        System.out.println("FOOT " + ((TextView) z.findViewById(R.id.footprints_count)).getText());
        z.findViewById(R.id.edit_ztag).performClick();
        TestApp.run(500);
        ((EditText) z.findViewById(R.id.ztag_name)).setText("Summer cabin");
        z.findViewById(R.id.save_ztag).performClick();
        TestApp.run(2000);
        System.out.println("ZTAGS " + a.ztags);
        System.out.println("INFO " + ((TextView) z.findViewById(R.id.ztags_info)).getText());
        z.findViewById(R.id.delete_ztag).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.run(2000);
        System.out.println("ZTAGS " + a.ztags);
        layout(z);
        System.out.println("ROWS " + ((RecyclerView) z.findViewById(R.id.ztags_list)).getChildCount());
    }
}
