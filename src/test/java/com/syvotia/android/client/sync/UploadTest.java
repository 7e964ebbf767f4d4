/*
 * Runs the sync adapter against the in-memory phone stores and the stub server, then checks what
 * reached the server account. Each test signs in a stub account, fills the stores through
 * phoneData() (which reinstalls PhoneStores and so empties them), switches providers on in the
 * adapter's shared preferences, and calls sync(), which runs onPerformSync directly on the test
 * thread. The helpers read the results back: dents() filters the account's dents by content type,
 * raw() fetches a dent's uploaded body, posts() counts server log lines, and token() finds a
 * search token. Rows already on the server are expected to upload only once across syncs.
 */
package com.syvotia.android.client.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore.Images;
import android.provider.Telephony.Sms;

import com.syvotia.android.client.TestApp;
import com.syvotia.android.client.ui.account.AccountCommon;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.Darcy;
import stub.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 4: the sync service's upload of contacts, calendar, SMS, calls and images. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneStores.Accounts.class)
public class UploadTest {

    /**
     * Two distinct images; uploads are told apart by comparing their bytes with these arrays.
     */
    static final byte[] RED = Darcy.icon(0xCC0000), BLUE = Darcy.icon(0x0000CC);

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The sync service's run of the adapter. */
    static SyncResult sync() {
        // The result is returned to the caller, while the tests check the stub account instead.
        SyncResult result = new SyncResult();
        // The account is whatever AccountCommon finds for the app, so a stub sign-in must come
        // before any sync.
        new DarcySyncAdapter(app(), true).onPerformSync(AccountCommon.getAccount(app()), Bundle.EMPTY,
                "com.syvotia.android.client.production", null, result);
        return result;
    }

    /**
     * Each name is a preference key set to true with commit(), so the value is stored before
     * sync() reads it.
     */
    static void switchOn(String... providers) {
        for (String p : providers)
            DarcySyncAdapter.getSharedPreferences(app()).edit().putBoolean(p, true).commit();
    }

    /**
     * Keeps the stub account's dents whose contentType equals the given one, in the stub's order.
     */
    static List<JSONObject> dents(stub.Account a, String contentType) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject d : a.dents())
            if (d.getString("contentType").equals(contentType)) out.add(d);
        return out;
    }

    /**
     * Looks up the uploaded body by the dent's dentId and decodes it as UTF-8.
     */
    static String raw(stub.Account a, JSONObject dent) throws Exception {
        return new String(a.raw.get(dent.getLong("dentId")), StandardCharsets.UTF_8);
    }

    /**
     * Counts POST lines for /Darcy/<path>/..., e.g. posts("dent") counts dent uploads; the
     * trailing slash keeps "dent" from also matching "dentsavailable".
     */
    static int posts(String path) {
        int n = 0;
        for (String line : StubServer.log())
            if (line.startsWith("POST /Darcy/" + path + "/")) n++;
        return n;
    }

    /**
     * Returns the first search token whose name and value both match, or null.
     */
    static JSONObject token(JSONObject dent, String name, String value) throws Exception {
        JSONArray tokens = dent.getJSONArray("searchTokens");
        for (int i = 0; i < tokens.length(); i++)
            if (tokens.getJSONObject(i).getString("name").equals(name) && tokens.getJSONObject(i).getString("value").equals(value))
                return tokens.getJSONObject(i);
        return null;
    }

    /** Two contacts (one with an empty mail), an event with two attendees, two SMS, two calls, two images. */
    static void phoneData() {
        // Installing first empties every table, so the phone holds exactly the rows below.
        PhoneStores.install();
        // The last argument is the lookup key, which the test later expects as this contact's
        // uploaded body.
        contact(1, "Ada Lovelace", "+1 (555) 010-1234", "ada@example.org", "ada-key");
        contact(2, "Alan Turing", "555 0200", "", "alan-key");
        // The event's _id, 7, is the EVENT_ID that both attendee rows below carry.
        PhoneStores.put(Events.CONTENT_URI, Events._ID, 7L, Events.DTSTART, 1700000000000L, Events.DTEND, 1700003600000L,
                Events.TITLE, "Team lunch", Events.EVENT_LOCATION, "Cafe Central", Events.ORGANIZER, "ada@example.org",
                Events.DESCRIPTION, "Monthly", Events.AVAILABILITY, (long) Events.AVAILABILITY_BUSY);
        PhoneStores.put(Attendees.CONTENT_URI, Attendees.EVENT_ID, 7L, Attendees.ATTENDEE_NAME, "Bob", Attendees.ATTENDEE_EMAIL, "bob@example.org",
                Attendees.ATTENDEE_TYPE, (long) Attendees.TYPE_REQUIRED, Attendees.ATTENDEE_STATUS, (long) Attendees.ATTENDEE_STATUS_ACCEPTED);
        // This attendee has no type or status columns, so a query that projects them gets null
        // there.
        PhoneStores.put(Attendees.CONTENT_URI, Attendees.EVENT_ID, 7L, Attendees.ATTENDEE_NAME, "Carol", Attendees.ATTENDEE_EMAIL, "carol@example.org");
        sms(11, "+15550101234", "Lunch at noon?", Sms.MESSAGE_TYPE_INBOX);
        sms(12, "+15550101234", "Yes, see you", Sms.MESSAGE_TYPE_SENT);
        // Call rows are stored, but the first test leaves the call log switched off, so they must
        // not upload there.
        PhoneStores.put(Calls.CONTENT_URI, Calls._ID, 21L, Calls.NUMBER, "5550200", Calls.DATE, 1700000100000L, Calls.DURATION, 60L, Calls.TYPE, 2L);
        PhoneStores.put(Calls.CONTENT_URI, Calls._ID, 22L, Calls.NUMBER, "5550300", Calls.DATE, 1700000200000L, Calls.DURATION, 0L, Calls.TYPE, 3L);
        // openFile serves the "bytes" column, and SIZE is set to that array's length.
        PhoneStores.put(Images.Media.EXTERNAL_CONTENT_URI, Images.Media._ID, 31L, Images.Media.MIME_TYPE, "image/png",
                Images.Media.DATE_TAKEN, 1700000300000L, Images.Media.SIZE, (long) RED.length, "bytes", RED);
        PhoneStores.put(Images.Media.EXTERNAL_CONTENT_URI, Images.Media._ID, 32L, Images.Media.MIME_TYPE, "image/png",
                Images.Media.DATE_TAKEN, 1700000400000L, Images.Media.SIZE, (long) BLUE.length, "bytes", BLUE);
    }

    static void sms(long id, String address, String body, int type) {
        // The date is the base time plus id seconds, e.g. id 11 gives base + 11000 ms, so messages
        // sort in id order.
        PhoneStores.put(Sms.CONTENT_URI, Sms._ID, id, Sms.ADDRESS, address, Sms.BODY, body, Sms.DATE, 1700000000000L + id * 1000, Sms.TYPE, (long) type);
    }

    static void contact(long id, String name, String phone, String mail, String lookup) {
        // The contact row holds only its id; its name, phone and mail live in the contact's own
        // entity table.
        PhoneStores.put(Contacts.CONTENT_URI, Contacts._ID, id);
        // Builds ".../contacts/<id>/entity", so each contact's entity rows sit under their own
        // table key and never appear in another contact's query.
        Uri entities = Uri.withAppendedPath(ContentUris.withAppendedId(Contacts.CONTENT_URI, id), Contacts.Entity.CONTENT_DIRECTORY);
        PhoneStores.put(entities, Contacts.Entity.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, Contacts.Entity.DATA1, name, Contacts.Entity.LOOKUP_KEY, lookup);
        PhoneStores.put(entities, Contacts.Entity.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, Contacts.Entity.DATA1, phone, Contacts.Entity.LOOKUP_KEY, lookup);
        PhoneStores.put(entities, Contacts.Entity.MIMETYPE, CommonDataKinds.Email.CONTENT_ITEM_TYPE, Contacts.Entity.DATA1, mail, Contacts.Entity.LOOKUP_KEY, lookup);
    }

    /** The job: a sync uploads every row of each provider switched on, once; the token comes from the authenticator. */
    @Test
    public void syncUploadsTheRowsOfTheProvidersSwitchedOn() throws Exception {
        // a is the server-side view of the signed-in account that the assertions below inspect.
        stub.Account a = TestApp.signedIn("ada@example.org", "free");
        phoneData();
        TestApp.launch();
        TestApp.run(1000);
        // Turns on contacts, calendar, SMS, images and upload over mobile data, and leaves the
        // call log off.
        switchOn("contacts", "application/calendar+json", "application/x.sms", "image", DarcySyncAdapter.MOBILE_DATA_SETTING);

        sync();
        for (Cursor c : PhoneStores.CURSORS)
            assertTrue("every cursor on the phone's stores is closed", c.isClosed());

        Account account = AccountCommon.getAccount(app());
        // No token was cached before the sync, so finding one shows that the Accounts shadow got
        // it from the authenticator and cached it.
        assertNotNull("the authenticator's session token", AccountManager.get(app()).peekAuthToken(account, "session_token"));
        assertTrue(StubServer.log().toString().contains("GET /Darcy/signin/" + a.mldid));

        List<JSONObject> contacts = dents(a, "text/vcard");
        assertEquals(2, contacts.size());
        // The server does not fix the order, so the first contact is picked by its title prefix.
        JSONObject ada = contacts.get(0).has("title") && contacts.get(0).getString("title").startsWith("Ada") ? contacts.get(0) : contacts.get(1);
        JSONObject person = token(ada, "person", "Ada Lovelace");
        // The punctuated phone number is expected back as a plus sign followed by digits only.
        assertEquals("[\"+15550101234\"]", person.getJSONArray("phones").toString());
        assertEquals("[\"ada@example.org\"]", person.getJSONArray("emails").toString());
        assertEquals("ada-key", raw(a, ada));
        JSONObject alan = ada == contacts.get(0) ? contacts.get(1) : contacts.get(0);
        assertEquals("an empty mail makes no deet", 0, token(alan, "person", "Alan Turing").getJSONArray("emails").length());

        List<JSONObject> events = dents(a, "application/calendar+json");
        assertEquals(1, events.size());
        JSONObject lunch = events.get(0);
        assertEquals("Team lunch", lunch.getString("title"));
        // The dent date is the event start in seconds: 1700000000000 ms / 1000 = 1700000000.
        assertEquals(1700000000L, lunch.getLong("date"));
        assertTrue(raw(a, lunch).contains("Cafe Central"));
        // Attendees appear as person tokens whose value is their email.
        assertNotNull(token(lunch, "person", "bob@example.org"));
        assertNotNull(token(lunch, "person", "carol@example.org"));

        List<JSONObject> sms = dents(a, "application/x.sms");
        assertEquals(2, sms.size());
        assertTrue(raw(a, sms.get(0)).contains("Lunch at noon?") || raw(a, sms.get(1)).contains("Lunch at noon?"));
        assertEquals("switched off: no calls", 0, dents(a, "application/x.call-log").size());

        List<JSONObject> images = dents(a, "image/png");
        assertEquals(2, images.size());
        byte[] first = a.raw.get(images.get(0).getLong("dentId"));
        // Order is not fixed, so the first image's bytes may match either original.
        assertTrue(Arrays.equals(RED, first) || Arrays.equals(BLUE, first));

        // the next sync offers the same ids, the stand-in has them: only a new row is posted
        int before = posts("dent");
        // Counting posts before this row is added isolates the second sync; e.g. 6 before must
        // become 7.
        sms(13, "5550200", "Running late", Sms.MESSAGE_TYPE_INBOX);
        sync();
        assertEquals(before + 1, posts("dent"));
        assertEquals(3, dents(a, "application/x.sms").size());
    }

    /** Images wait for wifi unless mobile upload is on; the held-back count is reported. A stale token is renewed. */
    @Test
    public void imagesWaitForWifiAndAStaleTokenIsRenewed() throws Exception {
        stub.Account a = TestApp.signedIn("alan@example.org", "free");
        phoneData();
        switchOn("image");
        Account account = AccountCommon.getAccount(app());
        // Pre-caches a token that the stub refuses, so the sync has to renew it.
        AccountManager.get(app()).setAuthToken(account, "session_token", "stale-session");

        // Mobile upload is off here, so the images should be held back.
        sync();

        assertEquals(0, dents(a, "image/png").size());
        JSONObject failure = null;
        // Keeps the data of the last mobileuploadfailure event; if none was sent, failure stays
        // null and the next line fails.
        for (JSONObject e : a.events)
            if (e.getString("event").equals("mobileuploadfailure")) failure = new JSONObject(e.getString("data"));
        assertEquals("photos", failure.getString("provider_type"));
        // A count of 2 means both images were held back.
        assertEquals(2, failure.getInt("count"));
        assertTrue("the stale token was refused, then renewed", StubServer.log().toString().contains("/dentsavailable/stale-session 404"));

        switchOn(DarcySyncAdapter.MOBILE_DATA_SETTING);
        // With mobile upload on, the held-back images go up on this sync.
        sync();
        assertEquals(2, dents(a, "image/png").size());
        byte[][] got = { a.raw.get(dents(a, "image/png").get(0).getLong("dentId")), a.raw.get(dents(a, "image/png").get(1).getLong("dentId")) };
        // Whichever image came first, its bytes must equal one of the two originals exactly.
        assertArrayEquals(Arrays.equals(got[0], RED) ? RED : BLUE, got[0]);
        // The last provider stats entry belongs to this second sync.
        JSONObject stats = a.providerStats.get(a.providerStats.size() - 1);
        assertEquals(2, stats.getInt("successCount"));
    }
}
