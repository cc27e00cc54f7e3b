/*
 * Checks the student pad and the large QR screen against the answers server gives for the stored
 * student: the card's fields and saved details, the menu targets, logout, an unknown-student
 * error, and the QR code itself. openPad builds the pad and waits until the department text is
 * filled, which the tests take as the sign that the server's answer has been applied. The QR test
 * reads back the rendered image with ZXing, so it checks the code actually drawn rather than a
 * stored string.
 */
package com.elvinex.attendance.ucheckplusstud_hj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvinex.attendance.ucheckplusstud_hj.Activity.AttendanceCheckActivity;
import com.elvinex.attendance.ucheckplusstud_hj.Activity.PadActivity;
import com.elvinex.attendance.ucheckplusstud_hj.Activity.PadBigQRActivity;
import com.elvinex.attendance.ucheckplusstud_hj.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_hj.Activity.SurveyActivity;
import com.elvinex.attendance.ucheckplusstud_hj.Model.UserInformation;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PadActivityTest extends AppTestBase {

    private PadActivity openPad() {
        PadActivity pad = Robolectric.buildActivity(PadActivity.class).setup().get();
        waitUntil(() -> ((TextView) pad.findViewById(R.id.pad_user_dept_tv)).length() > 0);
        return pad;
    }

    @Test
    public void studentCardShowsAndStoresTheServersAnswer() {
        storeStudent("token-20230001");
        PadActivity pad = openPad();
        assertEquals("김예시", ((TextView) pad.findViewById(R.id.pad_user_name_tv)).getText().toString());
        assertEquals("20230001", ((TextView) pad.findViewById(R.id.pad_user_number_tv)).getText().toString());
        assertEquals("컴퓨터공학과", ((TextView) pad.findViewById(R.id.pad_user_dept_tv)).getText().toString());
        UserInformation user = UserInformation.getInstance(app);
        assertEquals("010-1234-5678", user.getUserPhoneNumber());
        // Only the end of the path is compared, so the check does not depend on the server's host
        // and port.
        assertTrue(user.getUserPhotoUrl().endsWith("/photo/20230001.png"));
        ImageView picture = pad.findViewById(R.id.pad_user_picture_iv);
        // the photo, cropped to the picture's frame, replaces the square placeholder
        waitUntil(() -> picture.getDrawable().getIntrinsicHeight() == picture.getHeight());
    }

    @Test
    public void menuRowsAndPictureOpenTheirScreens() {
        storeStudent("token-20230001");
        PadActivity pad = openPad();
        // getNextStartedActivity removes the intent it returns, so each assert sees the screen
        // opened by the click just before it.
        pad.findViewById(R.id.pad_user_status_check_ll).performClick();
        assertEquals(SurveyActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        pad.findViewById(R.id.pad_user_picture_iv).performClick();
        assertEquals(PadBigQRActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        pad.findViewById(R.id.pad_move_attend_check_ll).performClick();
        assertEquals(AttendanceCheckActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutAsksThenWipesTheUserAndReRegisters() {
        storeStudent("token-20230001");
        PadActivity pad = openPad();
        pad.findViewById(R.id.pad_logout_floating_btn).performClick();
        AlertDialog dialog = waitForAlertDialog();
        assertEquals(app.getString(R.string.logout_confirm_msg), messageOf(dialog));
        // Confirming must clear the stored token to an empty string and open registration.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("", UserInformation.getInstance(app).getToken());
        assertEquals(RegistStudActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unknownUserAnswerIsToasted() {
        storeStudent("token-20230001");
        // The token stays valid, but the student number is changed to one the server has no record
        // of.
        UserInformation.getInstance(app).setsNumber("99999999");
        Robolectric.buildActivity(PadActivity.class).setup();
        // Waits for any toast first, then checks that it is the no-user message.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.error_api_no_user), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bigQrShowsTheIssuedCodeAndATapCloses() throws Exception {
        storeStudent("token-20230001");
        PadBigQRActivity qr = Robolectric.buildActivity(PadBigQRActivity.class).setup().get();
        ImageView image = qr.findViewById(R.id.pad_big_qr_iv);
        waitUntil(() -> image.getVisibility() == View.VISIBLE);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Copies the drawn bitmap into ARGB ints, the input RGBLuminanceSource takes. The
        // binarizer and reader then decode it, throwing if no QR code is found.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        // The code must be the student number, a hyphen and fourteen digits, such as
        // 20230001-12345678901234. The decoded text serves as the failure message.
        assertTrue(code, code.matches("20230001-\\d{14}"));
        image.performClick();
        assertTrue(qr.isFinishing());
    }

    @Test
    public void bigQrShowsTheErrorCodesMessage() {
        storeStudent("token-20230001");
        UserInformation.getInstance(app).setsNumber("99999999");
        Robolectric.buildActivity(PadBigQRActivity.class).setup();
        // For the unknown student, the expected text is the error code in brackets, [02], then a
        // space, then the hj_req_qr_code_02 string.
        assertEquals("[02] " + app.getString(R.string.hj_req_qr_code_02), messageOf(waitForAlertDialog()));
    }
}
