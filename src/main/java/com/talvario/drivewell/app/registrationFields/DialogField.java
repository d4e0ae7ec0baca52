/*
 * Builds a registration row whose value is picked from a list in a modal dialog instead of typed.
 * inflateField adds the row to the parent layout, sets the title and an optional default value,
 * and arranges the icon spacing. It also wires a click that opens showStatusDialog. Confirming a
 * choice writes it into tvSelection and then runs fillProfileOnClick, which lets the subclass copy
 * that text into the profile and asks the helper to recheck the fields. Subclasses supply
 * didFillProfile, fillProfile and setTitleStyle, and these read views that exist only after
 * inflateField has run.
 */
package com.talvario.drivewell.app.registrationFields;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.RegistrationField;
import com.talvario.drivewell.app.RegistrationHelper;
import com.talvario.sdk.types.Profile;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The base reports every dialog field valid and never empty, and has no EditText, so getEditText
 * returns null; subclasses decide how the chosen text maps onto the profile.
 */
public abstract class DialogField extends RegistrationField {

    public Context context;
    public RegistrationHelper registrationHelper;

    public TextView tvSelection;
    public TextView tvTitle;
    public ImageView iv;

    public DialogField(String buttonText, Context context, LinearLayout registrationParentLayout, LayoutInflater inflater, RegistrationHelper registrationHelper) {
        super(buttonText, registrationParentLayout, inflater, registrationHelper);
        this.context = context;
        this.registrationHelper = registrationHelper;
    }

    /**
     * Covers the whole title with one bold span from 0 to title.length(), e.g. 0..8 for an
     * eight-character title, so the dialog heading renders bold.
     */
    private SpannableStringBuilder getBoldString(String title) {
        SpannableStringBuilder dialogTitle = new SpannableStringBuilder(title);
        dialogTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return dialogTitle;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public EditText getEditText() {
        return null;
    }

    /**
     * Runs after each confirmed choice. It copies the selection into the profile only when a
     * profile is set and didFillProfile says it is not already there, and it calls the helper's
     * checkFields whether or not anything was written.
     */
    public void fillProfileOnClick() {
        if (profile != null && !didFillProfile(profile)) {
            fillProfile(profile);
        }
        if (registrationHelper != null) {
            registrationHelper.checkFields();
        }
    }

    @Override
    public void inflateField() {
        displayHeader();

        RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.field_dialog, registrationParentLayout, false);
        registrationParentLayout.addView(rl);

        tvSelection = (TextView) rl.findViewById(R.id.registerDialogSelectionTv);

        // With showDefaultValue set, the first entry shows before any choice is made, so
        // dialogValues needs at least one item. This matches index 0, where currentSelectedValue
        // starts.
        if (showDefaultValue) {
            tvSelection.setText(dialogValues[0]);
        }

        tvTitle = (TextView) rl.findViewById(R.id.registerDialogTitleTv);
        tvTitle.setText(dialogText);

        // Holds the selected index across dialog openings; a final AtomicInteger lets the
        // anonymous listeners both read and update it. It starts at 0, so the first item is
        // pre-checked on the first opening.
        final AtomicInteger currentSelectedValue = new AtomicInteger();

        rl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showStatusDialog(tvSelection, currentSelectedValue, dialogValues, dialogBoxTitle);
            }
        });

        // An icon gets its own ImageView, while drawableLeft sits inside the title. Both drop the
        // title's left margin and use a tiny left padding; the plain case uses a small left margin
        // and no padding. Spacing changes only when the title's layout params carry margins.
        if (icon != null) {
            iv = (ImageView) rl.findViewById(R.id.registerDialogImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
            ViewGroup.LayoutParams lp = tvTitle.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                mlp.setMargins(0, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
                tvTitle.setLayoutParams(mlp);
                tvTitle.setPadding(context.getResources().getDimensionPixelSize(R.dimen.margin_tiny), tvTitle.getPaddingTop(), tvTitle.getPaddingRight(), tvTitle.getPaddingBottom());
            }
        } else if (drawableLeft != null) {
            tvTitle.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, null, null);
            ViewGroup.LayoutParams lp = tvTitle.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                mlp.setMargins(0, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
                tvTitle.setLayoutParams(mlp);
                tvTitle.setPadding(context.getResources().getDimensionPixelSize(R.dimen.margin_tiny), tvTitle.getPaddingTop(), tvTitle.getPaddingRight(), tvTitle.getPaddingBottom());
            }
        } else {
            ViewGroup.LayoutParams lp = tvTitle.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                mlp.setMargins(context.getResources().getDimensionPixelSize(R.dimen.margin_small), mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
                tvTitle.setLayoutParams(mlp);
                tvTitle.setPadding(0, tvTitle.getPaddingTop(), tvTitle.getPaddingRight(), tvTitle.getPaddingBottom());
            }
        }

        setTitleStyle();

        lineAbove = rl.findViewById(R.id.registerDialogLine);
        if (showLineAbove) lineAbove.setVisibility(View.VISIBLE);

        displayFooter();

        // A positive marginTop replaces all four margins of the row, so left, right and bottom
        // become 0; e.g. marginTop 16 gives margins (0, 16, 0, 0).
        if (marginTop > 0)
        {
            ViewGroup.LayoutParams lp = rl.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams)lp).setMargins(0, marginTop, 0, 0);
                rl.requestLayout();
            }
        }
    }

    @Override
    public Boolean isValidCustom() {
        return null;
    }

    @Override
    public void processFocusAutofill(RegistrationField registrationField, String text) {
    }

    /**
     * Only stored here; it takes effect when inflateField builds the row, so it must be set before
     * that call.
     */
    @Override
    public void setDrawableLeft(Drawable drawableLeft) {
        this.drawableLeft = drawableLeft;
    }

    @Override
    public abstract boolean didFillProfile(Profile profile);
    @Override
    public abstract void fillProfile(Profile profile);

    public abstract void setTitleStyle();

    /**
     * The dialog is built on the fragment's activity, not the stored context. Tapping an item
     * stores its index at once, so the next opening starts from the last tapped item even after
     * Cancel. OK writes dialogValues at that index into the given TextView, then runs
     * fillProfileOnClick; Cancel only closes the dialog.
     */
    public void showStatusDialog(final TextView tvSelection, final AtomicInteger currentSelectedValue, final String[] dialogValues, String dialogBoxTitle) {
        new AlertDialog.Builder(registrationFragment.getActivity(), R.style.AppCompatAlertDialogStyle)
                .setSingleChoiceItems(new ArrayAdapter(registrationFragment.getActivity(), R.layout.rtl_single_choice_item, R.id.text,
                        dialogValues), currentSelectedValue.get(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        currentSelectedValue.set(which);
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        tvSelection.setText(dialogValues[currentSelectedValue.get()]);
                        fillProfileOnClick();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setTitle(getBoldString(dialogBoxTitle))
                .create()
                .show();
    }
}
