/*
 * Plays Android's part for Robolectric tests: a static stack of ActivityControllers acts as the
 * back stack, with the front of the deque as the activity on screen. Tests call server or signedIn
 * first, then launch, then run or runUntil, and read the screen through top. run advances the
 * paused main looper 50 ms at a time. After each step, follow pushes any activity the app started
 * and pops the ones that are finishing. shot renders a window to a PNG.
 */
package com.syvotia.android.client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.syvotia.android.client.ui.PQFActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stub.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** Drives the app as Android and its user would: the launcher, started activities, time passing. */
public final class TestApp {

    /**
     * Stored as darcy_url on signed-in accounts and typed into the login form by tests; its /Darcy
     * path is the prefix seen in the server log, e.g. "POST /Darcy/credentials".
     */
    public static final String DARCY = "https://server.example:8443/Darcy";

    private TestApp() { }

    /** Starts the stand-in server; idempotent. */
    public static void server() {
        try {
            // Called from both launch and signedIn, so it runs several times per test; checked
            // exceptions are rethrown unchecked so callers need no throws clause.
            StubServer.start();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** An account the stand-in knows, left on the device by an earlier sign-in (as AccountCommon stores it). */
    public static stub.Account signedIn(String mail, String tier) {
        server();
        // The server-side account gets the password "secret" and the given tier; its mldid is then
        // written as both the mldid and the uuid user data below.
        stub.Account a = StubServer.addAccount(mail, "secret", null, tier);
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        Account account = new Account(mail, "com.syvotia.android.client.production");
        am.addAccountExplicitly(account, null, null);
        am.setUserData(account, "mldid", a.mldid);
        am.setUserData(account, "uuid", a.mldid);
        am.setUserData(account, "mail", mail);
        am.setUserData(account, "name", mail);
        am.setUserData(account, "darcy_url", DARCY);
        // The user id and mail are also put in the default preferences; apply writes to disk in
        // the background, but the in-memory values can be read at once.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("user_id", a.mldid).putString("mail", mail).apply();
        return a;
    }

    /**
     * push, peek and pop all work on the front, so the front is the activity in front; follow
     * never pops the last entry, which keeps the launcher at the bottom.
     */
    private static final java.util.ArrayDeque<ActivityController<? extends Activity>> sStack = new java.util.ArrayDeque<>();

    /** Launches the launcher activity, as the home screen does. */
    public static PQFActivity launch() {
        // Resolves the package's launch intent the way the home screen would; launch(Intent) then
        // fixes its class to PQFActivity.
        return launch(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())).get();
    }

    /** Starts the launcher activity with the given intent (e.g. another app's share). */
    public static ActivityController<PQFActivity> launch(Intent intent) {
        server();
        // Many views re-post a frame callback every frame: frames come only as time passes (run).
        ShadowChoreographer.setPaused(true);
        // Overrides any component the intent already had, so shares from other apps also land in
        // PQFActivity.
        intent.setClassName(RuntimeEnvironment.getApplication(), PQFActivity.class.getName());
        ActivityController<PQFActivity> c = Robolectric.buildActivity(PQFActivity.class, intent);
        sStack.push(c);
        // setup takes the activity through create, start, post-create, resume and visible in one
        // call.
        c.setup();
        return c;
    }

    /** The activity in front. */
    public static Activity top() {
        // peek returns null on an empty deque, so calling this before any launch throws
        // NullPointerException.
        return sStack.peek().get();
    }

    /** Turns the phone: Android makes the activity in front again for the other orientation. */
    public static Activity turn() {
        // Copies the current configuration so that only the orientation differs; landscape becomes
        // portrait, and anything else becomes landscape.
        Configuration c = new Configuration(top().getResources().getConfiguration());
        c.orientation = c.orientation == Configuration.ORIENTATION_LANDSCAPE ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        // get() on the same controller afterwards returns the activity now in front, which is why
        // top() is read again.
        sStack.peek().configurationChange(c);
        return top();
    }

    /**
     * Lets time pass: the main looper runs in short steps while the server's answers come in, and
     * the activities that the app starts or finishes come and go as Android would do it.
     */
    public static void run(long millis) {
        // Example: run(500) does 10 rounds, each advancing the looper clock by 50 ms and then
        // calling follow, with a 5 ms real sleep per round.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            follow();
            try {
                // The short real sleep gives the server's threads wall-clock time to deliver
                // replies before the next idle step.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Runs until the condition holds, for at most the given time on the looper's clock and on the
     * wall clock (a slow machine's server answers need the latter); returns whether it held.
     */
    public static boolean runUntil(long millis, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        // The loop continues until both budgets are spent. With millis 10000 there are at least
        // 200 looper steps of 50 ms, and more if 10 s of wall-clock time have not yet passed.
        for (long t = 0; t < millis || System.currentTimeMillis() < end; t += 50) {
            if (condition.getAsBoolean()) return true;
            run(50);
        }
        // One last check after time runs out, so a condition that became true on the final step
        // still counts.
        return condition.getAsBoolean();
    }

    /** Opens the activity the app started (pausing the one in front), or closes a finished one. */
    @SuppressWarnings("unchecked")
    private static void follow() {
        // getNextStartedActivity consumes the recorded intent, so each start is followed only
        // once; at most one start is handled per call, and since run calls this every 50 ms,
        // several starts are taken over several steps.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Intents with no explicit component are consumed but never opened.
        if (next != null && next.getComponent() != null) {
            try {
                Class<Activity> type = (Class<Activity>) Class.forName(next.getComponent().getClassName());
                // The activity in front is paused and stopped behind the new one unless it is
                // already finishing; a finishing one is torn down by the loop below.
                if (!sStack.isEmpty() && !sStack.peek().get().isFinishing()) sStack.peek().pause().stop();
                ActivityController<Activity> c = Robolectric.buildActivity(type, next);
                sStack.push(c);
                c.setup();
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
        // Every finishing activity above the bottom one is popped and destroyed, and the one
        // beneath is brought back through restart and resume; the bottom activity stays even if it
        // is finishing.
        while (sStack.size() > 1 && sStack.peek().get().isFinishing()) {
            sStack.pop().pause().stop().destroy();
            sStack.peek().restart().resume();
        }
    }

    /** Writes a PNG of the activity's window to target/screens/NAME.png (needs native graphics). */
    public static void shot(Activity activity, String name) {
        View root = activity.getWindow().getDecorView();
        // The size is always 1080 by 1920, whatever the device configuration; measuring with
        // EXACTLY and then calling layout forces that size before drawing.
        int w = 1080, h = 1920;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // The result of mkdirs is ignored; if the directory is missing, the FileOutputStream
        // throws and the error is rethrown unchecked.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
