/*
 * Builds and runs a profile-editing screen in which each enabled profile field becomes a row
 * object that reads its value from a Profile, validates input and writes it back. configureUI
 * creates the rows in a fixed order taken from boolean resources, and that same order pairs rows
 * with the strings saved in onSaveInstanceState. onResume registers a bus subscriber and asks the
 * account manager to load the profile; handleProfileChange fills the rows from the first cached
 * profile, and after a save it either refreshes them or shows an error. Every text change clears
 * the messages and re-evaluates the save button, which copies row values into mProfile and pushes
 * it.
 */
package com.talvario.drivewell.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.talvario.drivewell.R;
import com.talvario.drivewell.types.LoginIdentifier;
import com.talvario.drivewell.types.PermissionGranted;
import com.talvario.drivewell.util.ErrorCodeToErrorMessage;
import com.talvario.drivewell.util.SMSUtils;
import com.talvario.drivewell.widgets.EmailScrubbingTextWatcher;
import com.talvario.drivewell.widgets.ProfileItem;
import com.talvario.drivewell.widgets.ProfilePhotoHandler;
import com.talvario.drivewell.widgets.RoundedImageView;
import com.talvario.drivewell.widgets.StandardButtonHelper;
import com.talvario.drivewell.widgets.input_phone_number.Country;
import com.talvario.drivewell.widgets.input_phone_number.CountryPickerActivity;
import com.talvario.drivewell.widgets.input_phone_number.InputPhoneNumberView;
import com.talvario.sdk.CLog;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.Profile;
import com.talvario.sdk.types.ProfilePhotoResponse;
import com.talvario.sdk.util.EmailUtils;

import app.helpers.Helpers;

import com.squareup.otto.Subscribe;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The fragment is passed to each row as its text-change listener, so its onTextChanged is what
 * re-checks validity and hides stale error and success messages after an edit.
 */
public class EditProfileFragment extends DwFragment implements TextWatcher {

    public static final String TAG = "EditProfileFragment";

    /**
     * Bundle key for the list of row values, stored and read back by position in
     * onSaveInstanceState and onViewStateRestored.
     */
    public static final String PROFILE_ITEMS_ARG_KEY = "PROFILE_ITEMS";
    /**
     * Bundle key for the photo handler's captured photo URI; it is saved and restored only when
     * the photo row is enabled.
     */
    public static final String PHOTO_HANDLER_IMAGE_URL = "PHOTO_HANDLER_IMAGE_URL";
    public static final String ARG_PROFILE = "profile";
    public static final String ARG_IS_UPDATE = "isUpdate";

    public LinearLayout mProfileRowsLayout;
    public RelativeLayout mErrorLayout;
    public TextView mErrorMessage;
    public StandardButtonHelper mButton;
    public TextView mErrorHeader;
    public RoundedImageView mProfilePic;
    public TextView mProfilePicHint;
    public boolean mIsPhotoEnabled = false;
    /**
     * Set when the save button pushes the profile and cleared when the next non-cached profile
     * response arrives; only while it is true does that response refresh the rows, show the
     * success text or show an error.
     */
    public boolean mIsEdited = false;
    public boolean mFormatSMS = false;  // do special formatting for SMS phone numbers
    public TextView mSuccessMessage;
    public boolean mMobileNumEditable;
    /**
     * When true, the save button is enabled only while every row is valid and a save writes every
     * row; when false, the button stays enabled and a save writes only the rows that pass
     * validation.
     */
    public boolean mValidateAllFields = true;
    public ScrollView mScrollView;

    public List<ProfileItem> mProfileItems;
    /**
     * Set to this in configureUI before any row is built; the inner row classes pass it as both
     * the owning fragment and the text watcher.
     */
    public EditProfileFragment mFragment;

    /**
     * Null until the first cached profile arrives through handleProfileChange, and set back to
     * null in onPause so the next cached profile repopulates the rows.
     */
    public Profile mProfile;

    public ProfilePhotoHandler mPhotoHandler;

    public static EditProfileFragment newInstance() {
        return new EditProfileFragment();
    }

    @Override
    public void onCreate(Bundle inState){
        super.onCreate(inState);

        // The layout and title ids are set here, before the view is created; configureUI and
        // addProfileItems later depend on the four flags read below.
        mLayoutResId = R.layout.fragment_edit_profile;
        mTitleResId = R.string.fragment_edit_profile_title;

        mIsPhotoEnabled = isProfileItemEnabled(R.bool.isProfilePictureEnabled);
        mFormatSMS = getResources().getBoolean(R.bool.use_US_SMS_formatting);
        mMobileNumEditable = getResources().getBoolean(R.bool.isProfileMobileEditable);
        mValidateAllFields = getResources().getBoolean(R.bool.all_profile_fields_must_be_valid);

    }

    @Override
    public void onActivityCreated(Bundle icicle){
        super.onActivityCreated(icicle);
        // Rows are built once the fragment view exists; this runs before onViewStateRestored, so
        // mProfileItems is already populated when saved values are put back.
        configureUI();
    }

    @Override
    public void onViewStateRestored(Bundle icicle){
        super.onViewStateRestored(icicle);
        if(icicle != null){
            List<ProfileItem> profileItems = mProfileItems;
            List<String> itemStrings = icicle.getStringArrayList(PROFILE_ITEMS_ARG_KEY);
            if(itemStrings != null) {
                // Saved strings are matched to rows by position, so this relies on addProfileItems
                // producing the same rows in the same order as when the state was saved. Extra
                // strings are dropped, and rows past the end of the saved list keep their current
                // values.
                Iterator<ProfileItem> iter = profileItems.iterator();

                for (String s : itemStrings) {
                    if (iter.hasNext()) {
                        iter.next().setDirectValueFromRestore(s);
                    }
                }
            }
            if(mIsPhotoEnabled){
                // mPhotoHandler exists only when the photo row is enabled, which is why both
                // restore and save are guarded by mIsPhotoEnabled.
                mPhotoHandler.mCapturedPhotoUri = icicle.getString(PHOTO_HANDLER_IMAGE_URL);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle icicle){
        super.onSaveInstanceState(icicle);

        // Each row's current value is collected in row order, so that onViewStateRestored can hand
        // the strings back to the same rows.
        List<String> stringItems = new ArrayList<>();
        for(ProfileItem item : mProfileItems){
            stringItems.add(item.getValue());
        }
        // The cast holds because stringItems was created as an ArrayList, which is the type
        // putStringArrayList takes.
        icicle.putStringArrayList(PROFILE_ITEMS_ARG_KEY, (ArrayList<String>) stringItems);
        if(mIsPhotoEnabled){
            icicle.putString(PHOTO_HANDLER_IMAGE_URL, mPhotoHandler.mCapturedPhotoUri);
        }
    }

    private boolean checkAllValid() {

        // Each row is refreshed through update() before isValid() is read. The loop returns at the
        // first invalid row, so rows after it are not updated in that pass; an empty row list
        // counts as valid.
        for(ProfileItem item : mProfileItems){
            item.update();
            if (!item.isValid()){
                return false;
            }
        }
        return true;
    }

    public void configureUI() {
        mProfileRowsLayout = (LinearLayout) mFragmentView.findViewById(R.id.profileContainerLayout);
        // Clearing the container first stops rows from being added twice if configureUI runs again
        // on the same view.
        mProfileRowsLayout.removeAllViews();
        mFragment = this;
        mProfileItems = new ArrayList<>();

        mButton = new StandardButtonHelper(mFragmentView, R.id.saveProfileLayout, R.id.saveProfileText, R.id.saveProfileProgress);

        // The photo area is inflated into the container before any field row, so it sits at the
        // top.
        if (mIsPhotoEnabled) {
            mPhotoHandler = new ProfilePhotoHandler(mFragment);
            mPhotoHandler.setDefaultPhoto(R.drawable.photo_default);
            profilePictureInit(mProfileRowsLayout);
        }

        // In per-field mode the button starts enabled; in all-fields mode it is left to
        // onTextChanged and handleProfileChange to switch it.
        if (!mValidateAllFields) {
            mButton.setEnabled(true);
        }

        // This divider separates the photo area, or the top of the container, from the first field
        // row.
        getLayoutInflater().inflate(R.layout.item_divider, mProfileRowsLayout, true);

        addProfileItems();

        // Each row adds its own trailing divider, so the last one is removed to avoid a divider
        // below the final row.
        removeItemDividerForLastProfileItem();

        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chosen update path decides which rows write into mProfile before the push:
                // all of them, or only those that validate.
                if(mValidateAllFields) {
                    updateAllFields();
                }
                else {
                    updateValidFields();
                }

                // The button shows progress until handleProfileChange receives the non-cached
                // response, and mIsEdited marks that response as the reply to this save.
                mButton.setLoading(true);
                mModel.getAccountManager().pushProfile(mProfile, null);
                mIsEdited = true;
                hideSoftKeyboard();
                CLog.d(TAG, "Pushed profile: " + mProfile);
            }
        });
        // The save button is shown only if at least one row reports isEditable(); a screen of
        // read-only rows has no button.
        mButton.setVisibility(View.GONE);
        for (ProfileItem item : mProfileItems) {
            if (item.isEditable()) {
                mButton.setVisibility(View.VISIBLE);
                break;
            }
        }

        // view to construct the error message inside
        mErrorLayout = (RelativeLayout) mFragmentView.findViewById(R.id.errorSummaryLayout);
        // The summary box is inflated without a parent and then attached to the error layout. A
        // tap anywhere on the layout hides it, and onTextChanged hides it again after an edit.
        @SuppressLint("InflateParams") View errorSummaryView = getActivity().getLayoutInflater().inflate(R.layout.error_summary_box, null);
        mErrorLayout .addView(errorSummaryView);
        mErrorLayout.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mErrorLayout.setVisibility(View.GONE);
            }
        });
        mErrorLayout.setVisibility(View.GONE);

        // text field for error and success messages
        mErrorMessage = (TextView) errorSummaryView.findViewById(R.id.errorSummaryTextView);
        // The success text lives in the fragment layout, while the error header and body come from
        // the inflated summary box.
        mSuccessMessage = (TextView) mFragmentView.findViewById(R.id.successMessage);
        mErrorHeader = (TextView) errorSummaryView.findViewById(R.id.summaryHeaderText);

        mScrollView = (ScrollView) mFragmentView.findViewById(R.id.profileEditScroll);

    }

    /**
     * Row for the first name; its minimum length comes from an integer resource, and its
     * constructor requests focus so this field is focused when the screen opens.
     */
    protected class FirstNameProfileItem extends NameProfileItem {

        public FirstNameProfileItem() {
            super(mFragment, R.string.profile_firstname, R.string.first_name_hint, mProfileRowsLayout, mFragment);
            minLength = getResources().getInteger(R.integer.profileFirstNameMinLength);

            editText.requestFocus();
        }

        @Override
        public void setToProfile(Profile profile) {
            profile.firstName = getValue();
        }

        @Override
        public String getFromProfile(Profile profile) {
            return profile.firstName;
        }
    }

    protected class LastNameProfileItem extends NameProfileItem {

        public LastNameProfileItem() {
            super(mFragment, R.string.profile_lastname, R.string.last_name_hint, mProfileRowsLayout, mFragment);
        }

        @Override
        public String getFromProfile(Profile profile) {
            return profile.lastName;
        }

        @Override
        public void setToProfile(Profile profile) {
            profile.lastName = getValue();
        }
    }

    /**
     * Row for the primary name with a minimum length of one. Values are trimmed when written back.
     * When read, an over-long stored name is cut in the Profile object itself: with a maxLength of
     * 30, a 40-character name becomes its first 30 characters and is pushed that way on the next
     * save.
     */
    protected class NamePrimaryProfileItem extends NameProfileItem {

        public NamePrimaryProfileItem() {
            super(mFragment, R.string.profile_name_primary, R.string.name_primary_hint, mProfileRowsLayout, mFragment);
            minLength = 1;
        }

        @Override
        public void setToProfile(Profile profile){
            profile.namePrimary = getValue().trim();
        }

        @Override
        public String getFromProfile(Profile profile){
            if(profile.namePrimary == null){
                return null;
            }
            int length = profile.namePrimary.length();
            if(length > maxLength){
                profile.namePrimary = profile.namePrimary.substring(0, maxLength);
            }
            return profile.namePrimary;
        }
    }



    /**
     * Same rules as the primary name row, applied to profile.nameSecondary.
     */
    protected class NameSecondaryProfileItem extends NameProfileItem {

        public NameSecondaryProfileItem() {
            super(mFragment, R.string.profile_name_secondary, R.string.name_secondary_hint, mProfileRowsLayout, mFragment);
            minLength = 1;
        }

        @Override
        public void setToProfile(Profile profile){
            profile.nameSecondary = getValue().trim();
        }

        @Override
        public String getFromProfile(Profile profile){
            if(profile.nameSecondary == null){
                return null;
            }
            int length = profile.nameSecondary.length();
            if(length > maxLength){
                profile.nameSecondary = profile.nameSecondary.substring(0, maxLength);
            }
            return profile.nameSecondary;
        }
    }

    /**
     * Read-only location row with no key listener and no focus. It inherits the no-op
     * setToProfile, so the city is never written back.
     */
    protected class LocationProfileItem extends NameProfileItem {

        public LocationProfileItem() {
            super(mFragment, R.string.profile_location, R.string.location_hint, mProfileRowsLayout, mFragment);
            // Disable editing on location field
            editText.setKeyListener(null);
            editText.setFocusable(false);
        }

        @Override
        public String getFromProfile(final Profile profile) {
            // The stored city is shown only when the shared preference USER_ENTERED_LOCATION is
            // true; otherwise the row returns the hint string in place of a city.
            if (profile.city != null) {
                if (mActivity.getSharedPreferences().getBoolean("USER_ENTERED_LOCATION", false)) {
                    return profile.city;
                }
            }

            // Location not entered by the user; show the hint instead
            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Bundle args = new Bundle();
                    args.putParcelable(ARG_PROFILE, profile);
                    args.putBoolean(ARG_IS_UPDATE, true);

                }
            });

            return getResources().getString(R.string.profile_set_location_hint);

        }
    }

    /**
     * Row for the ZIP code. It replaces the name length limit with zipCodeMaxLength and uses
     * numeric input.
     */
    protected class ZipCodeProfileItem extends NameProfileItem {

        public ZipCodeProfileItem() {
            super(mFragment, R.string.profile_zip_code, R.string.zip_field_hint, mProfileRowsLayout, mFragment);
            maxLength = getResources().getInteger(R.integer.zipCodeMaxLength);
            setMaxLength(maxLength);
            setInputType(InputType.TYPE_CLASS_NUMBER);
        }


        @Override
        public void logChange() {
            //No op.
        }

        @Override
        public void setToProfile(Profile profile) {
            // An empty field clears the stored ZIP to null instead of saving an empty string.
            if (getValue().isEmpty()) {
                profile.zip = null;
            } else {
                profile.zip = getValue();
            }
        }

        @Override
        public String getFromProfile(Profile profile) {
            return profile.zip;
        }

        @Override
        public boolean validate(String value) {

            // The pattern accepts five digits, optionally followed by a dash and four digits:
            // "12345" and "12345-6789" match, while "1234", "123456" and an empty value are
            // rejected.
            if (TextUtils.isEmpty(value)) {
                return false;
            }

            // Create a Pattern object
            Pattern zipcode = Pattern.compile("^\\d{5}(-\\d{4})?$");

            //Create matcher object
            Matcher zipcodeMatcher = zipcode.matcher(value);
            return zipcodeMatcher.matches();
        }
    }

    /**
     * Row for the policy number, whose editability comes from the same resource flag that,
     * together with the uneditable flag, decides in addProfileItems whether the row exists.
     */
    protected class PolicyNumberProfileItem extends NameProfileItem {

        public boolean isEditable = false;

        public PolicyNumberProfileItem() {
            super(mFragment, R.string.profile_policy_number, R.string.policy_number_hint, mProfileRowsLayout, mFragment);
            isEditable = getResources().getBoolean(R.bool.isProfilePolicyNumberEditableEnabled);
            editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(getResources().getInteger(R.integer.policyNumberMaxLength))});

            // An editable policy number may be empty (minLength 0) and takes digits; a read-only
            // one cannot be typed into and shows a cannot-edit toast when tapped.
            if (isEditable) {
                minLength = 0;
                setInputType(InputType.TYPE_CLASS_NUMBER);
            } else {
                editText.setKeyListener(null);
                editText.setFocusable(false);
                editText.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        mActivity.toast(TAG, getResources().getString(R.string.profile_cannot_edit), Toast.LENGTH_SHORT);
                    }
                });
            }

        }

        @Override
        public void setToProfile(Profile profile) {
            if (isEditable) {
                // A read-only policy number is never written back, so only the editable
                // configuration can change profile.policyNumber.
                profile.policyNumber = getValue().trim();
            }
        }

        @Override
        public String getFromProfile(Profile profile) {
            if (profile.policyNumber == null) {
                return null;
            }

            // if the policy number in the profile is longer than the max length in the app,
            // then truncate it to match.
            int length = profile.policyNumber.length();
            // The input filter uses policyNumberMaxLength, but this truncation uses maxLength,
            // which still holds the nameMaxLength value set by NameProfileItem.
            if (length > maxLength) {
                profile.policyNumber = profile.policyNumber.substring(0, maxLength);
            }

            return profile.policyNumber;
        }
    }

    /**
     * Row for the group ID, configured in the same way as the policy number: editable rows take
     * digits and may be empty, and read-only rows show a toast on tap and are never written back.
     */
    protected class GroupIdProfileItem extends NameProfileItem {

        public boolean isEditable = false;

        public GroupIdProfileItem() {
            super(mFragment, R.string.profile_group_id, R.string.group_id_hint, mProfileRowsLayout, mFragment);
            isEditable = getResources().getBoolean(R.bool.isProfileGroupIdEditableEnabled);

            // configure it for input if it's editable
            if (isEditable) {
                minLength = 0;
                setInputType(InputType.TYPE_CLASS_NUMBER);
            }
            // if not editable, lock it down
            else {
                editText.setKeyListener(null);    // This prevents user from changing this field
                editText.setFocusable(false);
                editText.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        mActivity.toast(TAG, getResources().getString(R.string.profile_cannot_edit), Toast.LENGTH_SHORT);
                    }
                });
            }

        }

        @Override
        public void setToProfile(Profile profile) {
            if (isEditable) {
                profile.groupId = getValue().trim();
            }
        }

        @Override
        public String getFromProfile(Profile profile) {
            if (profile.groupId == null) {
                return null;
            }

            // if the group ID in the profile is longer than the max length in the app,
            // then truncate it to match.
            int length = profile.groupId.length();
            // The truncation changes the Profile object that was passed in, not only the displayed
            // text.
            if (length > maxLength) {
                profile.groupId = profile.groupId.substring(0, maxLength);
            }

            return profile.groupId;
        }
    }

    /**
     * Row for profile.opaqueUserId. The value is trimmed on save, and a null stored value is
     * passed through as null.
     */
    protected class IDProfileItem extends NameProfileItem {

        public IDProfileItem() {
            super(mFragment, R.string.profile_id, R.string.id_hint, mProfileRowsLayout, mFragment);
        }

        @Override
        public void setToProfile(Profile profile) {
            profile.opaqueUserId = getValue().trim();
        }

        @Override
        public String getFromProfile(Profile profile) {
            if (profile.opaqueUserId == null) {
                return null;
            }
            return profile.opaqueUserId;
        }
    }

    /**
     * Row for the registration code. It extends ProfileItem directly, so it gets none of the name
     * length limits, and it is neither focusable nor clickable.
     */
    protected class RegTokenProfileItem extends ProfileItem {
        public RegTokenProfileItem() {
            super(mFragment, R.string.profile_reg_code, R.string.empty, mProfileRowsLayout, mFragment);
            editText.setFocusable(false);
            editText.setClickable(false);
        }

        @Override
        public void setToProfile(Profile profile) {
            // intentionally left empty; the reg token is never changed
        }

        @Override
        public String getFromProfile(Profile profile) {
            return profile.regToken;
        }

        @Override
        public void logChange() {

        }
    }

    /**
     * Display-only row for the customer key. It is created non-editable and inherits the no-op
     * setToProfile, so the key is never written back.
     */
    protected class CustomerKeyProfileItem extends NameProfileItem {
        public CustomerKeyProfileItem() {
            super(mFragment, R.string.profile_customer_key, R.string.empty, false, mProfileRowsLayout, mFragment);
        }

        @Override
        public String getFromProfile(Profile profile) {
            return profile.customerKey;
        }


    }

    /**
     * Read-only row that displays profile.groupId. It inherits the no-op setToProfile, so nothing
     * is written back.
     */
    protected class LocalChapterProfileItem extends NameProfileItem {
        public LocalChapterProfileItem() {
            super(mFragment, R.string.profile_local_chapter, R.string.local_chapter_hint, mProfileRowsLayout, mFragment);

            // do not allow our assigned local chapter to be selected and copied
            editText.setKeyListener(null);
            editText.setFocusable(false);
            editText.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    mActivity.toast(TAG, getResources().getString(R.string.profile_cannot_edit), Toast.LENGTH_SHORT);
                }
            });
        }

        @Override
        public String getFromProfile(Profile profile) {
            if (profile.groupId == null) {
                return null;
            }
            return profile.groupId;
        }
    }

    /**
     * Row for the username. The no-argument constructor takes editability from a resource, and
     * both length bounds come from integer resources.
     */
    public class UsernameProfileItem extends NameProfileItem {

        public UsernameProfileItem() {
            this(mFragment.getResources().getBoolean(R.bool.isUserNameEditable));
        }

        public UsernameProfileItem(boolean editable) {
            super(mFragment, R.string.profile_username, R.string.username_hint, editable, mProfileRowsLayout, mFragment);
            minLength = getResources().getInteger(R.integer.usernameMinLength);
            maxLength = getResources().getInteger(R.integer.usernameMaxLength);
            setMaxLength(maxLength);
        }

        @Override
        public void setToProfile(Profile profile){
            profile.username = getValue().trim();
        }

        @Override
        public String getFromProfile(Profile profile){
            if(profile.username == null){
                return null;
            }
          // An over-long stored username is cut to maxLength in the profile itself, so the next
          // save pushes the shortened value.
          if(profile.username.length() > maxLength){
            profile.username = profile.username.substring(0, maxLength);
          }
          return profile.username;
        }
    }

    /**
     * Plain mobile row used when neither international nor US formatting is enabled. Its
     * editability comes from mMobileNumEditable.
     */
    public class MobileProfileItem extends NameProfileItem {

        public MobileProfileItem() {
            super(mFragment, R.string.profile_mobile, R.string.mobile_hint, mMobileNumEditable, mProfileRowsLayout, mFragment);
            // A read-only mobile row returns early, so it keeps the name row's input type and
            // limits and gets no mobile minimum length or length filter.
            if(!mMobileNumEditable){
                return;
            }
            minLength = getResources().getInteger(R.integer.mobileMinLength);
            setInputType(InputType.TYPE_CLASS_PHONE);

            editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(getResources().getInteger(R.integer.mobileMaxLength))});
        }

        @Override
        public void setToProfile(Profile profile) {
            profile.mobile = getValue().trim();
        }

        public String getFromProfile(Profile profile) {
            if(profile.mobile == null) {
                return null;
            }

            int length = profile.mobile.length();
            // The typed length is limited by mobileMaxLength, but stored values are truncated to
            // maxLength, which is the nameMaxLength value from NameProfileItem.
            if(length > maxLength){
                profile.mobile = profile.mobile.substring(0, maxLength);
            }

            return profile.mobile;
        }

    }

    /**
     * Mobile row that formats input as a US or Canadian number while typing, and only considers
     * values valid when SMSUtils accepts them as such.
     */
    protected class USFormattedMobileProfileItem extends NameProfileItem {

        public PhoneNumberFormattingTextWatcher watcher;

        public USFormattedMobileProfileItem() {
            super(mFragment, R.string.profile_mobile, R.string.mobile_hint, mProfileRowsLayout, mFragment);
            setInputType(InputType.TYPE_CLASS_PHONE);
            watcher = new PhoneNumberFormattingTextWatcher();
            editText.addTextChangedListener(watcher);
        }

        private void showWithoutCountryCode(Profile profile) {
            // special handling for when not displaying the 1 country code (i.e. not E.164 format)
            if (profile.mobile.length() > 10 && profile.mobile.startsWith("1")) {
                String formattedMobileNoCountry = SMSUtils.prettifyUSCanadianNumber(profile.mobile.substring(1));
                editText.setText(formattedMobileNoCountry);
            } else {
                editText.setText(profile.mobile);
            }
        }

        @Override
        public boolean validate(String value) {
            return validatePhoneNumber(value);
        }

        @Override
        public void set(Profile profile) {
            // The original value is recorded and the changed flag reset before the text is
            // replaced, so loading a profile does not count as a user edit.
            setChanged(false);

            setOriginalValue(profile.mobile);

            if(profile.mobile != null) {
                // The formatting watcher is detached while the stored number is written and
                // reattached afterwards, so the programmatic text does not pass through it.
                editText.removeTextChangedListener(watcher);
                if(mActivity.getResources().getBoolean(R.bool.editMobileWithCountryCode)){
                    editText.setText(profile.mobile);
                } else {
                    showWithoutCountryCode(profile);
                }
                editText.addTextChangedListener(watcher);
            }
        }

        @Override
        public boolean isValid() {
            // Validity is recomputed from the current text on every call rather than read from a
            // stored flag.
            return validatePhoneNumber(getValue());
        }

        @Override
        public String getValue() {
            // A number that SMSUtils accepts is normalised with formatInputToUSCanadianNumber;
            // anything else only has separators stripped, so "(555) 12-34" becomes "5551234".
            String userInput = editText.getText().toString();
            if (SMSUtils.isValidUSCanadianNumber(userInput)) {
                return SMSUtils.formatInputToUSCanadianNumber(userInput);
            }
            return PhoneNumberUtils.stripSeparators(userInput);
        }

        @Override
        public String getFromProfile(Profile profile) {
            return profile.mobile;
        }

        @Override
        public void setToProfile(Profile profile) {
            String testMobile = profile.mobile;
            String value = getValue();

            // Case: user input is valid US or Canadian number
            if(SMSUtils.isValidUSCanadianNumber(value)) {
                CLog.v(TAG, "Updating user mobile number with valid US/Canadian number from input");
                profile.mobile =  value;

                // Case: non-US/Canadian number in profile, user input non-US/Canadian number
            } else if(!SMSUtils.isValidUSCanadianNumber(testMobile)) {
                CLog.v(TAG, "Updating non-US/Canadian mobile number with non-US/Canadian mobile number from input");
                profile.mobile = value;

                // Case: US/Canadian number in profile, user input non-US/Canadian number
            } else {
                CLog.v(TAG, "Ignoring invalid user input for mobile number to avoid overwriting existing valid number");
            }
        }
    }

    /**
     * Mobile row built around InputPhoneNumberView with a country picker. It replaces the standard
     * row layout through its own setup and listens to its own text changes so it can toggle the
     * hint.
     */
    protected class InternationalPhoneNumberProfileItem extends ProfileItem implements InputPhoneNumberView.InputPhoneNumberListener,
            TextWatcher {
        public InputPhoneNumberView inputPhoneNumberView;

        public InternationalPhoneNumberProfileItem() {
            super(mFragment, R.string.profile_mobile, R.string.mobile_hint, mMobileNumEditable, null, mProfileRowsLayout, mFragment);
        }

        @Override
        public boolean validate(String value) {
            // Validity is delegated entirely to the phone view's simpleValidate check.
            if (inputPhoneNumberView.simpleValidate()) {
                return true;
            }
            return false;
        }

        @Override
        public void selectCountryClicked() {
            // The flag makes the next set(profile) return early. While the picker is open, onPause
            // clears mProfile and onResume reloads the profile, so the cached profile that follows
            // would otherwise overwrite the number and country being edited.
            isEditCountryMode = true;
            // Request code 100 is the value that onActivityResult checks to recognise the picker's
            // result.
            startActivityForResult(CountryPickerActivity.getIntent(requireContext(), inputPhoneNumberView.getCountry()), 100);
            // NOTE: can get the top level country by calling inputPhoneNumberView.getCountry();

        }

        @Override
        public void setup(Fragment frag, int labelResId, int hintResId, boolean editable, String additionalInfoString, ViewGroup parent, TextWatcher textChangedListener) {

            Activity activity = frag.getActivity();
            LayoutInflater inflater = activity.getLayoutInflater();
            // The row is inflated without attaching, then added to the parent, followed by a
            // divider stored in itemDivider so that removeItemDivider can drop it if this is the
            // last row.
            @SuppressLint("InflateParams") final View view = inflater.inflate(R.layout.fragment_profile_international_phone_number, parent, false);
            parent.addView(view);
            parent.addView(this.itemDivider = inflater.inflate(R.layout.item_divider, parent, false));

            inputPhoneNumberView = view.findViewById(R.id.view_input_phone);
            // The phone view starts on the country ISO code from resources, with the ISO text
            // hidden and the country drop-down shown.
            String countryIso = getResources().getString(R.string.default_country_iso);
            inputPhoneNumberView.setCountry(countryIso);
            inputPhoneNumberView.showCountryIso(false);
            inputPhoneNumberView.showCountryCodeDropDown(true);
            inputPhoneNumberView.setListener(this);
            editText = inputPhoneNumberView.getPhoneNumberEditText();
            // Both the fragment and this row watch the number field: the fragment re-validates and
            // clears messages, while this row switches the hint.
            editText.addTextChangedListener(EditProfileFragment.this);
            editText.addTextChangedListener(this);

            ViewGroup row = (ViewGroup) view.findViewById(R.id.profile_row);

            // configure the header text
            TextView header = (TextView) view.findViewById(R.id.profileRowHeader);
            header.setText(labelResId);
            header.setTypeface(header.getTypeface(), Typeface.BOLD);

            // configure the additional info
            this.additionalInfoText = (TextView) view.findViewById(R.id.profileAddInfo);
            if (additionalInfoString != null) {
                this.additionalInfoText.setText(additionalInfoString);
            } else {
                this.additionalInfoText.setVisibility(View.GONE);
            }
        }

        @Override
        public void logChange() {
        }

        @Override
        public void setToProfile(Profile profile) {
            // The number is stored as the phone view returns it without the plus sign, replacing
            // profile.mobile even when it is empty.
            String enteredPhoneNumber = inputPhoneNumberView.getPhoneNumberWithoutPlus();
            profile.mobile = enteredPhoneNumber;
        }

        @Override
        public String getFromProfile(Profile profile) {
            if(profile.mobile == null) {
                return null;
            }

            int length = profile.mobile.length();
            if(length > maxLength){
                profile.mobile = profile.mobile.substring(0, maxLength);
            }

            return profile.mobile;
        }

        @Override
        public void set(Profile profile) {
            if (isEditCountryMode) {
                isEditCountryMode = false;
                return;
            }
            String mobilePhoneNumber = profile.mobile;
            if (mobilePhoneNumber == null) {
                return;
            }
            // A stored number that the phone view cannot parse is logged and dropped, so loading
            // the profile does not fail.
            try {
                inputPhoneNumberView.setPhoneNumber(mobilePhoneNumber);
            } catch (Exception e) {
                CLog.e(TAG, e.getMessage(), null);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The hint is cleared while the field has text and restored from resources when it
            // becomes empty.
            if (!TextUtils.isEmpty(s)) {
                editText.setHint("");
            }
            else {
                editText.setHint(getResources().getString(R.string.mobile_hint));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Email row whose required state depends on the registration and login configuration. It
     * applies EmailScrubbingTextWatcher and the emailMaxLength limit.
     */
    public class EmailProfileItem extends NameProfileItem {
        public boolean isEmailRequired = true;

        public EmailProfileItem() {
            super(mFragment, R.string.profile_email, R.string.email_hint, mProfileRowsLayout, mFragment);
            maxLength = getResources().getInteger(R.integer.emailMaxLength);
            isEmailRequired = requireEmail();
            editText.addTextChangedListener(new EmailScrubbingTextWatcher(editText));
            setMaxLength(maxLength);
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

            setAdditionalMessage(getResources().getString(R.string.profile_edit_email_additional_info));
        }

        /**
         * The checks run in order and the first match decides. Anonymous registration makes email
         * optional; the emailIsRequiredWithSMSlogin flag makes it required; a login identifier
         * type of -1 makes it required; an SMS login identifier makes it optional; everything else
         * requires it.
         */
        private boolean requireEmail() {
            // if anonymous registration is enabled, don't require email
            if(getResources().getBoolean(R.bool.isAnonymousRegistrationEnabled)) {
                CLog.d(TAG, "Email not required because anonymous registration is enabled");
                return false;
            }

            // if this option is set, the email is always required
            if (getResources().getBoolean(R.bool.emailIsRequiredWithSMSlogin)) {
                return true;
            }

            // if the user can log in with only a mobile number then disable the required property
            int loginIdentifierValue = getResources().getInteger(R.integer.loginIdentifierType);
            if (loginIdentifierValue == -1) {
                return true;
            }
            // The integer resource is converted to a LoginIdentifier, and only the SMS value makes
            // email optional at this step.
            LoginIdentifier loginIdentifier = LoginIdentifier.identifierFrom(loginIdentifierValue);
            if (loginIdentifier == LoginIdentifier.SMS) {
                CLog.d(TAG, "Email not required because the login identifier type is SMS");
                return false;
            }

            // otherwise the email is required
            CLog.d(TAG, "Email field required");
            return true;
        }

        @Override
        public void setToProfile(Profile profile) {
            String value = getValue();
            // An empty optional email clears the stored address to null. A valid address replaces
            // it. An invalid entry, or an empty required one, leaves profile.email unchanged.
            if(value.isEmpty() && !isEmailRequired) {
                if (profile.email != null) {
                    CLog.i(TAG, "User has disassociated e-mail from their account");
                }
                profile.email = null;
            } else if (EmailUtils.isValidEmail(value)) {
                profile.email = value;
                CLog.d(TAG, "User has updated their e-mail address");
            }
        }

        @Override
        public String getFromProfile(Profile profile) {
            return profile.email;
        }

        @Override
        public boolean validate(String emailValue) {
            boolean valid;
            // An empty value is valid only when email is optional; the result is also recorded on
            // the row through setValid.
            if (!isEmailRequired && emailValue.isEmpty()) {
                valid = true;
            } else {
                valid = EmailUtils.isValidEmail(emailValue);
            }
            setValid(valid);
            return valid;
        }

        @Override
        public void logChange() {
            //No op.

        }
    }

    /**
     * Birthday row edited only through a date picker. mBirthday holds the date shown, and
     * mBirthdayPicked records whether the user picked one since the last load.
     */
    protected class BirthdayProfileItem extends NameProfileItem {
        public Date mBirthday;
        private boolean mBirthdayPicked = false;

        private void showDatePicker() {
            // load the current birthday if it's present
            final Calendar calendar = Calendar.getInstance();
            // The picker opens on the current birthday when one is loaded, otherwise on today's
            // date.
            if (mBirthday != null)
                calendar.setTime(mBirthday);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    // calendar.set changes only the year, month and day, so the picked Date keeps
                    // the current time of day; the field shows it as, for example, 1990-04-07.
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(year, month, dayOfMonth);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    mBirthday = calendar.getTime();
                    mBirthdayPicked = true;
                    editText.setText(sdf.format(mBirthday));
                }
            };

            DatePickerDialog dialog = new DatePickerDialog(getActivity(), dateSetListener, year, month, day);
            DatePicker datePicker = dialog.getDatePicker();
            // The maximum date is the current moment, so the picker cannot select a future date.
            datePicker.setMaxDate(System.currentTimeMillis());
            dialog.show();
        }

        public BirthdayProfileItem() {
            super(mFragment, R.string.profile_birthday, R.string.birthday_hint, mProfileRowsLayout, mFragment);

            // Without focus the field never opens a keyboard, and a tap goes to the click listener
            // that opens the picker.
            editText.setFocusable(false);

            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDatePicker();
                }
            });
        }

        @Override
        public void setToProfile(Profile profile) {
            // The stored birth date is replaced only after a date has been picked in the dialog,
            // so loading and saving without picking leaves it untouched.
            if (mBirthdayPicked) {
                profile.birthDate = mBirthday;
            }
        }

        @Override
        public String getFromProfile(Profile profile) {
            if (profile.birthDate != null) {

                // to get the date from the date object without considering it's time
                // we need to correct for whatever time zone we are in.
                // these adjustments are done in the following lines of code
                Calendar cal = Calendar.getInstance();
                cal.setTime(profile.birthDate);
                int zoneOff = cal.get(Calendar.ZONE_OFFSET);
                int dstOff = cal.get(Calendar.DST_OFFSET);
                // With a zone offset of -18,000,000 ms (minus five hours) and no daylight saving
                // offset, offsetMillis is 18,000,000 and offsetMins is 300, so the next line adds
                // five hours to the instant.
                int offsetMillis = -(zoneOff + dstOff);
                long offsetMins = offsetMillis/60/1000;
                // Subtracting offsetMins times -60000 adds offsetMins minutes. The offsets are
                // those in force at the birthDate instant, not at the current time. mBirthday
                // keeps this shifted instant, and setToProfile writes it back only if a new date
                // is picked.
                mBirthday = new Date(cal.getTime().getTime()-offsetMins*-60*1000);   // adjust so its the midnight of the date that we want to display
                // Reading a profile resets the picked flag, so a date chosen before a reload is
                // not written by a later save.
                mBirthdayPicked = false;

                // now format it as a string to be displayed
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                return sdf.format(mBirthday);

            } else {
                return null;
            }
        }
    }

    /**
     * Base class for the text rows. The short constructor takes editability from the
     * areProfileItemsEditableByDefault resource. Every subclass gets nameMaxLength as its length
     * limit unless it changes maxLength afterwards.
     */
    protected abstract class NameProfileItem extends ProfileItem {

        public NameProfileItem(Fragment frag, int labelResId, int hintResId, ViewGroup parent, TextWatcher textChangedListener) {
            this(frag, labelResId, hintResId, frag.getResources().getBoolean(R.bool.areProfileItemsEditableByDefault), parent, textChangedListener);
        }

        public NameProfileItem(Fragment frag, int labelResId, int hintResId, boolean editable, ViewGroup parent, TextWatcher textChangedListener) {
            super(frag, labelResId, hintResId, editable, null, parent, textChangedListener);

            maxLength = getResources().getInteger(R.integer.nameMaxLength);
            setMaxLength(maxLength);

            // Non-editable rows are made neither focusable nor clickable, so they cannot be typed
            // into.
            if(!editable){
                editText.setFocusable(false);
                editText.setClickable(false);
            }
        }

        /**
         * Rows that do not override this are display-only: nothing they show is written back to
         * the profile.
         */
        @Override
        public void setToProfile(Profile profile) {
            //No op
        }

        @Override
        public void logChange() {
            //No op.
        }
    }

    /**
     * Rows are created in this fixed order, and it sets both their order on screen and the
     * positions used when saving and restoring their values. Each row adds itself to
     * mProfileRowsLayout, so it must run after that field is set.
     */
    public void addProfileItems() {

        if(isProfileItemEnabled(R.bool.isProfileFirstNameEnabled)) {
            mProfileItems.add(new FirstNameProfileItem());
        }

        if(isProfileItemEnabled(R.bool.isProfileLastNameEnabled)) {
            mProfileItems.add(new LastNameProfileItem());
        }

        if(isProfileItemEnabled(R.bool.isProfileNamePrimaryEnabled)) {
            mProfileItems.add(new NamePrimaryProfileItem());
        }

        if(isProfileItemEnabled(R.bool.isProfileNameSecondaryEnabled)) {
            mProfileItems.add(new NameSecondaryProfileItem());
        }

        if(isProfileItemEnabled(R.bool.isProfileUsernameEnabled)) {
            mProfileItems.add(new UsernameProfileItem());
        }

        if(isProfileItemEnabled(R.bool.isProfileMobileEnabled)) {
            // Only one mobile row is created: the international row takes precedence over US
            // formatting, which takes precedence over the plain mobile row.
            if (isProfileItemEnabled(R.bool.isInternationalMobileEnabled)) {
                mProfileItems.add(new InternationalPhoneNumberProfileItem());
            } else if( mFormatSMS ) {
                mProfileItems.add(new USFormattedMobileProfileItem());
            } else {
                mProfileItems.add(new MobileProfileItem());
            }
        }

        if (isProfileItemEnabled(R.bool.isProfileEmailEnabled)) {
            mProfileItems.add(new EmailProfileItem());
        }

        if(isProfileItemEnabled(R.bool.isProfileBirthdayEnabled)) {
            mProfileItems.add(new BirthdayProfileItem());
        }

        if(isProfileItemEnabled(R.bool.isProfileIDEnabled)) {
            mProfileItems.add(new IDProfileItem());
        }

        if(isProfileItemEnabled(R.bool.enableRegToken)) {
            mProfileItems.add(new RegTokenProfileItem());
        }

        if(isProfileItemEnabled(R.bool.enableZip)) {
            mProfileItems.add(getZipCodeProfileItem());
        }

        // Either group ID flag adds the same row; whether it is editable is decided inside
        // GroupIdProfileItem from the editable flag alone.
        if (isProfileItemEnabled(R.bool.isProfileGroupIdUneditableEnabled) || isProfileItemEnabled(R.bool.isProfileGroupIdEditableEnabled)) {
            mProfileItems.add(new GroupIdProfileItem());
        }

        if (isProfileItemEnabled(R.bool.isProfilePolicyNumberEditableEnabled) || isProfileItemEnabled(R.bool.isProfilePolicyNumberUneditableEnabled)) {
            mProfileItems.add(new PolicyNumberProfileItem());
        }

        if(isProfileItemEnabled(R.bool.isProfileLocalChapterEnabled)) {
            mProfileItems.add(new LocalChapterProfileItem());
        }

        if(isProfileItemEnabled(R.bool.isProfileCustomerKeyEnabled)) {
            mProfileItems.add(new CustomerKeyProfileItem());
        }
    }

    // return the appropriate implementation of the ZipCode ProfileItem class
    // override this method to use a subclass of ZipCodeProfileItem
    public ZipCodeProfileItem getZipCodeProfileItem() {
        return new ZipCodeProfileItem();
    }

    /**
     * The phone view is found by the tag string from resources. Nothing happens when the fragment
     * has no context or no view carries the tag.
     */
    public void setSelectedCountry(Country country) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        View inputPhoneNumberViewContainer = mFragmentView.findViewWithTag(context.getResources().getString(R.string.international_phone_number_view_tag));
        if (inputPhoneNumberViewContainer != null) {
            InputPhoneNumberView inputPhoneNumberView = (InputPhoneNumberView)inputPhoneNumberViewContainer;
            inputPhoneNumberView.setCountry(country);
        }
    }

    /**
     * Called from the bus subscriber once a permission is granted, and opens the photo handler's
     * image source dialog.
     */
    public void handlePermissionGranted(PermissionGranted granted) {
        Helpers.logVerbose("onPermissionGranted ", granted, TAG);
        mPhotoHandler.showImageIntentDialog();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        // Permission results are forwarded only when the photo row exists, because mPhotoHandler
        // is created only then.
        if(mIsPhotoEnabled){
            mPhotoHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // An OK result for request code 100 with data is treated as the country picker's answer
        // and always returns here, even when no country extra is present. Any other result goes to
        // the photo handler when photos are enabled.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK && data != null) {
            Country countryObject = data.getParcelableExtra("EXTRAS_COUNTRY");
            boolean isCountryNull = countryObject == null;
            if (!isCountryNull) {
                setSelectedCountry(countryObject);
            }
            return;
        }
        if(mIsPhotoEnabled){
            mPhotoHandler.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void profilePictureInit(ViewGroup viewParent){
        // Because the inflate call attaches to viewParent, the view it returns is viewParent
        // itself, so the lookups below search the whole container.
        @SuppressLint("InflateParams") View view = mActivity.getLayoutInflater().inflate(R.layout.fragment_profile_image, viewParent, true);

        RoundedImageView profilePictureImageView = (RoundedImageView)view.findViewById(R.id.registerProfilePhotoImageView);
        TextView photoHint = (TextView) view.findViewById(R.id.registerOptionalProfilePhotoTextView);
        mPhotoHandler.photoInit(profilePictureImageView, photoHint);

    }

    /**
     * Each row is validated against its current value, and only rows that pass log their change
     * and write into mProfile; invalid rows leave the stored values as they were.
     */
    private void updateValidFields() {
        CLog.v(TAG, "Updating profile with only valid fields");
        for (ProfileItem item : mProfileItems) {
            item.validate(item.getValue());
            if (item.isValid()) {
                item.logChangeIfNecessary();
                item.setToProfile(mProfile);
            }
        }
    }

    /**
     * Used when the button can only be pressed with all rows valid, so every row writes into
     * mProfile without being validated again here.
     */
    private void updateAllFields() {
        CLog.v(TAG, "All fields are valid; updating profile");
        for (ProfileItem item : mProfileItems) {
            item.logChangeIfNecessary();
            item.setToProfile(mProfile);
        }
    }

    public void handleProfileChange(Profile profile) {
        CLog.v(TAG, "onProfileChanged " + profile);
        // Cached profiles fill the rows only while mProfile is null, which is at first load and
        // after onPause. Later cached profiles are ignored, so they cannot overwrite edits in
        // progress.
        if(profile.isCached()){
            // First time in with a profile
            if (mProfile == null) {
                mProfile = profile;
                for(ProfileItem item : mProfileItems){
                    item.set(profile);
                }
                if(mPhotoHandler != null) {
                    mPhotoHandler.setProfilePhotoImage(mProfile.photoUrl);
                }
                // The button stays disabled until an edit passes validation in onTextChanged.
                mButton.setEnabled(false);
            }
            return;
        } else{
            //Enable the button
            mButton.setLoading(false);
            CLog.v(TAG, "onProfileChanged success=" + profile.isSuccess + " isEdited=" + mIsEdited);
            if(profile.isSuccess) {
                // A successful response replaces mProfile and refreshes the rows only when it
                // follows a save from this screen; otherwise the rows keep their contents.
                if(mIsEdited) {
                    mIsEdited = false;
                    mProfile = profile;
                    for (ProfileItem item : mProfileItems) {
                        item.set(profile);
                    }
                    mSuccessMessage.setVisibility(View.VISIBLE);
                }

                mButton.setEnabled(false);
            } else {
                // Failures are reported only for a save started here; the error text is chosen by
                // ErrorCodeToErrorMessage from the response and the error string arrays.
                if (mIsEdited) {
                    new ErrorCodeToErrorMessage<Profile>(TAG).showError(mActivity, profile, mErrorLayout,
                            mErrorHeader, mErrorMessage,
                            R.array.appserver_error_code_strings, R.string.network_error_body,
                            R.array.appserver_error_title_strings);
                    mIsEdited = false;
                }
            }
            // Scrolling to the top brings the success text or the error box into view.
            mScrollView.smoothScrollTo(0,0);
        }
    }

    /**
     * Cached photo responses are logged and ignored. A successful response with a null URL means
     * the photo was deleted, so a toast is shown before the image is reset. A failure only shows a
     * toast.
     */
    public void handleProfilePhotoChanged(ProfilePhotoResponse response) {
        CLog.v(TAG, "onProfilePhotoChanged "+response);
        if(response.isCached()) {
            CLog.e(TAG, "onProfilePhotoChanged: not loading cached", null);
        } else if(response.isSuccess) {
            if(response.photoUrl == null) {
                mActivity.toast(TAG, getString(R.string.picture_deleted), Toast.LENGTH_LONG);
            }
            mPhotoHandler.setProfilePhotoImage(response.photoUrl);
        } else {
            toast(TAG, getString(R.string.profilePhotoUploadFailureBody), Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Registering before loadProfile lets the subscriber receive the profile events that the
        // load produces.
        BusProvider.bus.register(mBaseSubscriber);
        mModel.getAccountManager().loadProfile();
    }

    @Override
    public void onPause(){

        BusProvider.bus.unregister(mBaseSubscriber);
        // Clearing mProfile here means the cached profile that arrives after the next onResume
        // refills every row.
        mProfile = null;
        super.onPause();
    }


    @Override
    public void onStop() {
        super.onStop();
        // The keyboard is hidden when the fragment stops, so it does not stay open over the next
        // screen.
        hideSoftKeyboard();
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Not needed
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        // Not needed
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Any edit hides the previous error and success messages. The button then follows the
        // validation mode: enabled only when every row is valid, or always enabled in per-field
        // mode.
        mErrorLayout.setVisibility(View.GONE);
        mErrorMessage.setText("");
        mSuccessMessage.setVisibility(View.GONE);
        if(mValidateAllFields) {
            mButton.setEnabled(checkAllValid());
        } else {
            mButton.setEnabled(true);
        }
    }

    /**
     * Reads the given boolean resource; every row and the photo area are switched on or off
     * through this.
     */
    public boolean isProfileItemEnabled(int enabledBoolResourceId) {
        return getResources().getBoolean(enabledBoolResourceId);
    }

    public class BaseSubscriber {
        @Subscribe
        public void onPermissionGranted(final PermissionGranted granted) {
            handlePermissionGranted(granted);
        }
        @Subscribe
        public void onProfileChanged(Profile profile) {
            handleProfileChange(profile);
        }
        @Subscribe
        public void onProfilePhotoChanged(ProfilePhotoResponse response) {
            handleProfilePhotoChanged(response);
        }
    }

    /**
     * Created with the fragment, so the same instance is registered in onResume and unregistered
     * in onPause.
     */
    public BaseSubscriber mBaseSubscriber = new BaseSubscriber();

    /**
     * Accepts only numbers that SMSUtils treats as US or Canadian; the US-formatted mobile row
     * uses it for both validate and isValid.
     */
    public boolean validatePhoneNumber(String quickParsedNumber) {
        return SMSUtils.isValidUSCanadianNumber(quickParsedNumber);
    }
    /**
     * Shared with InternationalPhoneNumberProfileItem: set by selectCountryClicked and cleared by
     * the first set call that it skips.
     */
    public boolean isEditCountryMode = false;

    /**
     * An empty row list leaves the dividers as they are, including the one added after the photo
     * area.
     */
    private void removeItemDividerForLastProfileItem() {
        if (mProfileItems.size() > 0) {
            ProfileItem lastProfileItem = mProfileItems.get(mProfileItems.size() - 1);
            lastProfileItem.removeItemDivider();
        }
    }
}
