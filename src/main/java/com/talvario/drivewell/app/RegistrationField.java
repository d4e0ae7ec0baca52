package com.talvario.drivewell.app;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.sdk.types.Profile;

import java.util.ArrayList;

/**
 * Base for one input on the registration form. Subclasses inflate the view, validate it and copy
 * its value into a Profile.
 */
public abstract class RegistrationField {

    public RegistrationFragment registrationFragment;
    public RegistrationHelper registrationHelper;

    /*Field type: Textfield or Dropdown*/
    public String type;
    /*The strings used to represent the left neighbor fields or dropdown values*/
    public String[] neighborStrings;
    /*Points to left neighbor fields*/
    public ArrayList<RegistrationField> neighbors;

    public LayoutInflater inflater;
    public LinearLayout registrationParentLayout;

    //Strings for field's   name, header, and footer text
    public String fieldName;
    public String fieldHeader;
    public String fieldFooter;

    //Left icon
    public Drawable icon;
    public Drawable drawableLeft;
    public Drawable drawableRight;

    //Strings for values in dropdown or text inside a dialog box
    public String[] dialogValues;
    //Title of the dialog box
    public String dialogBoxTitle;
    //Text inside of the dialog box
    public String dialogText;

    public Profile profile;

    //Specific to facebook registration
    public boolean hideWithFacebook;

    //Boolean flag to display default values in dropdown or not
    public boolean showDefaultValue;

    //Flag for line above
    public boolean showLineAbove;
    public View lineAbove;
    public int marginTop;
    public TextView tvFooter;
    public TextView tvHeader;

    public boolean isOptional = false;

    public boolean isNeedValidation;


    /**
     * Text and array members start as "" or empty arrays, not null, so getters return non-null
     * until a setter stores null. helper.registrationFragment is read here, so it must already be
     * set on the helper.
     */
    public RegistrationField(String fieldType, LinearLayout registrationParentLayout, LayoutInflater layoutInflater,
                             RegistrationHelper helper) {

        this.type = fieldType;


        this.neighborStrings = new String[0];
        this.neighbors = new ArrayList<RegistrationField>();


        this.fieldName = "";
        this.fieldHeader = "";
        this.fieldFooter = "";
        this.icon = null;
        this.dialogValues = new String[0];
        this.dialogBoxTitle = "";
        this.dialogText = "";
        this.profile = null;
        this.drawableLeft = null;
        this.drawableRight = null;
        this.hideWithFacebook = false;
        this.registrationParentLayout = registrationParentLayout;
        this.inflater = layoutInflater;
        this.registrationFragment = helper.registrationFragment;
        this.registrationHelper = helper;
    }

    /*Abstract method that is used to inflate the actual field*/
    public abstract void inflateField();

    public abstract boolean isEmpty();

    public abstract boolean isValid();

    //Tells whether the validation icon may be shown at all, not whether it is currently shown
    private boolean isValidationIconOn() {
        // Optional fields never get a validation icon, whatever the resource flag says.
        return !isOptional &&
                registrationFragment.getContext().getResources().getBoolean(R.bool.showUserRegistrationValidationIcon);
    }

    /**
     * Boxed so implementations can return null, as the isCustomValid hooks in RegistrationFragment
     * do.
     */
    public abstract Boolean isValidCustom();

    public abstract EditText getEditText();

    public abstract void fillProfile(Profile profile);

    public abstract boolean didFillProfile(Profile profile);

    public abstract void processFocusAutofill(RegistrationField otherField, String password);

    public abstract boolean hideFieldWithFacebook();

    /* This method will inflate "reg_subtitle.xml" which inflates the footer
     */
    public void displayFooter() {

        // Inflated with no parent, so the root's XML layout params are dropped and addView applies
        // defaults. The view is inflated even when it is not shown.
        RelativeLayout footer = (RelativeLayout) this.inflater.inflate(R.layout.reg_subtitle, null, false);

        //if there is no footer text, don't display anything;
        if (this.fieldFooter == null || this.fieldFooter.equals("")) {


        } else {
            // Each call adds another footer view, and tvFooter then refers to the newest one.
            this.registrationParentLayout.addView(footer);
            this.tvFooter = (TextView) footer.findViewById(R.id.tvRegSubtitle);
            tvFooter.setText(this.fieldFooter);
        }

    }

    public void hideValidationIcon() {
        // Unlike toggleSuccessIcon, this runs even when icons are disabled. It keeps only
        // drawableLeft.
        getEditText().setCompoundDrawablesWithIntrinsicBounds(this.drawableLeft, null, null, null);
    }

    public void toggleSuccessIcon(boolean success) {
        // Does nothing for optional fields or when the resource flag is off.
        if (isValidationIconOn()) {
            if (success) {
                getEditText().setCompoundDrawablesWithIntrinsicBounds(this.drawableLeft, null, registrationFragment.getContext().getResources().getDrawable(R.drawable.ic_validate_correct_small), null);
            } else {
                // Failure restores drawableRight; if that is null, no right icon is shown.
                getEditText().setCompoundDrawablesWithIntrinsicBounds(this.drawableLeft, null, this.drawableRight, null);
            }
        }
    }

    /* This method will inflate "reg_subtitle.xml" which inflates the header
     */
    public void displayHeader() {
        RelativeLayout header = (RelativeLayout) this.inflater.inflate(R.layout.reg_subtitle, null, false);

        //if there is no header text, don't display anything;
        if (this.fieldHeader == null || this.fieldHeader.equals("")) {


        } else {
            // Each call adds another header view, and tvHeader then refers to the newest one.
            this.registrationParentLayout.addView(header);
            this.tvHeader = (TextView) header.findViewById(R.id.tvRegSubtitle);
            tvHeader.setText(this.fieldHeader);
        }

    }

    /*Getters*/

    public String getType() {
        return type;
    }

    public String[] getNeighborStrings() {
        // Returns the stored array itself, so changes to it are seen by this field.
        return neighborStrings;
    }

    public ArrayList<RegistrationField> getNeighbors() {
        return neighbors;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFieldHeader() {
        return fieldHeader;
    }

    public String getFieldFooter() {
        return fieldFooter;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String[] getDialogValues() {
        return dialogValues;
    }

    public String getDialogBoxTitle() {
        return dialogBoxTitle;
    }

    public String getDialogText() {
        return dialogText;
    }

    public Profile getProfile() {
        return profile;
    }



    //True if this field is an optional field
    public boolean isOptional() {
        return this.isOptional;
    }

    /*Setter*/
    public void setType(String fieldType) {
        this.type = fieldType;
    }

    public void setNeighborStrings(String[] fieldNeighborStrings) {
        // Accepts null, which replaces the empty-array default.
        this.neighborStrings = fieldNeighborStrings;
    }

    public void setNeighbors(ArrayList<RegistrationField> neighborsFields) {
        this.neighbors = neighborsFields;
    }

    public void setOptional(boolean isOptional) {
        this.isOptional = isOptional;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setFieldHeader(String fieldHeader) {
        this.fieldHeader = fieldHeader;
    }

    public void setFieldFooter(String fieldFooter) {
        this.fieldFooter = fieldFooter;
    }

    public void setIcon(Drawable drawFldIcon) {
        this.icon = drawFldIcon;
    }

    public void setDialogValues(String[] value) {
        this.dialogValues = value;
    }

    public void setDialogBoxTitle(String title) {
        this.dialogBoxTitle = title;
    }

    public void setDialogText(String text) {
        this.dialogText = text;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }


    public void setShowDefaultValue(boolean flag) {
        this.showDefaultValue = flag;
    }

    public void setMarginTop(int pxTop) {
        this.marginTop = pxTop;
    }

    public void setShowLineAbove(boolean flag) {
        this.showLineAbove = flag;
    }
    //Every field can have their respective drawableLeft and drawableRight

    public void setDrawableLeft(Drawable makeDrawable) {
        this.drawableLeft = makeDrawable;

    }

    public void setDrawableRight(Drawable makeDrawable) {
        this.drawableRight = makeDrawable;

    }

    public void setHideWithFacebook(boolean mHide) {
        this.hideWithFacebook = mHide;
    }

    public void setEnabled(boolean value) {
        // Does nothing for fields whose getEditText returns null.
        EditText editText = getEditText();
        if (editText != null) {
            editText.setEnabled(value);
        }
    }

    public void setNeedValidation(boolean needValidation) {
        this.isNeedValidation = needValidation;
    }

}
