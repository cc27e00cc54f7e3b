/*
 * Tests the quiz lecture list and a lecture's quiz screen against server data: listing and
 * refreshing lectures, opening a quiz with its extras, re-registering on a stale token, the empty
 * case, and flipping between quiz list and question. rows renders each adapter item with
 * String.valueOf, so comparisons use the items' toString, and a null item would read as null.
 */
package com.elvinex.attendance.ucheckplusstud_hj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.elvinex.attendance.ucheckplusstud_hj.Activity.PopQuizActivity;
import com.elvinex.attendance.ucheckplusstud_hj.Activity.PopQuizListActivity;
import com.elvinex.attendance.ucheckplusstud_hj.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_hj.Model.UserInformation;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PopQuizTest extends AppTestBase {

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(String.valueOf(list.getAdapter().getItem(i)));
        return rows;
    }

    @Test
    public void lectureListShowsRefreshesAndOpensAQuiz() {
        storeStudent("token-20230001");
        PopQuizListActivity activity = Robolectric.buildActivity(PopQuizListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.pop_quiz_list_lv);
        // Polls until both lectures of student 20230001 have arrived before comparing their order.
        waitUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals(List.of("자료구조", "운영체제"), rows(list));

        // Adds a third lecture to the server record directly. The refresh menu item must then
        // refetch it and show three rows.
        Map<String, Object> added = new LinkedHashMap<>();
        added.put("lecture_name", "알고리즘");
        added.put("lecture_no", 103);
        added.put("class_no", 1);
        server.students.get("20230001").lectures.add(added);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh_menu_item));
        waitUntil(() -> list.getAdapter().getCount() == 3);

        // Clicks position 1, the second row, so the intent must carry that row's lecture 102 and
        // class 2. The default of -1 would expose a missing extra.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent quiz = shadowOf(app).getNextStartedActivity();
        assertEquals(PopQuizActivity.class.getName(), quiz.getComponent().getClassName());
        assertEquals("운영체제", quiz.getStringExtra("LECTURE_NAME"));
        assertEquals(102, quiz.getIntExtra("LECTURE_NUMBER", -1));
        assertEquals(2, quiz.getIntExtra("CLASS_NO", -1));
    }

    @Test
    public void lectureListWithUnknownTokenReRegisters() {
        storeStudent("stale-token");
        Robolectric.buildActivity(PopQuizListActivity.class).setup();
        assertEquals(RegistStudActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
        // The stale token is also wiped to an empty string.
        assertEquals("", UserInformation.getInstance(app).getToken());
    }

    @Test
    public void studentWithoutLecturesSeesNoData() {
        // Student 20230002 has no lectures, so the expected result is the no_data toast.
        storeStudent("token-20230002");
        Robolectric.buildActivity(PopQuizListActivity.class).setup();
        waitUntil(() -> app.getString(R.string.no_data).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void quizFlipsToItsQuestionAndBackReturnsToTheList() {
        storeStudent("token-20230001");
        // Extras under the same keys the lecture list sends; the action bar title is expected to
        // come from LECTURE_NAME.
        Intent intent = new Intent(app, PopQuizActivity.class)
                .putExtra("LECTURE_NAME", "자료구조").putExtra("LECTURE_NUMBER", 101).putExtra("CLASS_NO", 1);
        PopQuizActivity activity = Robolectric.buildActivity(PopQuizActivity.class, intent).setup().get();
        assertEquals("자료구조", activity.getSupportActionBar().getTitle().toString());
        ListView list = activity.findViewById(R.id.pop_quiz_lv);
        waitUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals(List.of("1주차 쪽지시험", "2주차 쪽지시험"), rows(list));

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals("이진 탐색의 시간 복잡도는?", ((TextView) activity.findViewById(R.id.pop_quiz_question_tv)).getText().toString());
        // Child 1 of the flipper holds the question and child 0 the quiz list.
        assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.pop_quiz_vf)).getDisplayedChild());

        // The back key is expected to return false, yet still flip back to the list and leave the
        // activity open.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(0, ((ViewFlipper) activity.findViewById(R.id.pop_quiz_vf)).getDisplayedChild());
        assertFalse(activity.isFinishing());

        // Quizzes are keyed by lecture and class number, so 101/1 matches the extras above.
        // Removing one and refreshing must leave one row and speak the reload string.
        server.quizzes.get("101/1").remove(0);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh_menu_item));
        waitUntil(() -> list.getAdapter().getCount() == 1);
        assertTrue(spoken().contains(app.getString(R.string.reload)));
    }
}
