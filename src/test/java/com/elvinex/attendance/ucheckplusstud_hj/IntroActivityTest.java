package com.elvinex.attendance.ucheckplusstud_hj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.elvinex.attendance.ucheckplusstud_hj.Activity.IntroActivity;
import com.elvinex.attendance.ucheckplusstud_hj.Activity.PadActivity;
import com.elvinex.attendance.ucheckplusstud_hj.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_hj.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_hj.Model.UserInformation;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class IntroActivityTest extends AppTestBase {

    @Test
    public void freshInstallStoresDefaultsAndOpensRegistration() {
        ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class).setup();
        Intent next = waitForStartedActivity();
        assertEquals(RegistStudActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://ucheck.campus.example/sac", UniversityInformation.getInstance(app).getUniversityUrl());
        assertTrue(intro.get().isFinishing());
    }

    @Test
    public void storedStudentRefreshesTokenAndOpensPad() {
        storeStudent("token-20230001");
        Robolectric.buildActivity(IntroActivity.class).setup();
        Intent next = waitForStartedActivity();
        assertEquals(PadActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(server.students.get("20230001").token, UserInformation.getInstance(app).getToken());
        assertNotEquals("token-20230001", UserInformation.getInstance(app).getToken());
    }
}
