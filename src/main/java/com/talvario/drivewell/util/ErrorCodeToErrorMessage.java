/*
 * Turns server error responses into HTML-formatted messages from string-array resources and shows
 * them inline or in a dialog. convertErrorCodeToErrorMessage maps the response's error code,
 * sometimes refined by its conflicting field names, to an index in the array. The showError and
 * showErrorInDialog methods load the arrays, call it, and fall back to a default message when no
 * entry matches. The instance methods log with the tag given at construction; the static methods
 * take the tag as a parameter.
 */
package com.talvario.drivewell.util;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvario.sdk.CLog;
import com.talvario.sdk.types.AppServerErrorCode;
import com.talvario.sdk.types.AppServerResponse;
import com.talvario.sdk.types.AppServerResponseException;

import app.helpers.Helpers;

import java.util.List;

/**
 * T must be an AppServerResponse, whose httpCode and errorResult are what the instance methods
 * read.
 */
public class ErrorCodeToErrorMessage<T extends AppServerResponse> {

    /**
     * Log tag passed to every log call made by the instance methods.
     */
    public final String TAG;

    public ErrorCodeToErrorMessage(String tag) {
        TAG = tag;
    }

    /**
     * Takes an error code from the server and translates it into a user-friendly string. The error string is an HTML
     * string
     *
     * @return The Spanned string for the given error code, or null if none matches.
     */
    public static Spanned convertErrorCodeToErrorMessage(String TAG, AppServerResponseException errorResult, String[] errorStrings) {
        // Stays -1 when errorResult is null, which fails the range check below, so the method
        // returns null.
        int errorCode = -1;
        if (errorResult != null) {
            errorCode = errorResult.errorCode.getKey();
            CLog.v(TAG, "errorResult=" + errorResult);

            // for these codes, look at the conflicting fields to pick a more specific message
            if ((errorCode == 1 ||
                    errorCode == 7) &&
                    errorResult.errorInfo != null && errorResult.errorInfo.conflictFields != null) {
                List<String> conflictFields = errorResult.errorInfo.conflictFields;
                // Fields are checked in list order and each match overwrites errorCode, so the
                // last matching field wins. For example, [email, username] ends with the
                // UNIQUENESS_FAILURE key.
                for (String s : conflictFields) {
                    CLog.v(TAG, "conflictField=" + s);
                    if ("username".equals(s))
                        errorCode = AppServerErrorCode.UNIQUENESS_FAILURE.getKey();
                    if ("email".equals(s))
                        errorCode = AppServerErrorCode.ALREADY_REGISTERED.getKey();
                    if ("mobile".equals(s)) {
                        errorCode = 31;
                    }
                }
                // These checks run after the loop, so they override any per-field choice. The
                // policy code needs both fields to be present.
                if (conflictFields.contains("policy_number") && conflictFields.contains("policy_index")) {
                    errorCode = AppServerErrorCode.POLICY_NOT_UNIQUE.getKey();
                }
                if (conflictFields.contains("opaque_user_id")) {
                    errorCode = AppServerErrorCode.ALREADY_ACTIVATED.getKey();
                }
            } else if (errorCode == 7 && errorResult.errorInfo == null) {
                // without further info, fall back to the last message in the list
                errorCode = errorStrings.length - 1;
            }

            // Index 0 is never returned, and a code past the array end gives null. For example,
            // with 12 strings, code 7 with no errorInfo becomes 11 and returns the last entry.
            if (errorStrings != null && 0 < errorCode && errorCode < errorStrings.length) {
                return Html.fromHtml(errorStrings[errorCode]);
            }
        }
        return null; // did not find a user-friendly error message to return
    }

    /**
     * buttonText and title are resource ids. The button's listener does nothing, so pressing it
     * just closes the dialog, and since the dialog is cancelable, back also dismisses it.
     */
    public static AlertDialog createErrorDialog(Context context, Spanned message, int buttonText, int title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton(context.getString(buttonText), (dialog, which) -> {
        });
        return builder.create();
    }

    public void showError(Context context, T errUser, ViewGroup errorSegment, TextView hintView, TextView errorOutput,
                          int errorStringsResId, int defaultMessage,
                          int hintStringResId) {
        Helpers.logVerbose("ErrorReq ", errUser, TAG);
        // An httpCode of -1 skips the code lookup entirely and shows only the default message.
        if (errUser.httpCode == -1) {
            errorOutput.setText(context.getString(defaultMessage));
            errorSegment.setVisibility(View.VISIBLE);
            hintView.setVisibility(View.GONE);
            errorOutput.setVisibility(View.VISIBLE);
        } else {
            String[] errStrings = context.getResources().getStringArray(errorStringsResId);
            String[] hintStrings = context.getResources().getStringArray(hintStringResId);
            Spanned tmp = convertErrorCodeToErrorMessage(TAG, errUser.errorResult, errStrings);
            // The hint array is indexed with the same code, so its entries must line up with the
            // error array. A null hint leaves the hint view empty but visible.
            Spanned hint = convertErrorCodeToErrorMessage(TAG, errUser.errorResult, hintStrings);
            if (tmp == null) {
                errorOutput.setText(context.getString(defaultMessage));
                errorSegment.setVisibility(View.VISIBLE);
                hintView.setVisibility(View.GONE);
                errorOutput.setVisibility(View.VISIBLE);
            } else {
                errorOutput.setText(tmp);
                errorSegment.setVisibility(View.VISIBLE);
                errorOutput.setVisibility(View.VISIBLE);
                hintView.setVisibility(View.VISIBLE);
                hintView.setText(hint);
            }
        }
    }

    /**
     * Dialog counterpart of showError, with the same -1 and no-match fallbacks but no hint.
     */
    public void showErrorInDialog(Context context, T errUser, int errorStringsResId, int buttonText, int title,
                                  int defaultMessage) {
        Helpers.logVerbose("ErrorReq ", errUser, TAG);
        Spanned errorOutput;
        if (errUser.httpCode == -1) {
            // The default message goes through Html.fromHtml so its markup renders like the
            // server-mapped strings.
            errorOutput = Html.fromHtml(context.getString(defaultMessage));
        } else {
            String[] errorStrings = context.getResources().getStringArray(errorStringsResId);
            Spanned result = convertErrorCodeToErrorMessage(TAG, errUser.errorResult, errorStrings);
            if (result == null) {
                errorOutput = Html.fromHtml(context.getString(defaultMessage));
            } else {
                errorOutput = result;
            }
        }
        final AlertDialog alertDialog = createErrorDialog(context, errorOutput, buttonText, title);
        alertDialog.show();
    }

    /**
     * Shows an error via a dialog given a throwable
     */
    public static void showErrorInDialog(Context context, Throwable t, String TAG, int errorStringsResId,
                                         int buttonText, int title, int defaultMessage) {
        Spanned errorOutput;
        if (t instanceof AppServerResponseException) {
            AppServerResponseException errUser = (AppServerResponseException) t;
            CLog.v(TAG, "ErrorReq " + errUser);
            String[] errorStrings = context.getResources().getStringArray(errorStringsResId);
            Spanned result = convertErrorCodeToErrorMessage(TAG, errUser, errorStrings);
            if (result == null) {
                errorOutput = Html.fromHtml(context.getString(defaultMessage));
            } else {
                errorOutput = result;
            }
        } else {
            // Not a server error: fall back to the default message
            CLog.i(TAG, "Expected AppServerResponseException but got " + t.getClass());
            // Any throwable that is not an AppServerResponseException gets the default message
            // with no code lookup.
            errorOutput = Html.fromHtml(context.getString(defaultMessage));
        }
        final AlertDialog alertDialog = createErrorDialog(context, errorOutput, buttonText, title);
        alertDialog.show();
    }
}
