/*
 * Shows a non-cancelable alert dialog with a single button; the short overload passes a null
 * listener, so the full one supplies its own listener in that case.
 */
package com.obrenix.epicmix.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class AlertUtils {
    
    public static void displayAlert(Context ctx, String title, String message, String buttonText, DialogInterface.OnClickListener clickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        DialogInterface.OnClickListener listener = clickListener;
        
        // When no listener is given, a default one cancels the dialog on tap.
        if (null == listener) {
            listener = (new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        }

        builder.setTitle(title);
        builder.setMessage(message)
               .setCancelable(false)
               .setNegativeButton(buttonText, listener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    public static void displayAlert(Context ctx, String title, String message, String buttonText) {
        AlertUtils.displayAlert(ctx, title, message, buttonText, null);
    }


}
