package com.torbedor.iReader.tools;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

/** The phone's own number, as the SIM gives it (without the country code); empty when it can't be read. */
public class PhoneNumberUtil {

    public static String getPhoneNumber(Context context) {
        String number = null;
        try {
            // Without the permission, the number stays null and the result is "".
            if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                number = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
            }
        } catch (Exception e) {
            number = null;
        }
        if (number == null) {
            return "";
        }
        // Keeps only digits: "+86 123 4567 8901" becomes "8612345678901".
        number = number.replaceAll("[^0-9]", "");
        // Only a 13-digit number that starts with 86 loses those two digits, so an 11-digit number
        // that starts with 86 stays whole.
        if (number.startsWith("86") && number.length() == 13) {
            number = number.substring(2);
        }
        return number;
    }
}
