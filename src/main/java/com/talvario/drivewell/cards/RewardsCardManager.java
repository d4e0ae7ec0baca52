/*
 * Shows the user's reward balance on a dashboard card. onActivityCreated initializes RewardsHelper
 * with the model before building the view. In createView, both the rewards layout and the Go
 * button open "RewardsFragment". On each resume, the balance is requested from the activity's data
 * cache, and the subscription is kept in savedDisposable so that pausing can cancel it.
 * onRewardsBalance formats the value and switches between the rewards layout and the no-rewards
 * layout.
 */
package com.talvario.drivewell.cards;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.RewardsHelper;
import com.talvario.drivewell.app.DashboardFragment;
import com.talvario.drivewell.types.RewardBalance;
import com.talvario.drivewell.types.RewardCardConfig;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.drivewell.util.FrontendUtilities;
import com.talvario.drivewell.util.RewardUtils;
import com.talvario.sdk.CLog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/*
Code specific to the Rewards card on the dashboard
 */
public class RewardsCardManager extends DashboardCardManager {

    public static final String DATA_KEY_REWARDS_BALANCE = "DATA_KEY_REWARDS_BALANCE";

    public static final String TAG = "RewardsCardManager";

    public View mRewardsView = null;
    public View mNoRewardsView = null;

    public Button mGoButton;
    public Disposable savedDisposable = null;
    public RewardCardConfig config;

    public RewardsCardManager() {
        super(R.layout.rewards_card);
    }

    private String getRewardBalance(float balance) {
        String balanceValueString;

        // The formats are tried in order. Points are used when the card config asks for them;
        // otherwise currency formatting is used if enabled; otherwise the reward-settings
        // formatting applies.
        if (RewardUtils.getRewardCardConfig(mActivity).showRewardsAsPoints) {
            balanceValueString = FrontendUtilities.getRewardBalanceAsPoints(balance, mActivity);
        } else if (ConfigUtils.isCurrencyFormattingEnabled(mActivity)) {
            balanceValueString = RewardUtils.formatCurrency(mActivity, balance);
        } else {
            balanceValueString = FrontendUtilities.formatCurrencyWithRewardSettings(mActivity, balance);
        }

        return balanceValueString;
    }

    private void dispose() {
        // The null check lets this run before any subscription exists or twice in a row. Clearing
        // the field afterwards keeps a disposed handle from being reused.
        if (savedDisposable != null) {
            savedDisposable.dispose();
        }

        savedDisposable = null;
    }

    private void gotoRewardsFragment() {
        mActivity.showFragment("RewardsFragment");
    }

    @Override
    public View createView() {
        super.createView();
        View v = getCardView();
        // the "Go" button
        mGoButton = v.findViewById(R.id.but_rewards_go);
        mRewardsView = v.findViewById(R.id.layout_rewards);
        mNoRewardsView = v.findViewById(R.id.layout_no_rewards);

        mRewardsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoRewardsFragment();
            }
        });
        mGoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoRewardsFragment();
            }
        });
        return v;
    }

    // superclass DashboardCardManager.onActivityCreated()
    @Override
    public View onActivityCreated(DashboardFragment fragment, ViewGroup parent) {
        super.onActivityCreated(fragment, parent);

        // RewardsHelper is initialized with the model before the view is built and before any
        // resume can request data.
        RewardsHelper.init(mModel);
        return createView();
    }

    // called after superclass DashboardCardManager.onDashboardPaused
    @Override
    public void onDashboardPaused() {
        super.onDashboardPaused();
        dispose();
    }

    // called after superclass DashboardCardManager.onDashboardResumed
    @Override
    public void onDashboardResumed() {
        super.onDashboardResumed();
        config = RewardUtils.getRewardCardConfig(mActivity);

        // The balance is requested under DATA_KEY_REWARDS_BALANCE with 2000L as the second
        // argument. The observer receives the result or the error.
        mActivity.getDataCache().getData(DATA_KEY_REWARDS_BALANCE, 2000L,
                new Observer<RewardBalance>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Any earlier subscription is disposed before the new one is stored, so
                        // this card holds at most one subscription at a time.
                        dispose();
                        savedDisposable = d;
                    }

                    @Override
                    public void onNext(RewardBalance rewardBalance) {
                        onRewardsBalance(rewardBalance);
                    }

                    @Override
                    public void onError(Throwable e) {
                        CLog.e(TAG, e.getMessage(), e);
                        // The dialog uses the rewards card's error title and message resources.
                        mActivity.showDialog(mActivity.getString(R.string.rewards_card_error_dialog_title),
                                mActivity.getString(R.string.rewards_card_error_dialog_message),
                                false, false);
                    }

                    @Override
                    public void onComplete() {
                    }
                });

    }

    // called from the data cache observer's onNext(rewardBalance)
    public void onRewardsBalance(RewardBalance rewardBalance) {

        String balanceValueString = getRewardBalance(rewardBalance.balance);

        TextView tv = mRewardsView.findViewById(R.id.txt_reward_value);
        // The text is set before the visibility choice, so the value is already in place whenever
        // the rewards layout is shown.
        tv.setText(balanceValueString);
        View tmp;
        boolean shouldSkipBalanceCheck = mActivity.getResources().getBoolean(R.bool.shouldShowZeroBalanceForNoRewards);

        // When the flag is set, the rewards layout shows even for a zero balance. Without the
        // flag, a balance of 12.5 shows the rewards layout and hides the Go button and the info
        // text. A balance of 0 or below shows the no-rewards layout, the Go button and the info
        // text instead.
        if (shouldSkipBalanceCheck || rewardBalance.balance > 0) {
            mRewardsView.setVisibility(View.VISIBLE);
            mNoRewardsView.setVisibility(View.GONE);
            mGoButton.setVisibility(View.GONE);
            tmp = getCardView().findViewById(R.id.txt_rewards_info);
            tmp.setVisibility(View.GONE);
        } else {
            mRewardsView.setVisibility(View.GONE);
            mNoRewardsView.setVisibility(View.VISIBLE);
            mGoButton.setVisibility(View.VISIBLE);
            tmp = getCardView().findViewById(R.id.txt_rewards_info);
            tmp.setVisibility(View.VISIBLE);
        }
    }
}
