package app.invite;

import android.content.Intent;
import android.net.Uri;
import android.text.TextWatcher;
import android.widget.EditText;

import app.helpers.Helpers;

import com.talvario.drivewell.R;
import com.talvario.drivewell.managers.InviteDriversController;
import android.text.Editable;
import com.talvario.drivewell.managers.models.GroupUserProfile;
import com.talvario.drivewell.util.SMSUtils;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.Profile;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Static helpers behind InviteDriversController's phone number entry.
 */
public final class InviteDriversUi {

    /** Disable/enable positive button logic */
    public static void bindValidation(InviteDriversController controller, CompositeDisposable disposable, PublishSubject<String> digitsSubject, List<EditText> editTexts) {
        // Errors are logged under "ERROR ENABLING BUTTON" with the localized message, which may be
        // null.
        disposable.add(digitsSubject.debounce(200L, TimeUnit.MILLISECONDS).distinctUntilChanged().map(__ -> controller.validateNumberEntry(editTexts)).observeOn(AndroidSchedulers.mainThread()).subscribe(controller::performSetupResults, throwable -> CLog.e("ERROR ENABLING BUTTON", throwable.getLocalizedMessage(), null)));
    }

    /**
     * Records for each EditText whether it holds a valid US/Canadian number.
     *
     * @param allEditTexts A list of all the phone number EditTexts currently showing on the UI.
     * @return The shared map of EditText to validity.
     */
    public static Map updateEditTextPairs(InviteDriversController controller, List<EditText> allEditTexts) {
        // Every field in the list gets its entry overwritten. The map is static and shared, so
        // entries for fields outside this list keep their old values.
        for (EditText editText : allEditTexts) {
            if (SMSUtils.isValidUSCanadianNumber(editText.getText().toString().trim())) {
                InviteDriversController.editTextBooleanPair.put(editText, true);
            } else {
                InviteDriversController.editTextBooleanPair.put(editText, false);
            }
        }
        return InviteDriversController.editTextBooleanPair;
    }

    public static boolean anyValidNumber(InviteDriversController controller, List<EditText> allEditTexts) {
        // Stops at the first valid number. An empty list yields false.
        for (EditText editText : allEditTexts) {
            if (SMSUtils.isValidUSCanadianNumber(editText.getText().toString().trim())) {
                return true;
            }
        }
        return false;
    }


    /** Creates the TextWatcher that feeds the given subject. */
    public static TextWatcher createTextWatcher(InviteDriversController controller, PublishSubject<String> digitsPassThrough) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // each edit is passed on; bindValidation debounces the subject
                digitsPassThrough.onNext(s.toString());
            }
        };
    }

    /**
     * Builds the batch SMS invite intent. First, query all the EditText fields that have a number entered.
     * Then, use the marketing material text if available, else the default message, as the body.
     *
     * @param controller A controller object that resolves the marketing material text, if available.
     * @param allEditTexts A list of all the phone number EditTexts currently showing on the UI.
     * @param defaultMessageTemplate A default message template to send via the batch SMS invite intent.
     */
    public static Intent buildSmsIntent(InviteDriversController controller, List<EditText> allEditTexts, String defaultMessageTemplate) {
        String body;
        StringBuilder sb = new StringBuilder();
        sb.append("smsto:");
        // Blank fields are skipped, and each raw trimmed number gets a trailing ";". Two numbers A
        // and B give "smsto:A;B;", and no numbers give just "smsto:".
        for (EditText editText : allEditTexts) {
            String number = Helpers.readText(editText);
            if (!number.isEmpty()) {
                sb.append(number);
                sb.append(";");
            }
        }
        String marketingMessage = controller.resolveMarketingMaterialTextIfAvailable();
        // Only null falls back to the template; an empty marketing string becomes the body.
        if (marketingMessage == null) {
            body = defaultMessageTemplate;
        } else {
            body = marketingMessage;
        }
        Intent intent = new Intent("android.intent.action.SENDTO");
        intent.setData(Uri.parse(sb.toString()));
        intent.putExtra("sms_body", body);
        intent.putExtra("exit_on_sent", true);
        return intent;
    }

    /**
     * Checks the entered phone numbers: each must be a valid US/Canadian number that is not already in use.
     * Shows an error dialog and returns false otherwise.
     */
    public static boolean validateNumbers(InviteDriversController controller, Profile profile, List<GroupUserProfile> originalGroupUserProfiles, List<GroupUserProfile> relevantGroupUserProfiles, List<EditText> allEditTexts) {
        // A null profile fails without showing any dialog.
        if (profile == null) {
            return false;
        }

        // Holds numbers already taken: the user's own mobile plus those of both profile lists. A
        // profile without a number adds null here.
        HashSet<String> numbers = new HashSet<>();
        String mobile = profile.mobile;
        if (mobile != null) {
            numbers.add(mobile);
        }
        for (GroupUserProfile groupUserProfile : originalGroupUserProfiles) {
            numbers.add(groupUserProfile.phoneNumber());
        }
        for (GroupUserProfile groupUserProfile : relevantGroupUserProfiles) {
            numbers.add(groupUserProfile.phoneNumber());
        }

        // Field i is paired with relevantGroupUserProfiles at index i. Fields beyond that list
        // have no profile to match.
        for (int i = 0; i < allEditTexts.size(); i++) {
            String manuallyEnteredPhoneNumber = Helpers.readText(allEditTexts.get(i));
            if (!manuallyEnteredPhoneNumber.isEmpty()) {
                if (!SMSUtils.isValidUSCanadianNumber(manuallyEnteredPhoneNumber)) {
                    // Validation stops at the first invalid field, so later fields go unchecked.
                    controller.showDialogUI(R.string.title_invalid_number, R.string.error_invalid_number, true);
                    return false;
                }

                String formattedNumber = SMSUtils.formatInputToUSCanadianNumber(manuallyEnteredPhoneNumber);
                boolean isExistingPhone = false;
                // A field still holding its own profile's number is not a duplicate, even though
                // that number is in the set. The comparison ignores case.
                if (i < relevantGroupUserProfiles.size()) {
                    GroupUserProfile groupUser = relevantGroupUserProfiles.get(i);
                    if (groupUser.hasPhoneNumber() && formattedNumber.equalsIgnoreCase(groupUser.phoneNumber())) {
                        isExistingPhone = true;
                    }
                }
                if (!isExistingPhone && numbers.contains(formattedNumber)) {
                    controller.showDialogUI(R.string.title_duplicate_number, R.string.error_duplicate_number, true);
                    return false;
                }
                // Each accepted number joins the set, so the same number typed into two fields
                // fails on the second.
                numbers.add(formattedNumber);
            }
        }

        return true;
    }


    /**
     * Sends the new or edited phone numbers to the backend through the controller.
     */
    public static void saveEditedPhoneNumbers(InviteDriversController controller, List<EditText> allEditTexts, List<GroupUserProfile> relevantGroupUserProfiles) {
        Map<GroupUserProfile, Boolean> phoneNumberUpdateRequestMap = new HashMap<>();
        // Fields beyond relevantGroupUserProfiles have no profile to update and are skipped.
        for (int i = 0; i < allEditTexts.size() && i < relevantGroupUserProfiles.size(); i++) {
            EditText editText = allEditTexts.get(i);
            GroupUserProfile groupUserProfile = relevantGroupUserProfiles.get(i);
            String manuallyEnteredPhoneNumber = Helpers.readText(editText);
            if (!manuallyEnteredPhoneNumber.isEmpty()) {
                String formattedNumber = SMSUtils.formatInputToUSCanadianNumber(manuallyEnteredPhoneNumber);
                // only add phone if user didn't have one originally or the phone number was edited
                if (!groupUserProfile.hasPhoneNumber() || (groupUserProfile.hasPhoneNumber() && !groupUserProfile.phoneNumber().equalsIgnoreCase(formattedNumber))) {
                    // A new profile carries the number, so the original object is not modified
                    // here.
                    GroupUserProfile updateNumberProfile = new GroupUserProfile(groupUserProfile.getProfileFields(), groupUserProfile.shortUserId());
                    updateNumberProfile.setPhoneNumber(formattedNumber);
                    // The Boolean records whether the user already had a number: true means an
                    // edit and false means an addition.
                    phoneNumberUpdateRequestMap.put(updateNumberProfile, groupUserProfile.hasPhoneNumber());
                }
            }
        }
        // This is called even when nothing changed, and then the map is empty.
        controller.updateBackendWithData(phoneNumberUpdateRequestMap);
    }

}
