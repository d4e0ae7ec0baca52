package com.talvario.drivewell.managers;

import android.content.Intent;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;

import com.talvario.drivewell.managers.models.GroupUserProfile;
import com.talvario.sdk.types.Profile;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The screen that invites the other drivers of the account by SMS. The shared logic behind these
 * methods is in app.invite.InviteDriversUi, which implementations call with themselves.
 */
public interface InviteDriversController {

    // validity of each phone number field, shared by all controllers (see InviteDriversUi.updateEditTextPairs)
    Map<EditText, Boolean> editTextBooleanPair = new HashMap<>();

    void continueRegistration();

    void shouldDisableNavigation(ActionBar actionBar, boolean disabled);

    boolean isValidForm(Profile profile, List<GroupUserProfile> groupUserProfileList, List<GroupUserProfile> nonConnectedDriverList, List<EditText> invitationFields);

    void handleProgressUserOnContinue(Profile profile, List<GroupUserProfile> groupUserProfileList, List<GroupUserProfile> nonConnectedDriverList, List<EditText> invitationFields);

    void setupSubscriptions(CompositeDisposable compositeDisposable, PublishSubject<String> textWatcherSubject, List<EditText> invitationFields);

    void handleIntentResults(int requestCode);

    void getAllDrivers();

    void createInvitationFields(List<GroupUserProfile> nonConnectedDrivers);

    TextWatcher getTextWatcher(PublishSubject<String> textWatcherSubject);

    void performSetupResults(boolean valid);

    void performSetupResultsPair(Map<EditText, Boolean> invitationEntries);

    void showAllDriversConnected();

    void showConnectedDrivers(List<GroupUserProfile> connectedDrivers);

    boolean validateNumberEntry(List<EditText> invitationFields);

    Map<EditText, Boolean> validateNumberEntryPair(List<EditText> invitationFields);

    void handleContinueUpdateData(List<EditText> invitationFields, List<GroupUserProfile> nonConnectedDriverList);

    void showDialogUI(int title, int message, boolean cancelable);

    String resolveMarketingMaterialTextIfAvailable();

    Intent sendInvitationSMS(List<EditText> invitationFields, String inviteText);

    void updateBackendWithData(Map<GroupUserProfile, Boolean> members);

    void handleSkipInvitation(List<GroupUserProfile> connectedDrivers, List<GroupUserProfile> nonConnectedDrivers);
}
