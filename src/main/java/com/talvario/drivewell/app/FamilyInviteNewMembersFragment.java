/*
 * Sets up the screen for inviting people into the user's family. A boolean resource picks the
 * layout. With invite-by-username on, a two-page ViewPager holds a code page and a username page
 * that share one send button, and each PageHolder says whether sending is allowed and what sending
 * does. With it off, a single code layout is filled in directly. Both code views fetch the
 * invitation code through backgroundResult and describe it using the family group's expiration and
 * usage values. A code is sent with a plain-text ACTION_SEND intent, and a username goes to
 * GroupManager.inviteUser and reports through getOnInviteMemberObserver.
 */
package com.talvario.drivewell.app;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.talvario.drivewell.R;
import com.talvario.drivewell.groups.GroupManager;
import com.talvario.drivewell.types.groups.Group;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.sdk.util.StringUtils;
import com.google.android.material.tabs.TabLayout;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Fragment for all Invite actions - will either show a view pager with and invite
 * by code and invite by username fragment, or simply an invite by code - all based
 * on a boolean configuration resource.
 *
 * If the config has the by username flag set to true, the Invite by code will
 * occupy a pager tab, whereas if it's set to false, then the fragment must alter
 * its layout, and the invitation code will be set up in the default (no pager).
 */
public class FamilyInviteNewMembersFragment extends DwRxFragment {
    public static final String TAG = "FamilyInviteNewMembersFragment";
    /**
     * The one send button both modes use. Whichever branch of configureUI runs sets its click
     * handler, enabled state and text, and the pager pages toggle it from their callbacks.
     */
    public Button mSendButton = null;

    public FamilyInviteNewMembersFragment() {
        this.mLayoutResId = R.layout.fragment_invite_member;
        this.mTitleResId = R.string.invite_members_fragment_title;
    }

    public static FamilyInviteNewMembersFragment newInstance() {
        return new FamilyInviteNewMembersFragment();
    }

    @Override
    public void configureUI() {
        // either a pager with code and username tabs, or the code-only layout
        boolean inviteByUsername = mActivity.getResources().getBoolean(R.bool.enableFamilyInviteByUsername);
        String dwAppName = mActivity.getResources().getString(R.string.app_name);

        if (inviteByUsername){

            mFragmentView.findViewById(R.id.layout_invite_by_code_full_screen).setVisibility(View.GONE);
            mFragmentView.findViewById(R.id.layout_invite_members_full).setVisibility(View.VISIBLE);
            ViewPager invitationMethod = mFragmentView.findViewById(R.id.vp_invite_method);
            final TabLayout tabLayout = mFragmentView.findViewById(R.id.tbl_layout);
            // Pages are keyed by position, with 0 the code page and 1 the username page;
            // onPageSelected and the code page's callbacks rely on this order.
            Map<Integer, PageHolder> pageMap = new HashMap<>();
            pageMap.put(0, getInviteByCodePage());
            pageMap.put(1, getInviteByUsernamePage());

            TabLayout.Tab tab = tabLayout.newTab();
            tab.setText("Code");
            tabLayout.addTab(tab);

            TabLayout.Tab nameTab = tabLayout.newTab();
            nameTab.setText("Name");
            tabLayout.addTab(nameTab);

            // Fixed at the map size, two, so getCount never changes for this adapter.
            final int numPages = pageMap.size();
            tabLayout.setupWithViewPager(invitationMethod);

            invitationMethod.setAdapter(new PagerAdapter() {

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    // Clearing the holder's view makes instantiateItem bind a fresh one next time,
                    // and makes doInvitation do nothing in between.
                    PageHolder temp = (PageHolder) object;
                    container.removeView(temp._view);
                    temp._view = null;
                }
                @Override
                public int getCount() {
                    return numPages;
                }

                @Override
                public boolean isViewFromObject(View view, Object object) {
                    return ((PageHolder) object)._view == view;
                }

                @Override
                public CharSequence getPageTitle(int position) {
                    return pageMap.get(position)._title;
                }

                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    PageHolder temp = pageMap.get(position);
                    // Holders are reused, and a view is inflated and added only when the holder
                    // has none. A page swiped away and back is therefore rebound, and for the code
                    // page that fetches the code again.
                    if (temp._view == null) {
                        container.addView(temp.bindView(container));
                    }
                    return temp;
                }
            });

            mSendButton = mFragmentView.findViewById(R.id.but_share_send_invitation);
            // Clicks go to the holder of the page on screen, so the one button sends either a code
            // or a username invitation.
            mSendButton.setOnClickListener(v -> pageMap.get(invitationMethod.getCurrentItem()).doInvitation());

            invitationMethod.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Each holder keeps its own _isSendEnabled, so switching pages restores that
                    // page's last state. For example, a code page whose fetch failed keeps the
                    // button disabled even if the username page had text.
                    mSendButton.setEnabled(pageMap.get(position)._isSendEnabled);
                    if (position == 0){
                        mSendButton.setText(R.string.share_code_button_title);
                    } else {
                        mSendButton.setText(R.string.invite_username_button_title);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        } else {
            mFragmentView.findViewById(R.id.layout_invite_by_code_full_screen).setVisibility(View.VISIBLE);
            mFragmentView.findViewById(R.id.layout_invite_members_full).setVisibility(View.GONE);
            mSendButton = mFragmentView.findViewById(R.id.but_share_send_code);
            // Disabled until the code arrives; the success handler enables it and attaches the
            // share action.
            mSendButton.setEnabled(false);

            TextView invitation = mFragmentView.findViewById(R.id.txt_invitation_code);
            TextView invitationInfo = mFragmentView.findViewById(R.id.txt_invitation_info);
            TextView inviteHeading = mFragmentView.findViewById(R.id.txt_invite_members_header);
            inviteHeading.setText(String.format(Locale.getDefault(),
                    getString(R.string.family_invite_by_code_header_text),
                    dwAppName));
            this.backgroundResult(() -> GroupManager.get().getInvitationCode(true),
                    code -> {
                        // The fetched code fills the text view and is captured by the click
                        // handler set below, so the share message carries this exact code.
                        mSendButton.setEnabled(true);
                        invitation.setText(code);

                        Group familyGroup = GroupManager.get().getFamilyGroup();

                        Calendar calendar = Calendar.getInstance();
                        // Default expiry when the group has none: 168 hours from now, which is
                        // seven days after the code arrives.
                        calendar.add(Calendar.HOUR_OF_DAY, 168);
                        Date codeExpirationDate = calendar.getTime();
                        if (familyGroup.invitationCodeExpiration != null) {
                            codeExpirationDate = familyGroup.invitationCodeExpiration;
                        }

                        // A missing usage count is shown as 0, which selects the plural string
                        // with 0 as its argument.
                        int codeUsage = 0;
                        if (familyGroup.invitationCodeUsageCount != null) {
                            codeUsage = familyGroup.invitationCodeUsageCount;
                        }

                        // ConfigUtils decides between the ISO and the default date format string;
                        // either way the Date is passed to getString as a format argument.
                        String expirationDateString = ConfigUtils.isISOFormatEnabled(mActivity.getApplicationContext(), true) ?
                                mActivity.getString(R.string.invitation_code_expiration_date_ISOformat, codeExpirationDate) :
                                mActivity.getString(R.string.invitation_code_expiration_date_format, codeExpirationDate);

                        // A count of exactly 1 selects the singular text, which takes no number.
                        // Any other count, 0 and 2 alike, goes into the plural string as an
                        // argument.
                        String singleUsageString = codeUsage == 1 ? mActivity.getString(R.string.invitation_code_remaining_usage_singlular) :
                                mActivity.getString(R.string.invitation_code_remaining_usage_plural, codeUsage);

                        // The description format takes three arguments in order: the highlight
                        // color passed through StringUtils.getColorHEXString, the expiration text
                        // and the usage text. The result is parsed as HTML.
                        String descriptionContentString = String.format(mActivity.getString(R.string.invite_by_code_description),
                                StringUtils.getColorHEXString(mActivity.getResources().getColor(R.color.invitation_code_tab_highlight), false),
                                expirationDateString, singleUsageString);

                        // Html.fromHtml with a mode flag exists from API 24 (N); older versions
                        // use the one-argument form.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            invitationInfo.setText(Html.fromHtml(descriptionContentString, Html.FROM_HTML_MODE_LEGACY));
                        } else {
                            invitationInfo.setText(Html.fromHtml(descriptionContentString));
                        }

                        mSendButton.setOnClickListener(v -> {
                            // this will present a dialog for a selection of apps for the user
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            // The message is filled with the current user's username, the app name
                            // and the code, in that order.
                            sendIntent.putExtra(Intent.EXTRA_TEXT, mActivity.getString(R.string.invite_by_code_send_text,
                                    GroupManager.get().me().username,
                                    mActivity.getResources().getString(R.string.app_name),
                                    code));
                            sendIntent.setType("text/plain");

                            mActivity.startActivity(sendIntent);
                        });
                    },
                    e-> {
                        // On failure the button is disabled, so nothing can be shared without a
                        // code.
                        mActivity.toast(TAG,
                                mActivity.getString(R.string.invitation_code_retrieval_error),
                                Toast.LENGTH_SHORT);
                        mSendButton.setEnabled(false);
                    });
            }
    }

    /**
     * One pager page: its tab title, its view while bound, whether the shared send button may be
     * enabled while it is shown, and how it binds and sends.
     */
    abstract static class PageHolder {
        public String _title;
        public View _view;
        public boolean _isSendEnabled = true;
        public abstract View bindView(ViewGroup container);

        public abstract void doInvitation();
    }

    public PageHolder getInviteByCodePage() {

        return new PageHolder() {

            // Kept so doInvitation can share the last fetched code; it stays null until a fetch
            // succeeds.
            String _invitationCode = null;
            TextView _code;
            {
                _title = mActivity.getString(R.string.invite_by_code_tab_label);
                // Starts false so the send button is off on this page until its code has been
                // fetched.
                _isSendEnabled = false;
            }


            @Override
            public View bindView(ViewGroup container) {
                ViewGroup view = (ViewGroup) mActivity.getLayoutInflater().
                        inflate(R.layout.invite_by_code, container, false);
                _code = (TextView) view.findViewById(R.id.txt_invitation_code);

                backgroundResult(() -> GroupManager.get().getInvitationCode(true),
                        code -> {
                            _isSendEnabled = true;
                            // Only the page on screen may change the shared button. The holder
                            // flag is still updated so onPageSelected can restore it later.
                            if (((ViewPager) mFragmentView.findViewById(R.id.vp_invite_method)).getCurrentItem() == 0) {
                                mSendButton.setEnabled(true);
                            }
                            _invitationCode = code;
                            _code.setText(code);
                            TextView description = view.findViewById(R.id.txt_invite_code_desc);
                            Group familyGroup = GroupManager.get().getFamilyGroup();

                            Calendar calendar = Calendar.getInstance();
                            calendar.add(Calendar.HOUR_OF_DAY, 168);
                            Date codeExpirationDate = calendar.getTime();
                            if (familyGroup.invitationCodeExpiration != null) {
                                codeExpirationDate = familyGroup.invitationCodeExpiration;
                            }

                            int codeUsage = 0;
                            if (familyGroup.invitationCodeUsageCount != null) {
                                codeUsage = familyGroup.invitationCodeUsageCount;
                            }

                            // Unlike the code-only layout, this page always uses the default date
                            // format, with no ISO check.
                            String expirationDateString = mActivity.getString(R.string.invitation_code_expiration_date_format,
                                    codeExpirationDate);

                            String singleUsageString = codeUsage == 1 ? mActivity.getString(R.string.invitation_code_remaining_usage_singlular) :
                                    mActivity.getString(R.string.invitation_code_remaining_usage_plural, codeUsage);

                            String descriptionContentString = String.format(mActivity.getString(R.string.invite_by_code_description),
                                    StringUtils.getColorHEXString(mActivity.getResources().getColor(R.color.invitation_code_tab_highlight), false),
                                    expirationDateString, singleUsageString);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                description.setText(Html.fromHtml(descriptionContentString, Html.FROM_HTML_MODE_LEGACY));
                            } else {
                                description.setText(Html.fromHtml(descriptionContentString));
                            }
                        },
                        e-> {
                            mActivity.toast(TAG,
                                    mActivity.getString(R.string.invitation_code_retrieval_error),
                                    Toast.LENGTH_SHORT);
                            if (((ViewPager) mFragmentView.findViewById(R.id.vp_invite_method)).getCurrentItem() == 0) {
                                mSendButton.setEnabled(false);
                            }
                            _isSendEnabled = false;
                        });
                // Setting _view marks the page as bound; doInvitation ignores clicks while it is
                // null.
                _view = view;
                return _view;
            }

            @Override
            public void doInvitation() {
                if (_view != null) {
                    // this will present a dialog for a selection of apps for the user
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT,
                            mActivity.getString(R.string.invite_by_code_send_text,
                                    GroupManager.get().me().username,
                                    mActivity.getResources().getString(R.string.app_name),
                                    _invitationCode));
                    sendIntent.setType("text/plain");
                    mActivity.startActivity(sendIntent);
                }
            }
        };
    }


    public PageHolder getInviteByUsernamePage() {

        return new PageHolder() {
            EditText _nameEdit;
            {
                _title = mActivity.getString(R.string.invite_by_username_tab_label);
                _isSendEnabled = false;
            }

            @Override
            public View bindView(ViewGroup container) {
                ViewGroup view = (ViewGroup) mActivity.getLayoutInflater().
                        inflate(R.layout.invite_username, container, false);

                _nameEdit = (EditText) view.findViewById(R.id.edit_username);
                _nameEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Whitespace-only text counts as empty: "  " leaves the button disabled,
                        // while "abc " enables it.
                        _isSendEnabled = s.toString().trim().length() > 0;
                        mSendButton.setEnabled(_isSendEnabled);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                _view = view;
                return _view;
            }

            @Override
            public void doInvitation() {
                if (_view != null) {
                    Observer<String> observer = getOnInviteMemberObserver();
                    String userToInvite = _nameEdit.getText().toString();
                    // This check is on the untrimmed text, so only a truly empty field gets the
                    // blank-name message. That message goes through the same observer as a server
                    // reply and shows as a toast.
                    if (userToInvite.length() == 0) {
                        observer.onNext(mActivity.getString(R.string.family_management_send_invitation_blank_username_error));
                        observer.onComplete();
                    } else {
                        // The username is passed as typed, including any surrounding spaces.
                        GroupManager.get().inviteUser(userToInvite, observer);
                    }
                }
            }
        };
    }

    /**
     * Each call returns a new observer that toasts every reply string and turns any error into one
     * message; it ignores subscription and completion.
     */
    public Observer<String> getOnInviteMemberObserver() {
        return new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(String response) {
                mActivity.toast(TAG, response, Toast.LENGTH_LONG);
            }

            @Override
            public void onError(Throwable e) {
                // An UnknownHostException is reported as no network and any other error as the
                // generic reason; either reason is slotted into the sending-invite message.
                String errorReason = e instanceof UnknownHostException?
                        mActivity.getResources().getString(R.string.family_error_no_network):
                        mActivity.getResources().getString(R.string.family_error_generic_system);
                String errorMsg = mActivity.getResources().getString(R.string.family_error_sending_invite_due_to_network, errorReason);
                mActivity.toast(TAG, errorMsg, Toast.LENGTH_LONG);
            }

            @Override
            public void onComplete() {

            }
        };
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // configureUI runs once the activity is created, since it reads resources and strings
        // through mActivity.
        configureUI();
    }

    /**
     * Nothing besides the superclass stop happens here.
     */
    @Override
    public void onStop() {
        super.onStop();
    }
}
