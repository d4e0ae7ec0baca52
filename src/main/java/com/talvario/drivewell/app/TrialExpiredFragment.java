/*
 * Shown when the trial has expired. It offers an email-us button and, if the layout has one, a
 * call-to-action button. While resumed and authenticated, it registers an inner Subscriber on the
 * bus and pulls the profile at once. If a loaded profile shows zero or more trial days remaining,
 * it leaves for TabFragment. onPause unregisters the subscriber. callToAction only logs an error
 * unless a subclass overrides it.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.view.View;

import com.talvario.drivewell.R;
import com.talvario.drivewell.types.FeedbackSource;
import com.talvario.sdk.CLog;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.Profile;

import com.squareup.otto.Subscribe;

public class TrialExpiredFragment extends DwFragment {
    public static final String TAG = "TrialExpiredFragment";

    /**
     * A separate Subscriber object, not the fragment, is put on the bus. It is created once in
     * onCreate, so onResume and onPause register and unregister the same instance.
     */
    public Subscriber mSubscriber;

    public static TrialExpiredFragment newInstance() {
        TrialExpiredFragment f = new TrialExpiredFragment();
        CLog.v(TAG, "TrialExpiredFragment newInstance");
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_trial_expired;
        mTitleResId = R.string.menu_trial_expired;
        mSubscriber = new Subscriber();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering is skipped when the user is not authenticated, matching onResume, which
        // registers only when authenticated.
        if (!mModel.isAuthenticated()) {
            CLog.v(TAG, "not authenticated");
            return;
        }
        BusProvider.bus.unregister(mSubscriber);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!mModel.isAuthenticated()) {
            CLog.v(TAG, "not authenticated");
            return;
        }

        BusProvider.bus.register(mSubscriber);
        // Delay.NONE asks for the profile at once, and the loaded Profile is expected back on the
        // bus in onProfileLoaded.
        mActivity.getModel().getAccountManager().pullProfile(Delay.NONE, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        configureUI();
    }

    /**
     * Default call-to-action hook that only logs an error; the call button below invokes it.
     */
    public void callToAction() {
        CLog.e(TAG, "callToAction not overridden", null);
    }

    public void configureUI() {
        View emailButton = mFragmentView.findViewById(R.id.emailUsButton);
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.showFragment("ContactUsByEmailFragment", ContactUsByEmailFragment.newInstance(FeedbackSource.TRIAL_EXPIRED));
            }
        });

        // custom view may not have button
        View callButton = mFragmentView.findViewById(R.id.callToActionButton);
        if (callButton != null) {
            callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callToAction();
                }
            });
        }
    }

    class Subscriber {

        @Subscribe
        public void onProfileLoaded(Profile profile) {
            // Only successful or cached profiles are acted on. Zero remaining days counts as still
            // in the trial, so 0 leaves this screen while -1 keeps it.
            if (profile.isSuccess || profile.isCached()) {
                if (mModel.getAccountManager().getDaysRemainingInTrial() >= 0) {
                    CLog.i(TAG, "Trial no longer expired");
                    // The back stack is popped before TabFragment is shown.
                    mActivity.popBackStack(true);
                    mActivity.showFragment("TabFragment");
                } else {
                    CLog.d(TAG, "Trial still expired");
                }
            }
        }
    }
}
