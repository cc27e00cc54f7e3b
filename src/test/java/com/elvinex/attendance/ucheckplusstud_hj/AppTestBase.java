/*
 * Base for the Robolectric tests. Before each test it takes one UniversityStandIn server shared by
 * all tests, resets it, fixes the Android ID and grants the runtime permissions. It offers
 * storeUniversity and storeStudent to point a registered student at that server. Most helpers
 * advance the paused main looper in 100 ms steps via idle, with waitUntil polling a condition
 * between steps, and build on that to find dialogs, started activities, spoken text and visible
 * texts.
 */
package com.elvinex.attendance.ucheckplusstud_hj;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvinex.attendance.ucheckplusstud_hj.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_hj.Model.UserInformation;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.UniversityStandIn;

/** Shared set-up: the stand-in server, a registered student pointed at it, and waiting on the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * One server for the whole JVM, created lazily under the class lock and reused by every test.
     */
    private static UniversityStandIn sServer;

    protected UniversityStandIn server;
    protected Application app;

    @Before
    public void setUpStandIn() throws Exception {
        synchronized (AppTestBase.class) {
            if (sServer == null) sServer = new UniversityStandIn(0, 443);
        }
        server = sServer;
        // Reset on every test, since the instance outlives each single test.
        server.reset();
        // Robolectric supplies a new Application for each test, which also makes the preference
        // singletons rebuild.
        app = RuntimeEnvironment.getApplication();
        // Gives each test the same fixed Android ID.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c9a7e21d04b68");
        // Granting up front means no runtime permission request interrupts the flows under test.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
                Manifest.permission.USE_FINGERPRINT);
    }

    /** University info pointing at the stand-in. */
    protected void storeUniversity(String fingerprintUseYn) {
        // Both URLs use the server's HTTP port; the university URL adds the /sac path and the
        // access URL has none.
        UniversityInformation ui = UniversityInformation.getInstance(app);
        ui.setUniversityCode("HYEJEON");
        ui.setUniversityName("예시대학교");
        ui.setUniversityUrl("http://ucheck.campus.example:" + server.httpPort() + "/sac");
        ui.setUniversityAccessUrl("http://covcheck.campus.example:" + server.httpPort());
        ui.setFingerprintUseYN(fingerprintUseYn);
    }

    /** The stand-in's student 20230001 as registered, with the given token. */
    protected void storeStudent(String token) {
        // Always sets the fingerprint flag to "N"; a test that wants "Y" must set it after this
        // call.
        storeUniversity("N");
        UserInformation user = UserInformation.getInstance(app);
        user.setToken(token);
        user.setsNumber("20230001");
        user.setStudentName("김예시");
    }

    protected static void waitUntil(BooleanSupplier condition) {
        // The 15-second deadline is wall-clock time, not looper time, so slow network threads
        // still get a real wait.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            // Checked after a failed condition and before idling, so at least one more idle
            // happens after each failed check until time runs out.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            idle();
        }
    }

    /** Runs the main looper 100 ms on, and gives the network threads a moment. */
    protected static void idle() {
        // Advances the paused main looper's clock, running any posts due within 100 ms; the short
        // real sleep lets background threads progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // An interruption fails the test instead of being swallowed.
            throw new AssertionError(e);
        }
    }

    /** The newest dialog that is not a progress dialog. */
    protected static AlertDialog waitForAlertDialog() {
        // ProgressDialog extends AlertDialog, so loading spinners are skipped to reach the real
        // message dialog.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String messageOf(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** Clicks a dialog button and lets its handler run. */
    protected static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    protected Intent waitForStartedActivity() {
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda hand out the intent it consumed;
        // getNextStartedActivity removes it from the queue.
        waitUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Lets the activity's speech engine come up and returns what it has said. */
    protected static List<String> spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        ShadowTextToSpeech shadow = shadowOf(tts);
        // Calls the listener with SUCCESS by hand so the activity's init code runs before the
        // spoken list is read.
        shadow.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return shadow.getSpokenTextList();
    }

    protected static void enableBluetooth() {
        BluetoothAdapter.getDefaultAdapter().enable();
    }

    /** The texts a person sees on the activity's window. */
    protected static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // An invisible or gone view hides its whole subtree, so nothing under it is collected.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and other TextView subclasses count; empty texts are skipped, and the order
        // follows the view tree depth-first.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
