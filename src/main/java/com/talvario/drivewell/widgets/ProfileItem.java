/*
 * Base class for one profile row. Its constructor inflates a header, edit text and divider into
 * the given layout and wires trimming, focus and length limits. Subclasses map the value to and
 * from a Profile and log it. Callers use set() to load a profile and record the original value,
 * then update() after edits to recompute valid and changed, then logChangeIfNecessary(). setValid
 * and setChanged let callers override those flags directly.
 */
package com.talvario.drivewell.widgets;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talvario.drivewell.R;
import com.talvario.sdk.types.Profile;

public abstract class ProfileItem {
    public int mHeaderResId;
    public EditText editText;
    public boolean valid = false;
    public boolean changed = false;
    public int minLength = 0;
    /**
     * Applied as a LengthFilter during setup. Changing it later only takes effect through
     * setMaxLength.
     */
    public int maxLength = 50;
    public String originalValue;
    public TextView additionalInfoText;
    public boolean isEditable = false;
    public View itemDivider;
    public ProfileItem(Fragment frag, int headerResId, int hintResId, ViewGroup layout, TextWatcher watcher) {
        // Editability comes from a boolean resource, and no additional message is shown.
        this(frag, headerResId, hintResId, frag.getResources().getBoolean(R.bool.areProfileItemsEditableByDefault), null, layout, watcher);
    }

    public ProfileItem(final Fragment frag, int headerResId, int hintResId, boolean isEditable, String additionalMessage, ViewGroup layout, TextWatcher watcher) {
        mHeaderResId = headerResId;
        this.isEditable = isEditable;
        // setup runs inside this constructor, after this class's own field initializers. A
        // subclass override of setup would run before the subclass's fields are set.
        setup(frag, headerResId, hintResId, isEditable, additionalMessage, layout, watcher);
    }

    public abstract String getFromProfile(Profile p);

    public abstract void setToProfile(Profile p);

    public abstract void logChange();

    // this can be overridden to implement custom validation logic
    public boolean validate(String v) {
        valid = true;
        // The minimum is checked on the trimmed value and the maximum on the raw one. With
        // minLength 2, "  a " fails because it trims to 1 character. The field valid is also
        // written as a side effect.
        if (v.trim().length() < minLength || v.length() > maxLength) {
            valid = false;
        }
        return valid;
    }

    public void set(Profile p) {
        changed = false;
        originalValue = getFromProfile(p);
        // A null profile value leaves whatever text is already in the edit text.
        if (originalValue != null) {
            editText.setText(originalValue);
        }
    }

    public void setDirectValueFromRestore(String v) {
        this.editText.setText(v);
    }

    public boolean isValid() {
        return valid;
    }

    public String getValue() {
        return editText.getText().toString();
    }

    public int getHeaderResourceId() { return mHeaderResId; }

    public String getOriginalValue() { return originalValue; }

    public boolean isEditable() {
        return isEditable;
    }

    public void update() {
        String v = getValue();
        if (v == null) {
            valid = false;
            return;
        }

        valid = validate(v);

        // Example: with a null original, "" counts as unchanged but "x" counts as changed.
        if (originalValue == null && v.length() == 0) {
            // null should be equivalent to ""
            changed = false;
        } else {
            changed = !v.equals(originalValue);
        }
    }

    public void logChangeIfNecessary() {
        if (changed) {
            logChange();
        }
    }

    public boolean isChanged() {
        return changed;
    }

    public void setup(final Fragment frag, int headerResId, int hintResId, boolean isEditable, String additionalMessage, ViewGroup layout, TextWatcher watcher) {
        final Activity activity = frag.getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        // The row is inflated without attaching and then added, followed by its divider, so each
        // item adds two views in that order.
        View v = inflater.inflate(R.layout.fragment_profile_row, layout, false);
        layout.addView(v);

        itemDivider = inflater.inflate(R.layout.item_divider_with_margin, layout, false);
        layout.addView(itemDivider);

        editText = (EditText) v.findViewById(R.id.profileRowEditText);
        // The filter uses the maxLength of this moment, 50 unless a subclass has changed it.
        editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });

        ViewGroup row = v.findViewById(R.id.profile_row);
        TextView tv = (TextView) v.findViewById(R.id.profileRowHeader);

        tv.setText(headerResId);
        tv.setTypeface(tv.getTypeface(), Typeface.BOLD);

        additionalInfoText = (TextView) v.findViewById(R.id.profileAddInfo);
        if (additionalMessage != null) {
            additionalInfoText.setText(additionalMessage);
        } else {
            additionalInfoText.setVisibility(View.GONE);
        }

        // to disable editing a profile item, we can just specify a non-text input type
        if (!isEditable)
            editText.setInputType(InputType.TYPE_NULL);

        if (hintResId != 0)
            editText.setHint(hintResId);

        if (watcher != null) {
            editText.addTextChangedListener(watcher);
        }

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus changes are ignored once the fragment is detached.
                if (!frag.isAdded())
                    return;
                if (!hasFocus) {
                    String content = editText.getText().toString();
                    // Leading and trailing spaces are stripped when focus leaves. The setText also
                    // fires any attached TextWatcher.
                    if (!content.equals(content.trim())) {
                        editText.setText(content.trim());
                    }
                }
            }
        });

        // Tapping anywhere in the row moves focus into the edit text.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.requestFocus();
            }
        });
    }

    public void setOriginalValue(String originalValue) {
        this.originalValue = originalValue;
    }

    public void removeItemDivider() {
        if (itemDivider != null)
            itemDivider.setVisibility(View.GONE);
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    /**
     * Returns this so setters can be chained after construction.
     */
    public ProfileItem setInputType(int inputType) {
        editText.setInputType(inputType);
        return this;
    }

    public ProfileItem setAdditionalMessage(String additionalMessage) {
        // A blank or whitespace-only message hides the info text instead of showing it.
        if (additionalMessage != null && additionalMessage.trim().length() > 0) {
            additionalInfoText.setText(additionalMessage);
            additionalInfoText.setVisibility(View.VISIBLE);
        } else {
            additionalInfoText.setVisibility(View.GONE);
        }
        return this;
    }

    public ProfileItem setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        // Replaces every input filter on the field with a single new length filter.
        editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
        return this;
    }

}
