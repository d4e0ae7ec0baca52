/*
 * Lets the user invite friends by email, either by ticking device contacts in a filtered list or
 * by typing comma-separated addresses. onActivityCreated binds the views and checks READ_CONTACTS,
 * then either asks the friend manager to load contacts or requests the permission. Loaded contacts
 * arrive through the Otto-subscribed onContactsLoaded, which fills the adapter. A TextWatcher on
 * the email field filters the list by the address after the last comma and, on backspace, drops a
 * deleted address from the checked set. Send merges ticked contacts with typed addresses into one
 * InviteFriendRequest, and onContactInvited reports the result and clears the screen through
 * resetEmails on success.
 */
package com.talvario.drivewell.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.ContactAdapter;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.InviteFriendRequest;
import com.talvario.sdk.types.InviteFriendResponse;
import com.talvario.sdk.types.SimpleContact;
import com.talvario.sdk.types.SimpleContacts;
import com.talvario.sdk.util.EmailUtils;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashSet;

public class InviteFriendsFragment extends DwFragment {

    public static final String TAG = "InviteFriendsFragment";

    public Button mSendInvitesButton;

    public EditText mEmailInput;

    public Button mSeeContactsButton;

    public ContactAdapter mAdapter;

    public ListView mListView;

    public ProgressBar mLoadingView;

    public TextView mNoContactsView;

    public ViewGroup mNeedPermissionsView;

    public ImageView mClearIcon;

    public TextView mInviteDescription;

    public TextView mNeedPermissionsText;

    /**
     * Set in onTextChanged when the field is empty or ends in a comma, meaning a new address is
     * about to start; afterTextChanged then resets the contact filter.
     */
    public boolean mNewEmail;

    /**
     * True when the last edit made the text shorter than the length recorded in beforeTextChanged.
     */
    public boolean mBackspace;

    /**
     * False when the span being replaced equals the whole field, as with resetEmails' setText(""),
     * so wholesale replacement never unticks contacts.
     */
    public boolean isManualChange;

    public int mPreviousLength;

    /**
     * The text an edit is about to replace, stripped of spaces and commas so it can be checked as
     * a lone address.
     */
    public String changedSubstring;

    public static InviteFriendsFragment newInstance() {
        return new InviteFriendsFragment();
    }

    public static Uri resourceToUri(Context context, int resID) {
        return Uri.parse(new StringBuilder("android.resource://")
                .append(context.getResources().getResourcePackageName(resID)).append('/')
                .append(context.getResources().getResourceTypeName(resID)).append('/')
                .append(context.getResources().getResourceEntryName(resID)).toString());
    }

    @Override
    @SuppressLint("StringFormatInvalid")
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mListView = mFragmentView.findViewById(R.id.contacts_list);
        mLoadingView = mFragmentView.findViewById(R.id.contactsLoading);
        mNoContactsView = mFragmentView.findViewById(R.id.no_contacts_view);
        mEmailInput = mFragmentView.findViewById(R.id.email_input);
        mNeedPermissionsView = mFragmentView.findViewById(R.id.need_permission_view);
        mSeeContactsButton = mFragmentView.findViewById(R.id.see_contacts_button);
        mSendInvitesButton = mFragmentView.findViewById(R.id.send_invites_button);
        mClearIcon = mFragmentView.findViewById(R.id.clear_icon);
        mInviteDescription = mFragmentView.findViewById(R.id.invite_friends_description);
        mNeedPermissionsText = mFragmentView.findViewById(R.id.need_permission_text);
        mAdapter = new ContactAdapter(this);
        mListView.setAdapter(mAdapter);

        String inviteFriendsDescription = getString(R.string.invite_friends_screen_main_prompt);
        if (inviteFriendsDescription.indexOf("%1$s")>-1) {
            // invite_friends_screen_main_prompt needs app_name in substitution occasionally
            mInviteDescription.setText(String.format(inviteFriendsDescription, getString(R.string.app_name)));
        } else {
            mInviteDescription.setText(inviteFriendsDescription);
        }
        // Unlike the prompt above, this string is always formatted with the app name.
        mNeedPermissionsText.setText(String.format(getString(R.string.need_permission_text), getString(R.string.app_name)));

        // With the permission, contacts load at once and arrive in onContactsLoaded; without it,
        // the permission view is shown and the result returns to onRequestPermissionsResult under
        // request code 203.
        int permissionCheck = ContextCompat.checkSelfPermission(mActivity, android.Manifest.permission.READ_CONTACTS);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            mEmailInput.setHint(R.string.invite_email_hint);
            mModel.getFriendManager().loadContacts(
                    getResources().getBoolean(R.bool.inviteContactsEmail),
                    getResources().getBoolean(R.bool.inviteContactsPhone), null);
        } else {
            mNeedPermissionsView.setVisibility(View.VISIBLE);
            mEmailInput.setHint(R.string.invite_no_permission_hint);
            String[] permissions = new String[]{android.Manifest.permission.READ_CONTACTS};
            requestPermissions(permissions, 203);
        }

        mSendInvitesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashSet<SimpleContact> contacts = mAdapter.getCheckedContacts();
                String emails = mEmailInput.getText().toString();
                if (contacts.isEmpty() && emails.isEmpty()) {
                    Toast.makeText(getActivity(), R.string.invite_no_selection,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // Holds the first email of each ticked contact, so a typed address equal to one of
                // them is not invited a second time.
                HashSet<String> dedupSet = new HashSet<>();
                ArrayList<InviteFriendRequest.Invitee> mInvitees =
                        new ArrayList<InviteFriendRequest.Invitee>();
                for (SimpleContact sc : contacts) {
                    // todo: this takes just the first email; consider alternatives
                    mInvitees.add(InviteFriendRequest.getInviteeByEmail(sc.displayName, sc.emails
                            .get(0)));
                    dedupSet.add(sc.emails.get(0));
                }
                String[] individualEmails = emails.replace(" ", "").split(",");
                for (int i = 0; i < individualEmails.length; i++) {
                    // check that we don't add duplicates, and check validity of emails.
                    if (!dedupSet.contains(individualEmails[i])
                            && EmailUtils.isValidEmail(individualEmails[i])) {
                        mInvitees.add(InviteFriendRequest.getInviteeByEmail(null,
                                individualEmails[i]));
                    }
                }
                // An empty list here means every typed entry was invalid or duplicated and nothing
                // was ticked, which gets a warning instead of a request.
                if (mInvitees.size() > 0) {
                    InviteFriendRequest inviteRequest = new InviteFriendRequest(mInvitees);
                    // The outcome is posted back as an InviteFriendResponse and handled in
                    // onContactInvited.
                    mModel.getFriendManager().pushInvite(inviteRequest, null);
                    for (InviteFriendRequest.Invitee invitee : mInvitees) {
                        CLog.d(TAG, new StringBuilder("Sent invite to ")
                                     .append(invitee.name).append(" (").append(invitee.email)
                                     .append(")").toString());
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.no_emails_warning,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        mSeeContactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] permissions = {android.Manifest.permission.READ_CONTACTS};
                requestPermissions(permissions, 203);
            }
        });

        mClearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetEmails();
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggles the row's own checkbox, so tapping anywhere on the row acts like tapping
                // the box.
                CheckBox checkbox = view.findViewById(R.id.contact_checkbox);
                checkbox.toggle();
            }
        });

        mEmailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Runs before the edit: records the old length for backspace detection and
                // captures the span [start, start+count) that will be replaced.
                mPreviousLength = s.length();
                mNewEmail = false;
                isManualChange = false;
                changedSubstring = s.toString().substring(start, start + count);
                // The field still holds the old text here, so equality means the whole content is
                // being replaced.
                if (!changedSubstring.equals(mEmailInput.getText().toString())) {
                    isManualChange = true;
                }
                changedSubstring = changedSubstring.replace(" ", "").replace(",", "");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    mClearIcon.setVisibility(View.VISIBLE);
                } else {
                    mClearIcon.setVisibility(View.GONE);
                }
                String left;
                int splitIdx;

                String email = s.toString();
                String withoutSpaces = email.replace(" ", "");
                splitIdx = withoutSpaces.lastIndexOf(",") + 1;
                if (splitIdx == -1) {
                    splitIdx = 0;
                }
                if (splitIdx < withoutSpaces.length()) {
                    left = withoutSpaces.substring(splitIdx);
                } else {
                    left = "";
                }

                // Mid-address edits refilter the list by the partial address; an empty field or a
                // trailing comma only flags a new address and leaves the filter alone.
                if ((withoutSpaces.length() > 0)
                        && (withoutSpaces.charAt(withoutSpaces.length() - 1) != ',')) {
                    mAdapter.clear();
                    mAdapter.getFilter().filter(left);
                } else {
                    mNewEmail = true;
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Acts only on manual edits that shortened the text; typing, pasting or a full
                // reset does nothing here.
                mBackspace = mPreviousLength > s.length();
                if (isManualChange && mBackspace) {
                    if (mNewEmail) {
                        mAdapter.clear();
                        mAdapter.getFilter().filter("");
                    }
                    // A deleted span that is a whole address is wrapped in a SimpleContact with
                    // empty names; contains and remove use SimpleContact's own equality, so
                    // whether a ticked contact is dropped depends on how that class compares.
                    if (EmailUtils.isValidEmail(changedSubstring)) {
                        ArrayList<String> changedSubstringList = new ArrayList<>();
                        changedSubstringList.add(changedSubstring);
                        SimpleContact removedEmail = new SimpleContact("", "",
                                changedSubstringList, null);
                        if (mAdapter.getCheckedContacts().contains(removedEmail)) {
                            mAdapter.getCheckedContacts().remove(removedEmail);
                        }
                    }
                }
            }
        });

    }

    /**
     * Otto event answering pushInvite; on success the keyboard is hidden and the selection and
     * text are cleared before the toast.
     */
    @SuppressWarnings("unused")
    @Subscribe
    public void onContactInvited(InviteFriendResponse response) {
        if (response.success) {
            hideSoftKeyboard();
            resetEmails();
            Toast.makeText(getActivity(), R.string.invite_success,
                    Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), R.string.invite_fail,
                    Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onContactsLoaded(SimpleContacts contacts) {
        // The spinner is hidden whatever the result; a null or empty list swaps the list for the
        // no-contacts view.
        mLoadingView.setVisibility(View.GONE);
        if (contacts == null || contacts.contactList.isEmpty()) {
            CLog.v(TAG, "onContactsLoaded null or 0 contacts");
            mNoContactsView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
            mNeedPermissionsView.setVisibility(View.GONE);
        } else {
            CLog.v(TAG, new StringBuilder("onContactsLoaded size=")
                         .append(contacts.contactList.size()).toString());
            mListView.setVisibility(View.VISIBLE);
            mNeedPermissionsView.setVisibility(View.GONE);
            mEmailInput.setEnabled(true);
            mAdapter.clear();
            mAdapter.initContacts(contacts.contactList);
            String typed = mEmailInput.getText().toString().replace(" ", "");
            mAdapter.getFilter().filter(typed.substring(typed.lastIndexOf(",") + 1));
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stores this screen's layout and title resources in the fields inherited from DwFragment.
        mLayoutResId = R.layout.fragment_invite_friends;
        mTitleResId = R.string.menu_invite;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        CLog.v(super.TAG, "onCreateOptionsMenu");
        // Clearing first leaves only the items of menu_share in the menu.
        menu.clear();
        inflater.inflate(R.menu.menu_share, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_share) {
            String mAppName = getResources().getString(R.string.app_name);
            String title = String.format(getResources().getString(R.string.share_title), mAppName);

            // Sharing needs a resolved SHARE_URL from marketing; otherwise only an error is
            // logged. The method returns false in every case.
            if ((mMarketing != null) && (mMarketing.resolve("SHARE_URL") != null)) {
                mActivity.shareWithNoScreenshot(title, mMarketing.resolve("SHARE_URL").text);
            }
            else {
                CLog.e(TAG, "Share option would have thrown NPE in Invite Friends. Share option wont work", null);
            }
        }
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem shareItem = menu.findItem(R.id.menu_share);
        if (shareItem != null) {
            shareItem.setVisible(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only 203, the code both requestPermissions calls use, is handled; the permission is
        // re-read rather than taken from grantResults, and on denial the permission view stays as
        // it was.
        switch (requestCode) {
            case 203: {
                int permissionCheck = ContextCompat.checkSelfPermission(mActivity,
                        android.Manifest.permission.READ_CONTACTS);
                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    mModel.getFriendManager().loadContacts(
                            getResources().getBoolean(R.bool.inviteContactsEmail),
                            getResources().getBoolean(R.bool.inviteContactsPhone), null);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen, so ticked contacts and typed text never survive a
        // pause.
        resetEmails();
    }

    /**
     * Clears the checked set, removes the filter and empties the field; the setText("") fires the
     * TextWatcher, but isManualChange stays false because the whole field is replaced.
     */
    public void resetEmails() {
        mAdapter.getCheckedContacts().clear();
        mAdapter.getFilter().filter("");
        mAdapter.notifyDataSetChanged();
        mEmailInput.setText("");
    }

}
