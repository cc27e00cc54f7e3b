/*
 * Static helpers for screens. They read text or the tag ID from an NFC intent, map result keys to
 * string resources, draw a QR code bitmap, open a URL in another app, and answer small device
 * checks. None of them keeps state between calls.
 */
package com.elvinex.attendance.ucheckplusstud_hj.Util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Parcelable;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * 화면 공용 유틸
 */
public class CommonUtil {

    /**
     * Width and height in pixels of every bitmap generateQRCode returns.
     */
    private static final int QR_SIZE = 512;

    /** 첫 NDEF 레코드의 텍스트, 없으면 빈 문자열 */
    public static String getNfcMAC(Intent intent) {
        Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        // Only the first record of the first message is read; no messages gives the empty string.
        if (messages == null || messages.length == 0) return "";
        NdefRecord[] records = ((NdefMessage) messages[0]).getRecords();
        if (records.length == 0) return "";
        byte[] payload = records[0].getPayload();
        if (records[0].getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(records[0].getType(), NdefRecord.RTD_TEXT)) {
            // 상태 바이트: 7번 비트는 UTF-16 여부, 하위 6비트는 언어 코드 길이
            int languageLength = payload[0] & 0x3F;
            // Example: payload {0x02, 'e', 'n', 'A', 'B'} gives a language length of 2, so
            // decoding starts at offset 3 with length 5 - 1 - 2 = 2, yielding "AB".
            return new String(payload, 1 + languageLength, payload.length - 1 - languageLength,
                    (payload[0] & 0x80) == 0 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16);
        }
        return new String(payload, StandardCharsets.UTF_8);
    }

    /** 태그 ID의 16진 문자열 */
    public static String getNfcTag(Intent intent, Tag tag) {
        // The tag's ID is preferred and the intent extra is the fallback; if both are null, the
        // result is the empty string.
        byte[] id = (tag != null) ? tag.getId() : intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
        StringBuilder hex = new StringBuilder();
        if (id != null) {
            // Each byte becomes two uppercase hex digits, with negative bytes read as unsigned, so
            // {0x04, (byte) 0xA1} gives "04A1".
            for (byte b : id) hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /** 블루투스 스캔에 위치 기능이 켜져 있어야 하는 단말(6.0 이상) */
    public static boolean checkDeviceHasGPSIssue() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static String getDeviceLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    /** 결과 키(error.api.x)에 해당하는 문자열 리소스(error_api_x), 없으면 키 그대로 */
    public static String getResultMsgResFromResultString(String key, Context context) {
        // getIdentifier returns 0 when no string resource has that name, so unknown keys are shown
        // as the raw key.
        int resId = context.getResources().getIdentifier(key.replace('.', '_'), "string", context.getPackageName());
        return (resId == 0) ? key : context.getString(resId);
    }

    public static Bitmap generateQRCode(String contents) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE);
            int[] pixels = new int[QR_SIZE * QR_SIZE];
            for (int y = 0; y < QR_SIZE; y++) {
                for (int x = 0; x < QR_SIZE; x++) {
                    // Set modules become black and the rest white, stored row by row at index y *
                    // 512 + x.
                    pixels[y * QR_SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, QR_SIZE, QR_SIZE, Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            ULog.e("QR 생성 실패 : " + e.getMessage());
            // Callers receive null when encoding fails and must check for it.
            return null;
        }
    }

    public static void openWebpageByUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Android requires NEW_TASK to start an activity from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
