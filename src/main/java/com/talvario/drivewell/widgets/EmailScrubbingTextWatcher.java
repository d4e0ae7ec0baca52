package com.talvario.drivewell.widgets;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Keeps an e-mail field free of whitespace (e.g. the space a keyboard adds after a suggestion).
 * The cursor stays behind the same character.
 */
public class EmailScrubbingTextWatcher implements TextWatcher {
    public final EditText editText;

    public EmailScrubbingTextWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString();
        int cursor = editText.getSelectionEnd();
        StringBuilder scrubbed = new StringBuilder(text.length());
        int newCursor = cursor;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                if (i < cursor) {
                    newCursor--;
                }
            } else {
                scrubbed.append(c);
            }
        }
        // Only a changed text is set again, so the nested call this causes changes nothing.
        if (scrubbed.length() != text.length()) {
            editText.setText(scrubbed);
            editText.setSelection(Math.max(0, Math.min(newCursor, scrubbed.length())));
        }
    }
}
