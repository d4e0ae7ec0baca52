/*
 * Builds a simple message dialog with a header, a body and either one OK button or an OK and
 * Cancel pair, all taken from the values set in newInstance. onSaveInstanceState writes the texts
 * and the button choice into the Bundle under their field names, and onCreateDialog reads them
 * back, so the keys in both methods must match. Every button only dismisses the dialog, and no
 * result is passed back to the caller.
 */
package com.talvario.drivewell.widgets;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.talvario.drivewell.R;

public class CustomDialog extends DialogFragment {

    public String mTitle, mContent;
    public String mButtonOkText, mButtonCancelText;
    public boolean mIsSingleButtonDialog = true;
    public Context mContext;

    /**
     * Every field is set here, so the dialog must be created through newInstance. The context is
     * used to build the Dialog. A dialog that the system recreates keeps the texts and the button
     * choice through its saved state and takes its activity as the context.
     */
    public static CustomDialog newInstance(String title, String content, String btnOkText, String btnCancelText, boolean isSingleDialog, Context context) {

        CustomDialog dialog = new CustomDialog();

        // Title and content
        dialog.mTitle = title;
        dialog.mContent = content;

        // Handle the Ok and cancel button here
        dialog.mButtonOkText = (btnOkText != null) ? btnOkText : "OK";
        // Null button texts fall back to fixed English labels. A null title or content is kept as
        // null and handed to setText.
        dialog.mButtonCancelText = (btnCancelText != null) ? btnCancelText : "Cancel";

        dialog.mIsSingleButtonDialog = isSingleDialog;
        dialog.mContext = context;

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // mContext is not saved, so after recreation it is null and the host activity is used in
        // its place.
        if (mContext == null) {
            mContext = getActivity();
        }
        // Restored values replace what a recreated instance holds, which is only the field
        // defaults at that point.
        if (savedInstanceState != null) {
            mTitle = savedInstanceState.getString("mTitle");
            mContent = savedInstanceState.getString("mContent");
            mButtonOkText = savedInstanceState.getString("mButtonOkText");
            mButtonCancelText = savedInstanceState.getString("mButtonCancelText");
            mIsSingleButtonDialog = savedInstanceState.getBoolean("mIsSingleButtonDialog");
        }
        Dialog dialog = new Dialog(mContext);
        dialog.setContentView(R.layout.dialog_custom);

        TextView headerTextView = dialog.findViewById(R.id.dialog_header);
        TextView messageTextView = dialog.findViewById(R.id.dialog_message);

        Button okButton = dialog.findViewById(R.id.button_ok);
        Button okSecondButton = dialog.findViewById(R.id.button_ok2);
        Button cancelButton = dialog.findViewById(R.id.button_cancel);

        headerTextView.setText(mTitle);
        messageTextView.setText(mContent);

        if (mIsSingleButtonDialog) {

            // INVISIBLE, not GONE, keeps the space of the hidden buttons in the layout, so the
            // shown buttons keep their places.
            okSecondButton.setVisibility(View.INVISIBLE);
            cancelButton.setVisibility(View.INVISIBLE);
            okButton.setVisibility(View.VISIBLE);

            okButton.setText(mButtonOkText);
            // The click dismisses the Dialog directly, with no callback that tells the caller
            // which button was pressed.
            okButton.setOnClickListener(view -> dialog.dismiss());

        } else {
            okSecondButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            okButton.setVisibility(View.INVISIBLE);

            okSecondButton.setText(mButtonOkText);
            cancelButton.setText(mButtonCancelText);

            okSecondButton.setOnClickListener(view -> dialog.dismiss());
            cancelButton.setOnClickListener(view -> dialog.dismiss());
        }

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mTitle", mTitle);
        outState.putString("mContent", mContent);
        outState.putString("mButtonOkText", mButtonOkText);
        outState.putString("mButtonCancelText", mButtonCancelText);
        outState.putBoolean("mIsSingleButtonDialog", mIsSingleButtonDialog);
    }
}
