package com.elvinex.attendance.ucheckplusstud_hj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.elvinex.attendance.ucheckplusstud_hj.Activity.IntroActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start (README): the host's part only. With the stand-in running and a registered student pointed at
 * it, launches IntroActivity, follows each screen it opens, and prints the last screen's visible texts.
 * Run by `mvn -q test -Dtest=AppStart`; left out of the test run.
 */
public class AppStart extends AppTestBase {

    @Test
    public void start() throws ClassNotFoundException {
        storeStudent("token-20230001");
        Activity screen = Robolectric.buildActivity(IntroActivity.class).setup().get();
        while (true) {
            Intent next = null;
            long end = System.currentTimeMillis() + 4000;
            while (next == null && System.currentTimeMillis() < end) {
                idle();
                next = shadowOf(app).getNextStartedActivity();
            }
            if (next == null) break;
            @SuppressWarnings("unchecked")
            Class<? extends Activity> target = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            System.out.println("[start] " + screen.getClass().getSimpleName() + " -> " + target.getSimpleName());
            screen = Robolectric.buildActivity(target, next).setup().get();
        }
        System.out.println("[start] screen: " + screen.getClass().getSimpleName());
        for (String text : visibleTexts(screen)) System.out.println("[start]   " + text);
    }
}
