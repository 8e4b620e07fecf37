package com.zalsanix.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.zalsanix.R;
import com.zalsanix.persistence.taxi.taxis.exception.UnknownServerException;

import org.apache.commons.lang.StringUtils;

/**
 * Simple alert dialogs shared by several screens.
 */
public class DialogUtils {

    private DialogUtils() {
    }

    /**
     * A dialog with the given title and message and an OK button that closes it.
     */
    public static void showAlertDialog(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Shows a failed request. A server-side refusal carries the server's own message, which is
     * shown as is; any other failure is shown as a missing internet connection.
     */
    public static void showErrorDialog(Activity activity, Exception exception) {
        String message;
        if (exception instanceof UnknownServerException && StringUtils.isNotBlank(exception.getMessage())) {
            message = exception.getMessage();
        } else {
            message = activity.getString(R.string.unavailable_internet_connection_text);
        }
        showAlertDialog(activity, activity.getString(R.string.error), message);
    }

    /**
     * Tells that no e-mail application is available. "Try again" runs the retry, which checks
     * again and shows this dialog again if there is still no handler.
     */
    public static void showUnavailableEmailHandlerError(Context context, final Runnable retry) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.unavailable_email_handlers_error_title);
        builder.setMessage(R.string.unavailable_email_handlers_error_text);
        builder.setPositiveButton(R.string.try_again_alert_button_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                retry.run();
            }
        });
        builder.setNegativeButton(R.string.cancel_alert_button_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
