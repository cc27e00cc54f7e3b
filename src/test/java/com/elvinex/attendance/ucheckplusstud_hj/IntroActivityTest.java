/*
 * Runs IntroActivity under Robolectric from different stored states and checks where startup
 * leads: which screen opens next, what gets stored, and what toast or dialog appears. Each test
 * first prepares the student, university settings, build tags, permissions or launch intent. It
 * then builds the activity with setup() and waits on the inherited helpers, because most outcomes
 * arrive after setup() returns. The two NFC tests instead run only create() and read the started
 * intent straight away.
 */
package com.elvinex.attendance.ucheckplusstud_hj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.view.View;

import com.elvinex.attendance.ucheckplusstud_hj.Activity.FingerPrintCheckActivity;
import com.elvinex.attendance.ucheckplusstud_hj.Activity.IntroActivity;
import com.elvinex.attendance.ucheckplusstud_hj.Activity.NFCAttendanceActivity;
import com.elvinex.attendance.ucheckplusstud_hj.Activity.PadActivity;
import com.elvinex.attendance.ucheckplusstud_hj.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_hj.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_hj.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_hj.Service.BackgroundAttendService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

public class IntroActivityTest extends AppTestBase {

    @Test
    public void freshInstallSwitchesBluetoothOnStoresDefaultsAndOpensRegistration() {
        ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class).setup();
        // Waits for the started intent instead of reading it once, so a screen opened after
        // setup() returns is still caught.
        Intent next = waitForStartedActivity();
        assertEquals(RegistStudActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals("http://ucheck.campus.example/sac", UniversityInformation.getInstance(app).getUniversityUrl());
        assertEquals("http://covcheck.campus.example", UniversityInformation.getInstance(app).getUniversityAccessUrl());
        assertTrue(intro.get().isFinishing());
    }

    @Test
    public void withoutUniversityInfoAStoredStudentNumberGoesToPad() {
        UserInformation.getInstance(app).setsNumber("20230001");
        Robolectric.buildActivity(IntroActivity.class).setup();
        assertEquals(PadActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storedStudentRefreshesTokenAndOpensPad() {
        // storeStudent stores a student with this token, and the test expects it to be swapped for
        // the one server holds for 20230001.
        storeStudent("token-20230001");
        Robolectric.buildActivity(IntroActivity.class).setup();
        Intent next = waitForStartedActivity();
        assertEquals(PadActivity.class.getName(), next.getComponent().getClassName());
        String token = UserInformation.getInstance(app).getToken();
        // Checked both ways: the token must differ from the stored one and equal the server
        // record's, so keeping the old token or storing any other token fails.
        assertNotEquals("token-20230001", token);
        assertEquals(server.students.get("20230001").token, token);
        assertEquals("김예시", UserInformation.getInstance(app).getStudentName());
        assertEquals(BackgroundAttendService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void universityFingerprintFlagOpensTheFingerprintGate() {
        storeStudent("token-20230001");
        UniversityInformation.getInstance(app).setFingerprintUseYN("Y");
        Robolectric.buildActivity(IntroActivity.class).setup();
        Intent next = waitForStartedActivity();
        assertEquals(FingerPrintCheckActivity.class.getName(), next.getComponent().getClassName());
        // The fingerprint gate is opened with HOME under NEXT_ACTIVITY_ID.
        assertEquals("HOME", next.getStringExtra("NEXT_ACTIVITY_ID"));
    }

    @Test
    public void unknownTokenWipesTheUserAndReRegisters() {
        // A token the server has no record of, so the refresh is refused as invalid.
        storeStudent("stale-token");
        Robolectric.buildActivity(IntroActivity.class).setup();
        Intent next = waitForStartedActivity();
        assertEquals(RegistStudActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("", UserInformation.getInstance(app).getsNumber());
        assertEquals(app.getString(R.string.error_api_tokeninvalid), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rootedDeviceAnswerToastsAndFinishes() {
        // Build.TAGS now contains test-keys. With a valid stored student, the expected outcome is
        // the rooted-device toast and no next screen.
        ShadowBuild.setTags("release-keys,test-keys");
        storeStudent("token-20230001");
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // Finishing comes after the asynchronous answer, so it is polled for rather than checked
        // right after setup().
        waitUntil(intro::isFinishing);
        assertEquals(app.getString(R.string.error_api_rooted), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void unreachableServerOffersIgnoreWhichGoesOn() {
        storeStudent("token-20230001");
        // Moves the university address to port 1, which this test treats as an unreachable server,
        // so the token request fails.
        UniversityInformation.getInstance(app).setUniversityUrl("http://ucheck.campus.example:1/sac");
        Robolectric.buildActivity(IntroActivity.class).setup();
        AlertDialog dialog = waitForAlertDialog();
        assertEquals(app.getString(R.string.error_cont_ignore), messageOf(dialog));
        // The positive button ignores the failure and carries on to the pad, as a successful
        // refresh would.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(PadActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
    }

    @Test
    public void nonJsonTokenAnswerOffersTheSameChoiceAsAnUnreachableServer() {
        storeStudent("token-20230001");
        // Points the address at the server's /photo path on its HTTP port, so the token request
        // gets an answer that is not JSON.
        UniversityInformation.getInstance(app).setUniversityUrl("http://ucheck.campus.example:" + server.httpPort() + "/photo");
        Robolectric.buildActivity(IntroActivity.class).setup();
        assertEquals(app.getString(R.string.error_cont_ignore), messageOf(waitForAlertDialog()));
    }

    @Test
    public void deniedPermissionsToastAndFinish() {
        shadowOf(app).denyPermissions(android.Manifest.permission.CAMERA);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertEquals(View.VISIBLE, intro.findViewById(R.id.runtime_permission_introduce_ll).getVisibility());
        intro.findViewById(R.id.runtime_permission_introduce_btn).performClick();
        String[] asked = shadowOf(intro).getLastRequestedPermission().requestedPermissions;
        // A new int array is all zeros, which is PERMISSION_GRANTED, and only the last entry is
        // set to PERMISSION_DENIED. With four permissions asked, the results are 0, 0, 0, -1, so a
        // single refusal must be enough to abort.
        int[] results = new int[asked.length];
        results[asked.length - 1] = PackageManager.PERMISSION_DENIED;
        intro.onRequestPermissionsResult(1818, asked, results);
        assertEquals(app.getString(R.string.reject_permission_error), ShadowToast.getTextOfLatestToast());
        assertTrue(intro.isFinishing());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void ndefIntentOpensNfcAttendanceWithTheTagData() {
        // The text record's payload is what the activity must pass on as NFC_MAC; the language
        // code is not part of it.
        NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("en", "AA:BB:CC:DD:EE:FF"));
        Bundle ndefExtras = new Bundle();
        ndefExtras.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
        ndefExtras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_1);
        // A mock tag whose single technology entry is paired with ndefExtras, the bundle holding
        // the message and its type.
        Tag tag = Tag.createMockTag(new byte[] {0x04, (byte) 0xA1, 0x3F}, new int[] {6}, new Bundle[] {ndefExtras}, 0);
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {message})
                .putExtra(NfcAdapter.EXTRA_TAG, tag);

        // finish() in onCreate ends it there: Android runs no further lifecycle step
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, intent).create().get();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(NFCAttendanceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("AA:BB:CC:DD:EE:FF", next.getStringExtra("NFC_MAC"));
        // The id bytes 0x04, 0xA1, 0x3F become uppercase hex with two digits per byte, so the
        // leading zero of 0x04 is kept: 04A13F.
        assertEquals("04A13F", next.getStringExtra("NFC_TAG"));
        // Ndef reports the integer TYPE_1 from the extras as the NFC_FORUM_TYPE_1 string, which is
        // what NFC_TYPE must carry.
        assertEquals(Ndef.NFC_FORUM_TYPE_1, next.getStringExtra("NFC_TYPE"));
        assertTrue(intro.isFinishing());
    }

    @Test
    public void tagWithoutNdefStillOpensNfcAttendance() {
        Tag tag = Tag.createMockTag(new byte[] {0x04, 0x11}, new int[] {1}, new Bundle[] {new Bundle()}, 0);
        Intent intent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
        Robolectric.buildActivity(IntroActivity.class, intent).create();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(NFCAttendanceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("0411", next.getStringExtra("NFC_TAG"));
        // Without NDEF data the type extra is left out, so it reads as null.
        assertNull(next.getStringExtra("NFC_TYPE"));
    }
}
