/*
 * Dashboard card that shows the user's rewards balance and, when rewards settings are configured,
 * a goal telling the user which score earns which reward. onActivityCreated prepares the rewards
 * helper and builds the view. Each resume reloads the card config and subscribes to the cached
 * balance. When a balance arrives, onRewardsBalance fills it in, builds the goal text through
 * showTextReward and showReward, and switches between the balance and no-rewards layouts. Pausing
 * disposes the subscription, and a new subscription disposes any earlier one, so at most one is
 * live. Goal text gets bold, enlarged spans only when the device language is English.
 */
package com.talvario.drivewell.cards.new_reward;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.RewardsHelper;
import com.talvario.drivewell.app.DashboardFragment;
import com.talvario.drivewell.app.DwApplication;
import com.talvario.drivewell.app.configuration.ClientConfiguration;
import com.talvario.drivewell.cards.DashboardCardManager;
import com.talvario.drivewell.types.RewardBalance;
import com.talvario.drivewell.types.RewardCardConfig;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.drivewell.util.FrontendUtilities;
import com.talvario.drivewell.util.RewardUtils;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.UserSummary;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.text.ParseException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Card for showing the current rewards balance
 * and rewards program improvement goal
 */
public class NewRewardsCardManager extends DashboardCardManager {

    public static final String TAG = "RewardsCardManager";

    public View mRewardsView = null;
    public View mNoRewardsView = null;

    public TextView mTextReward = null;
    public Button mGoButton;

    /**
     * Loaded on each resume before the balance is requested, so showReward can read it once a
     * balance arrives.
     */
    public RewardCardConfig config;

    public static final String DATA_KEY_REWARDS_BALANCE = "DATA_KEY_REWARDS_BALANCE";

    /**
     * Handle of the current balance subscription; null when nothing is subscribed.
     */
    public Disposable savedDisposable = null;

    public NewRewardsCardManager(){
        super(R.layout.rewards_card);
    }

    @Override
    public View createView() {
        super.createView();
        View cardView = getCardView();

        mGoButton = cardView.findViewById(R.id.but_rewards_go);
        mRewardsView = cardView.findViewById(R.id.layout_rewards);
        mNoRewardsView = cardView.findViewById(R.id.layout_no_rewards);
        mTextReward = mRewardsView.findViewById(R.id.text_reward);
        // Tapping the balance area and tapping the Go button both open the rewards screen.
        mRewardsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoRewardsFragment();
            }
        });

        mGoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoRewardsFragment();
            }
        });

        return cardView;
    }

    @Override
    public void onDashboardPaused() {
        super.onDashboardPaused();
        // Stops balance updates while the dashboard is not shown; onDashboardResumed subscribes
        // again.
        dispose();
    }

    @Override
    public View onActivityCreated(DashboardFragment activity, ViewGroup container) {
        super.onActivityCreated(activity, container);
        RewardsHelper.init(mModel);
        return createView();
    }

    /**
     * Disposes the current subscription if there is one and clears the handle, so a second call
     * does nothing.
     */
    private void dispose() {
        if (savedDisposable != null) {
            savedDisposable.dispose();
        }
        savedDisposable = null;
    }

    @Override
    public void onDashboardResumed() {
        super.onDashboardResumed();
        // Reloaded on each resume so that config changes are in place before the balance arrives.
        config = RewardUtils.getRewardCardConfig(mActivity);

        Observer<RewardBalance> observer = new Observer<RewardBalance>() {
            @Override
            public void onSubscribe(Disposable d) {
                // if subscribing again; dispose of the prior subscription first
                dispose();
                savedDisposable = d;
            }

            @Override
            public void onNext(RewardBalance rewardsBalance) {
                onRewardsBalance(rewardsBalance);
            }

            @Override
            public void onError(Throwable e) {
                CLog.e(TAG, e.getMessage(), e);
                mActivity.showDialog(mActivity.getString(R.string.rewards_card_error_dialog_title),
                        mActivity.getString(R.string.rewards_card_error_dialog_message), false, false);
            }

            @Override
            public void onComplete() {
                // do nothing here.
            }
        };

        // The balance comes from the activity's data cache under the fixed key, delivered to the
        // observer above.
        mActivity.getDataCache().getData(DATA_KEY_REWARDS_BALANCE, 2000L, observer);
    }

    private void gotoRewardsFragment() {
        mActivity.showFragment("RewardsFragment");
    }

    /**
     * Update the views with the current rewards information
     * @param r the rewards response object
     */
    public void onRewardsBalance(RewardBalance r) {
        // The balance text is filled in every time, even when the no-rewards layout ends up shown.
        TextView t = mRewardsView.findViewById(R.id.txt_reward_value);
        t.setText(getRewardBalance(r.balance));
        t.setTypeface(t.getTypeface(), Typeface.BOLD);
        final String rewardsSettings = DwApplication.mClientConfigManager.getString(
                mModel.getContext().getString(R.string.mobile_config_key_rewards_settings));

        // Goal text is built only when the rewards settings config holds non-blank text.
        if (rewardsSettings != null && rewardsSettings.trim().length() > 0) {
            showTextReward();
        }

        // A resource flag can keep the balance layout for a zero balance; otherwise a balance of 0
        // or less shows the no-rewards layout, the Go button and the info text.
        if (mActivity.getResources().getBoolean(R.bool.shouldShowZeroBalanceForNoRewards) || r.balance > 0) {
            mRewardsView.setVisibility(View.VISIBLE);
            mNoRewardsView.setVisibility(View.GONE);
            mGoButton.setVisibility(View.GONE);
            View rewardsInfo = getCardView().findViewById(R.id.txt_rewards_info);
            rewardsInfo.setVisibility(View.GONE);
        } else {
            mRewardsView.setVisibility(View.GONE);
            mNoRewardsView.setVisibility(View.VISIBLE);
            mGoButton.setVisibility(View.VISIBLE);
            View rewardsInfo = getCardView().findViewById(R.id.txt_rewards_info);
            rewardsInfo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the card config again on each call to choose between points and currency, separately
     * from the config field.
     */
    private String getRewardBalance(float rewardBalance) {
        // display rewards as points, instead of local currency.
        RewardCardConfig config = RewardUtils.getRewardCardConfig(mActivity);

        if (config.showRewardsAsPoints) {
            return FrontendUtilities.getRewardBalanceAsPoints(rewardBalance, mActivity);
        } else {
            // default to local currency
            return getFormattedCurrency(rewardBalance);
        }
    }

    private String getFormattedCurrency(float rewardBalance) {
        // A configuration flag picks which of the two currency formatters is used.
        boolean isCurrencyFormattingEnabled = ConfigUtils.isCurrencyFormattingEnabled(mActivity);

        if (isCurrencyFormattingEnabled) {
            return RewardUtils.formatCurrency(mActivity, rewardBalance);
        } else {
            return FrontendUtilities.formatCurrencyWithRewardSettings(mActivity, rewardBalance);
        }
    }

    /**
     * Read the client configuration and populate the text views with the program improvement goal information.
     * This will only modify the text, not the formatting.
     */
    @SuppressWarnings("unused")
    private void showTextReward() {
        final ClientConfiguration clientConfiguration = DwApplication.mClientConfigManager.getActiveConfiguration();
        UserSummary userSummary = mActivity.getModel().getAccountManager().getUserSummary();

        // Without a user summary there is no score, so the goal is skipped and the card visibility
        // is left unchanged.
        if (userSummary == null) {
            return;
        }

        // The score is rounded to the nearest integer before it is compared with the integer
        // thresholds.
        int userDriveScore = Math.round(userSummary.score);

        try {
            // Settings are JSON with a start date, an interval in days and a list of levels, each
            // with score_threshold and reward_amount. The first entry is taken as the lowest level
            // and the last as the highest, so thresholds are read in ascending order.
            String mConfigValue = clientConfiguration.getString("mobileui:rewards_settings");
            JSONObject rewardData = new JSONObject(mConfigValue);
            String programStartDateTime = rewardData.getString("program_start_date_time");
            int rewardIntervalDays = rewardData.getInt("reward_interval_days");
            JSONArray rewardLevels = rewardData.getJSONArray("reward_levels");

            String rewardDate = RewardUtils.calculateRewardDistributeDate(mActivity.getApplicationContext(),
                    programStartDateTime, rewardIntervalDays);
            JSONObject lowestRewardLevel = rewardLevels.getJSONObject(0);
            JSONObject highestRewardLevel = rewardLevels.getJSONObject(rewardLevels.length() - 1);

            int minEndLevel = lowestRewardLevel.getInt("score_threshold");
            int maxEndLevel = highestRewardLevel.getInt("score_threshold");
            int rewardAmountForCurrentLevel = lowestRewardLevel.getInt("reward_amount");
            int maxRewardAmount = highestRewardLevel.getInt("reward_amount");

            // Three outcomes, traced with thresholds 60, 80, 90 and amounts 5, 10, 20. A score of
            // 50 targets 60 for 5 at level 0. A score of 85 targets 90 for 20 at level 1, naming
            // 10 as the amount already reached. A score of 95 is at the top and shows 90 and 20 at
            // level 2.
            if (userDriveScore < minEndLevel) {
                showReward(rewardDate, minEndLevel, rewardAmountForCurrentLevel, 0, -1);
            } else if (userDriveScore < maxEndLevel) {
                // Picks the first adjacent pair whose range contains the score, with the lower end
                // inclusive and the upper end exclusive. Example: with 60, 80, 90, a score of 80
                // matches the pair 80 to 90 and targets 90. With ascending thresholds and a score
                // below the last one, a pair matches before i + 1 passes the end.
                for (int i = 0; i < rewardLevels.length(); i++) {
                    JSONObject currentLevelScoreThreshold = rewardLevels.getJSONObject(i);
                    JSONObject nextLevelScoreThreshold = rewardLevels.getJSONObject(i + 1);

                    int lowerEndLevel = currentLevelScoreThreshold.getInt("score_threshold");
                    int rewardAmountPreviousLevel = currentLevelScoreThreshold.getInt("reward_amount");
                    int upperEndLevel = nextLevelScoreThreshold.getInt("score_threshold");
                    int rewardAmountCurrentLevel = nextLevelScoreThreshold.getInt("reward_amount");

                    if (userDriveScore >= lowerEndLevel && userDriveScore < upperEndLevel) {
                        showReward(rewardDate, upperEndLevel, rewardAmountCurrentLevel, 1, rewardAmountPreviousLevel);
                        break;
                    }
                }
            } else {
                showReward(rewardDate, maxEndLevel, maxRewardAmount, 2, -1);
            }
        } catch (JSONException | ParseException e) {
            // JSON or date parse failures are logged and skip the goal text, but the card is still
            // made visible below.
            CLog.e(TAG, e.getMessage(), null);
        }

        getView().setVisibility(View.VISIBLE);
    }

    private void showReward(String rewardDate, int levelScore, int maxRewardAmount, int i, int previousLevelReward) {
        // When the goal is hidden before the effective date, visibility depends on whether that
        // date has been reached; otherwise it follows the showImprovementGoal flag.
        boolean showImprovementGoal = config.hideImprovementGoalBeforeEffectiveDate
                ? RewardUtils.isEffectiveDateReached(mActivity) : config.showImprovementGoal;

        mTextReward.setVisibility(showImprovementGoal ? View.VISIBLE : View.GONE);

        if (!config.showImprovementGoal) {
            return;
        }

        Spanned stringSp = null;
        String rewardValue = getRewardBalance(maxRewardAmount);
        // An empty score metric name selects the plain string variants; a non-empty name selects
        // the variants that include it.
        String client = RewardUtils.getRewardScoreMetric(mActivity);

        if (i == 0) {
            String rewardString;
            if (client.isEmpty()) {
                rewardString = mActivity.getString(R.string.reward_lowest, levelScore, rewardValue, rewardDate);
            } else {
                rewardString = mActivity.getString(R.string.reward_sub_lowest, client, levelScore, rewardValue, rewardDate);
            }
            stringSp = isLocaleLanguageEnglish() ? getRewardText(rewardString, levelScore, rewardValue) :
                    new SpannableStringBuilder(rewardString);
        }
        // Unlike levels 0 and 2, level 1 also formats the previous level's reward, and that amount
        // is highlighted too.
        if (i == 1) {
            String previousReward = getRewardBalance(previousLevelReward);
            String rewardString;
            if (client.isEmpty()) {
                rewardString = mActivity.getString(R.string.reward_middle, previousReward, levelScore, rewardValue, rewardDate);
            } else {
                rewardString = mActivity.getString(R.string.reward_sub_middle,
                        previousReward, client, levelScore, rewardValue, rewardDate);
            }
            stringSp = isLocaleLanguageEnglish() ? getMiddleRewardString(rewardString, levelScore, rewardValue,
                    previousReward) : new SpannableStringBuilder(rewardString);
        }

        if (i == 2) {
            String rewardString;
            if (client.isEmpty()) {
                rewardString = mActivity.getString(R.string.reward_highest, levelScore, rewardValue, rewardDate);
            } else {
                rewardString = mActivity.getString(R.string.reward_sub_highest,
                        client, levelScore, rewardValue, rewardDate);
            }
            stringSp = isLocaleLanguageEnglish() ? getRewardText(rewardString, levelScore, rewardValue) :
                    new SpannableStringBuilder(rewardString);
        }

        // stringSp stays null when the level is not 0, 1 or 2
        mTextReward.setText(stringSp, TextView.BufferType.SPANNABLE);
    }

    /**
     * Compares only the language code, so any English region, such as en-GB or en-US, counts.
     */
    public boolean isLocaleLanguageEnglish() {
        String languageString = Locale.getDefault().getLanguage();
        String enLanguageString = Locale.ENGLISH.getLanguage();
        return languageString.equals(enLanguageString);
    }

    /**
     * In English text, highlights the keyword before the target score together with the score,
     * plus everything from the last occurrence of the reward value to the end of the string,
     * making both bold and 1.3 times larger. "above" is preferred, then "to" when the string has
     * no " at ", then "at"; if none matches, no spans are added. Example: in "Improve to 80 to
     * earn $10", "to 80" starts at 8, so start is 11, end is 13, and the first span covers 8 to
     * 13.
     */
    private Spanned getRewardText(String rewardString, int levelScore, String rewardValue) {
        SpannableStringBuilder stringSp = new SpannableStringBuilder(rewardString);

        String highlightText;
        int start, end;
        if (rewardString.contains("above")) {
            highlightText = "above";
        } else {
            if (rewardString.contains("to") && !rewardString.contains(" at ")) {
                highlightText = "to";
            } else {
                if (rewardString.contains(" at ")) {
                    highlightText = "at";
                } else {
                    highlightText = null;
                }
            }
        }
        String aboveText;
        if (highlightText != null) {
            aboveText = highlightText + " " + levelScore;
            start = rewardString.lastIndexOf(aboveText) + highlightText.length() + 1;
            end = start + String.valueOf(levelScore).length();
            stringSp.setSpan(new StyleSpan(Typeface.BOLD), start - highlightText.length() - 1,
                    end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            stringSp.setSpan(new RelativeSizeSpan((float) 1.3), start - highlightText.length() - 1,
                    end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            stringSp.setSpan(new StyleSpan(Typeface.BOLD), rewardString.lastIndexOf(rewardValue),
                    rewardString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            stringSp.setSpan(new RelativeSizeSpan((float) 1.3), rewardString.lastIndexOf(rewardValue),
                    rewardString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return stringSp;
    }

    private Spanned getMiddleRewardString(String rewardString, int levelScore, String rewardValue, String previousReward) {
        // Starts from the base highlighting, then adds bold and enlarged spans from the first
        // occurrence of the previous reward, covering its text and the one character after it.
        SpannableStringBuilder stringSp = new SpannableStringBuilder(getRewardText(rewardString, levelScore, rewardValue));
        int middleStart = stringSp.toString().indexOf(previousReward);
        int middleEnd = previousReward.length() + middleStart + 1;
        stringSp.setSpan(new StyleSpan(Typeface.BOLD), middleStart,
                middleEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        stringSp.setSpan(new RelativeSizeSpan((float) 1.3), middleStart,
                middleEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return stringSp;
    }
}
