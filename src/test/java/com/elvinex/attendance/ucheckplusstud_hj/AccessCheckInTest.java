/*
 * Drives the survey's QR access check-in end to end against the UniversityStandIn server set up by
 * AppTestBase. Each test fills the survey form, opens AccessQRDialog and presses OK. It then
 * expects a scan intent, feeds a scanned code back as the activity result, and waits for either
 * the dialog's result row or a newly started activity. The tests check the fields posted to the
 * server, the messages shown for a rejected code, an unreachable server and an unusable reply, and
 * that a fingerprint read must succeed before scanning or opening PadActivity.
 */
package com.elvinex.attendance.ucheckplusstud_hj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvinex.attendance.ucheckplusstud_hj.Activity.FingerPrintCheckActivity;
import com.elvinex.attendance.ucheckplusstud_hj.Activity.PadActivity;
import com.elvinex.attendance.ucheckplusstud_hj.Activity.SurveyActivity;
import com.elvinex.attendance.ucheckplusstud_hj.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_hj.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_hj.View.AttendDialog.AccessQRDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.time.Duration;
import java.util.Map;

import standin.SoftwareAndroidKeyStore;

public class AccessCheckInTest extends AppTestBase {

    /**
     * Action of the intent the app starts to scan a code; the helpers assert it before answering.
     */
    private static final String SCAN = "com.google.zxing.client.android.SCAN";

    /**
     * Stores the student and the university (fingerprint flag "N"), then sets the department and
     * phone, which later appear as user_dept_name and user_phone in the posted form.
     */
    private SurveyActivity openSurvey() {
        storeStudent("token-20230001");
        UserInformation.getInstance(app).setUserDeptName("컴퓨터공학과");
        UserInformation.getInstance(app).setUserPhoneNumber("010-1234-5678");
        SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class).setup().get();
        // Ticking the temperature box makes user_temp_yn "Y"; the two boxes left alone are posted
        // as "N" for out_yn and corona_yn.
        survey.findViewById(R.id.survey_temperature_cb).performClick();
        ((EditText) survey.findViewById(R.id.survey_visit_purpose_et)).setText("수업");
        ((EditText) survey.findViewById(R.id.survey_visit_place_et)).setText("공학관 301호");
        return survey;
    }

    /** Opens the input-mode dialog from the form and presses its OK. */
    private static Dialog pressOk(SurveyActivity survey) {
        survey.findViewById(R.id.survey_access_qr_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AccessQRDialog);
        dialog.findViewById(R.id.attendance_check_qr_input_ok_btn).performClick();
        // Gives the main looper half a second so work posted after OK, such as starting the scan
        // or showing the fingerprint panel, has run before the caller checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return dialog;
    }

    /** Returns the scanned code to the survey and waits for the check-in dialog's outcome. */
    private Dialog scanned(SurveyActivity survey, String code) {
        // getNextStartedActivity consumes the scan intent, so a later peek sees only what the
        // check-in itself starts.
        Intent scan = shadowOf(app).getNextStartedActivity();
        assertEquals(SCAN, scan.getAction());
        // Delivers the code to the survey's activity result under the SCAN_RESULT extra, as a
        // scanner would return it.
        shadowOf(survey).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The wait ends on either outcome: the result row becomes visible (failures) or a new
        // activity is started (success). waitUntil fails the test after 15 seconds.
        waitUntil(() -> dialog.findViewById(R.id.attendance_check_dialog_result_ll).getVisibility() == View.VISIBLE
                || shadowOf(app).peekNextStartedActivity() != null);
        return dialog;
    }

    @Test
    public void surveyScanChecksInAndShowsTheRecordedBuilding() {
        SurveyActivity survey = openSurvey();
        pressOk(survey);
        scanned(survey, "BLD-ENG-01");
        // The success intent carries IS_FORCE_RESULT and the location; it is later replayed into a
        // fresh SurveyActivity.
        Intent result = shadowOf(app).getNextStartedActivity();
        assertTrue(result.getBooleanExtra("IS_FORCE_RESULT", false));
        assertEquals("공학관", result.getStringExtra("FORCE_LOCATION"));

        // server.checkins records each posted form as a map; index 0 is the first and, here, only
        // one.
        Map<String, String> posted = server.checkins.get(0);
        assertEquals("김예시", posted.get("user_name"));
        // user_key carries the stored student number, not the token.
        assertEquals("20230001", posted.get("user_key"));
        assertEquals("컴퓨터공학과", posted.get("user_dept_name"));
        assertEquals("010-1234-5678", posted.get("user_phone"));
        assertEquals("BLD-ENG-01", posted.get("qr_code"));
        assertEquals("Y", posted.get("user_temp_yn"));
        assertEquals("수업", posted.get("visit_purpose"));
        assertEquals("공학관 301호", posted.get("visit_place"));
        assertEquals("N", posted.get("out_yn"));
        assertEquals("N", posted.get("corona_yn"));

        // Built from the success intent, the survey shows the recorded location and the FORCE_DATE
        // value, and hides the form.
        SurveyActivity shown = Robolectric.buildActivity(SurveyActivity.class, result).setup().get();
        TextView resultTv = shown.findViewById(R.id.survey_result_tv);
        assertTrue(resultTv.getText().toString().contains("공학관"));
        assertTrue(resultTv.getText().toString().contains(result.getStringExtra("FORCE_DATE")));
        assertEquals(View.GONE, shown.findViewById(R.id.survey_form_ll).getVisibility());
    }

    @Test
    public void unknownCodeShowsTheRedIconAndTheReason() {
        SurveyActivity survey = openSurvey();
        pressOk(survey);
        Dialog dialog = scanned(survey, "NOT-A-BUILDING");
        ImageView icon = dialog.findViewById(R.id.attendance_check_dialog_result_iv);
        // getCreatedFromResId identifies which drawable the icon was set from.
        assertEquals(R.drawable.x_red, shadowOf(icon.getDrawable()).getCreatedFromResId());
        String message = ((TextView) dialog.findViewById(R.id.attendance_check_dialog_result_message_tv)).getText().toString();
        assertTrue(message.endsWith(app.getString(R.string.error_api_invalid_qr)));
        // An empty list shows the server recorded nothing for the rejected code.
        assertTrue(server.checkins.isEmpty());
    }

    @Test
    public void unreachableServerShowsTheNetworkError() {
        SurveyActivity survey = openSurvey();
        // Set after openSurvey, because storeStudent has already written a working access URL; the
        // test expects the network_error message from this port.
        UniversityInformation.getInstance(app).setUniversityAccessUrl("http://covcheck.campus.example:1");
        pressOk(survey);
        Dialog dialog = scanned(survey, "BLD-ENG-01");
        String message = ((TextView) dialog.findViewById(R.id.attendance_check_dialog_result_message_tv)).getText().toString();
        assertTrue(message.endsWith(app.getString(R.string.network_error)));
    }

    @Test
    public void nonJsonReplyShowsTheFailure() {
        SurveyActivity survey = openSurvey();
        // Points the access URL at the server's /photo path; the test expects the
        // access_result_failed text in the message.
        UniversityInformation.getInstance(app).setUniversityAccessUrl("http://covcheck.campus.example:" + server.httpPort() + "/photo");
        pressOk(survey);
        Dialog dialog = scanned(survey, "BLD-ENG-01");
        String message = ((TextView) dialog.findViewById(R.id.attendance_check_dialog_result_message_tv)).getText().toString();
        assertTrue(message.contains(app.getString(R.string.access_result_failed)));
    }

    /**
     * Makes fingerprint use possible: a software key store, a secure keyguard, detected hardware
     * and an enrolled finger. The returned shadow lets a test trigger success or failure on
     * demand.
     */
    private ShadowFingerprintManager enrolledFinger() {
        SoftwareAndroidKeyStore.install();
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setHasEnrolledFingerprints(true);
        return fingerprints;
    }

    @Test
    public void fingerprintFlagWaitsForTheFingerBeforeScanning() {
        ShadowFingerprintManager fingerprints = enrolledFinger();
        SurveyActivity survey = openSurvey();
        // Must come after openSurvey, since storeStudent writes "N" and would overwrite an earlier
        // "Y".
        UniversityInformation.getInstance(app).setFingerprintUseYN("Y");
        Dialog dialog = pressOk(survey);
        // The fingerprint panel is shown, and no scan intent is started until authentication
        // succeeds.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.fingerprint_check_dialog_process_ll).getVisibility());
        assertNull(shadowOf(app).peekNextStartedActivity());
        fingerprints.authenticationSucceeds();
        assertEquals(SCAN, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void fingerprintGateOpensPadOnlyAfterASuccessfulRead() {
        ShadowFingerprintManager fingerprints = enrolledFinger();
        storeStudent("token-20230001");
        Intent intent = new Intent(app, FingerPrintCheckActivity.class).putExtra("NEXT_ACTIVITY_ID", "HOME");
        FingerPrintCheckActivity gate = Robolectric.buildActivity(FingerPrintCheckActivity.class, intent).setup().get();

        // A failed read starts nothing, keeps the gate open and shows the
        // fingerprint_not_recognized text.
        fingerprints.authenticationFails();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(gate.isFinishing());
        assertEquals(app.getString(R.string.fingerprint_not_recognized),
                ((TextView) gate.findViewById(R.id.fingerprint_check_text_tv)).getText().toString());

        // Only a successful read opens PadActivity for the "HOME" target and finishes the gate.
        fingerprints.authenticationSucceeds();
        assertEquals(PadActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(gate.isFinishing());
    }
}
