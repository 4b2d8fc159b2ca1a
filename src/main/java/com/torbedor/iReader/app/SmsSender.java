/*
 * Registers a one-shot receiver for a broadcast action unique to this call, then hands the message
 * to SmsManager with a PendingIntent for that action. When the send is reported, the receiver
 * unregisters itself and passes 1 for RESULT_OK or 0 for any other code to the listener.
 */
package com.torbedor.iReader.app;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.SmsManager;

/**
 * Sends an SMS from the phone and reports whether the phone sent it: onSendResult(1, ...) sent,
 * onSendResult(0, ...) not sent; onError runs when it could not be handed to the phone at all.
 */
public class SmsSender {

    public interface SmsSendListener {
        void onSendResult(int sendResult, Object data);
    }

    private static final String ACTION_SENT = "com.torbedor.iReader.action.SMS_SENT";

    public static void sendSms(String number, String text, final SmsSendListener listener, String scAddress, Runnable onError) {
        final Context context = APP.getAppContext();
        try {
            // The nanoTime suffix keeps two sends in flight from receiving each other's result.
            String action = ACTION_SENT + "." + System.nanoTime();
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    context.unregisterReceiver(this);
                    if (listener != null) {
                        // Any result code other than RESULT_OK reports 0; the intent goes to the
                        // listener as data.
                        listener.onSendResult(getResultCode() == Activity.RESULT_OK ? 1 : 0, intent);
                    }
                }
            };
            // API 33 and later require an explicit export flag; not exported limits the receiver
            // to this app's broadcasts.
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver, new IntentFilter(action));
            }
            PendingIntent sent = PendingIntent.getBroadcast(context, 0,
                    new Intent(action).setPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
            SmsManager.getDefault().sendTextMessage(number, scAddress, text, sent, null);
        } catch (Exception e) {
            if (onError != null) {
                onError.run();
            }
        }
    }
}
