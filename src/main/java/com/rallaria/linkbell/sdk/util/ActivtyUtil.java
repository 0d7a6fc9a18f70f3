/*
 * Shows short feedback to the user: a brief toast, a longer centred device toast, or a one-button
 * alert; each helper does nothing when given a null context.
 */
package com.rallaria.linkbell.sdk.util;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/** Toasts and simple alerts shown by many screens. */
public class ActivtyUtil {

    public static void openToast(Context context, String msg) {
        if (context != null) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /** A toast about a device, in the middle of the screen. */
    public static void showDeviceToast(Context context, String msg) {
        if (context != null) {
            Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    public static void showAlert(Context context, String title, String message, String buttonText) {
        if (context != null) {
            // The button has no listener, so tapping it only dismisses the dialog.
            new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                    .setPositiveButton(buttonText, null).show();
        }
    }
}
