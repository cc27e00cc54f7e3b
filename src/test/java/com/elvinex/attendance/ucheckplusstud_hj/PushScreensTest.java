/*
 * Covers the push alert popup, built from TITLE, MESSAGE and URLS extras, and the push settings
 * screen. That screen loads seven switches from the student's server prefs, speaks each change,
 * saves after confirmation and reloads. The settings tests poll the RecyclerView's child views
 * through waitForSwitches, since rows arrive after setup() returns. The error cases check the
 * no-data toast, re-registration on a stale token and the warning that leads back to the pad.
 */
package com.elvinex.attendance.ucheckplusstud_hj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud_hj.Activity.PadActivity;
import com.elvinex.attendance.ucheckplusstud_hj.Activity.PushAlertDialogActivity;
import com.elvinex.attendance.ucheckplusstud_hj.Activity.PushSettingActivity;
import com.elvinex.attendance.ucheckplusstud_hj.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_hj.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_hj.Model.UserInformation;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The tall screen lets all seven setting rows be laid out as RecyclerView children at once.
 * waitForSwitches counts children, so a shorter screen could leave fewer than seven and the count
 * would never be reached.
 */
@Config(qualifiers = "w400dp-h1400dp")
public class PushScreensTest extends AppTestBase {

    private static final String[] URLS = {"http://ucheck.campus.example/notice/1", "http://ucheck.campus.example/notice/2"};

    /**
     * urls may be null, in which case the popup is expected to hide its link list.
     */
    private PushAlertDialogActivity openAlert(String[] urls) {
        Intent intent = new Intent(app, PushAlertDialogActivity.class)
                .putExtra("TITLE", "휴강 안내").putExtra("MESSAGE", "자료구조 수업이 휴강입니다.").putExtra("URLS", urls);
        return Robolectric.buildActivity(PushAlertDialogActivity.class, intent).setup().get();
    }

    @Test
    public void pushAlertShowsSpeaksAndOpensALink() {
        PushAlertDialogActivity alert = openAlert(URLS);
        assertEquals("휴강 안내", ((TextView) alert.findViewById(R.id.popup_title_tv)).getText().toString());
        assertEquals("자료구조 수업이 휴강입니다.", ((TextView) alert.findViewById(R.id.popup_message_tv)).getText().toString());
        // The spoken text is the title followed directly by the message, with no separator.
        assertTrue(spoken().contains("휴강 안내자료구조 수업이 휴강입니다."));
        ListView links = alert.findViewById(R.id.popup_listview);
        assertEquals(2, links.getAdapter().getCount());
        // Tapping the second link must open it with ACTION_VIEW and close the popup.
        links.performItemClick(links.getAdapter().getView(1, null, links), 1, 1);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(URLS[1], view.getDataString());
        assertTrue(alert.isFinishing());
    }

    @Test
    public void pushAlertWithoutLinksHidesTheListAndOkCloses() {
        PushAlertDialogActivity alert = openAlert(null);
        assertEquals(View.GONE, alert.findViewById(R.id.popup_listview).getVisibility());
        alert.findViewById(R.id.popup_confirm_btn).performClick();
        assertTrue(alert.isFinishing());
    }

    private List<Switch> waitForSwitches(PushSettingActivity activity) {
        RecyclerView list = activity.findViewById(R.id.qna_article_recycler_list);
        List<Switch> switches = new ArrayList<>();
        waitUntil(() -> {
            // Cleared on each poll, so a retry collects the rows afresh instead of adding to the
            // previous attempt.
            switches.clear();
            for (int i = 0; i < list.getChildCount(); i++) switches.add(list.getChildAt(i).findViewById(R.id.push_setting_item_switch));
            return switches.size() == 7;
        });
        return switches;
    }

    @Test
    public void pushSettingsLoadToggleSaveAndReload() {
        storeStudent("token-20230001");
        PushSettingActivity activity = Robolectric.buildActivity(PushSettingActivity.class).setup().get();
        List<Switch> switches = waitForSwitches(activity);
        // For student 20230001, the first six switches load on and the seventh off.
        for (int i = 0; i < 6; i++) assertTrue(switches.get(i).isChecked());
        assertTrue(!switches.get(6).isChecked());

        switches.get(0).performClick();
        // The expected speech is the state-change string formatted with the attendance title,
        // followed by the off string.
        String said = app.getString(R.string.tts_push_item_state_change, app.getString(R.string.push_attend_title_msg))
                + app.getString(R.string.tts_push_item_state_off);
        assertTrue(spoken().contains(said));

        activity.findViewById(R.id.push_setting_save_btn).performClick();
        // The first dialog asks for confirmation, and its positive button sends the save. The
        // second dialog is polled until it shows the success message.
        click(waitForAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog saved = waitForAlertDialog();
        waitUntil(() -> messageOf(saved).equals(app.getString(R.string.push_save_success_msg)));
        // Switch 0 is stored under push_attend_yn, now N, while the untouched push_notify_yn stays
        // Y.
        assertEquals("N", server.students.get("20230001").prefs.get("push_attend_yn"));
        assertEquals("Y", server.students.get("20230001").prefs.get("push_notify_yn"));

        // Changing the server record before dismissing the success dialog makes the reload
        // visible: switch 6 must turn on, tying it to push_etc_yn, and switch 0 keeps the saved
        // off state.
        server.students.get("20230001").prefs.put("push_etc_yn", "Y");
        click(saved, DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> waitForSwitches(activity).get(6).isChecked());
        assertTrue(!waitForSwitches(activity).get(0).isChecked());
    }

    @Test
    public void pushSettingsWithNothingStoredSayNoData() {
        storeStudent("token-20230002");
        Robolectric.buildActivity(PushSettingActivity.class).setup();
        waitUntil(() -> app.getString(R.string.no_data).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void pushSettingsWithAnUnknownTokenReRegister() {
        storeStudent("stale-token");
        PushSettingActivity activity = Robolectric.buildActivity(PushSettingActivity.class).setup().get();
        assertEquals(RegistStudActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
        assertEquals("", UserInformation.getInstance(app).getsNumber());
        // The settings screen must also finish when it sends the student to registration.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pushSettingsWithoutTheServerReturnToPad() {
        storeStudent("token-20230001");
        // The address on port 1 serves as an unreachable server, giving the unable-yet warning
        // whose OK returns to the pad.
        UniversityInformation.getInstance(app).setUniversityUrl("http://ucheck.campus.example:1/sac");
        Robolectric.buildActivity(PushSettingActivity.class).setup();
        AlertDialog dialog = waitForAlertDialog();
        assertEquals(app.getString(R.string.unable_yet_warning), messageOf(dialog));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(PadActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void drawerOpensPushSettings() {
        storeStudent("token-20230001");
        PadActivity pad = Robolectric.buildActivity(PadActivity.class).setup().get();
        ListView drawer = pad.findViewById(R.id.base_drawer_lv);
        // Row 2 of the drawer is the push settings entry; the pad's own data need not have loaded
        // for this.
        drawer.performItemClick(drawer.getAdapter().getView(2, null, drawer), 2, 2);
        assertEquals(PushSettingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
