/*
 * Shows the user's reward balance, progress toward score-based reward levels from configuration,
 * and a catalogue of redeemable brands, then walks the user through choosing a brand, choosing a
 * value and confirming a claim. onActivityCreated binds the views, builds one tab per allowed
 * reward type and registers the three endpoints. onResume resets to the brand grid and requests
 * the balance and the catalogue; the balance reply in turn drives the level display. Picking a
 * brand swaps the RecyclerView to a list of values, and picking a value opens either an email
 * prompt, whose saved profile comes back over the bus, or the confirmation dialog that posts the
 * claim. mBalance, mSelectedTab, mState and the chosen value and brand are shared by the adapters,
 * holders and dialogs, and a successful claim calls onResume to return to the grid.
 */
package com.talvario.drivewell.cards.new_reward;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.app.AlertDialog;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.RewardsHelper;
import com.talvario.drivewell.app.DwApplication;
import com.talvario.drivewell.app.DwFragment;
import com.talvario.drivewell.app.PassThroughManager;
import com.talvario.drivewell.app.configuration.ClientConfiguration;
import com.talvario.drivewell.types.LoginIdentifier;
import com.talvario.drivewell.types.RewardCardConfig;
import com.talvario.drivewell.types.v2.ClaimRewardRequest;
import com.talvario.drivewell.types.v2.ClaimRewardResponse;
import com.talvario.drivewell.types.v2.GetRewardsBalanceV2Response;
import com.talvario.drivewell.types.v2.GetRewardsSpecV2Response;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.drivewell.util.FrontendUtilities;
import com.talvario.drivewell.util.RewardUtils;
import com.talvario.sdk.CLog;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AppAnalyticsScreen;
import com.talvario.sdk.types.AppAnalyticsScreenDefault;
import com.talvario.sdk.types.Profile;
import com.talvario.sdk.types.UserSummary;
import com.talvario.sdk.util.EmailUtils;
import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.Picasso;

import com.squareup.otto.Subscribe;

import io.reactivex.Observer;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewRewardFragment extends DwFragment {
    /**
     * Positions of the three brand groups that RewardsAdapter first builds, one per recognised
     * reward type, before it reorders them to follow the configured tab order.
     */
    public static final int GIFT_CARD_INDEX = 0;
    public static final int DONATION_INDEX = 1;
    public static final int CASH_EQUIVALENT_INDEX = 2;
    /**
     * Value limits for brands whose first item is VARIABLE_VALUE. BrandAdapter offers 5, 10 and so
     * on in steps of 5 up to 50, and puts 2.5 first when the item's minimum is at or below
     * MIN_REWARD_VALUE.
     */
    public static final float ALT_MIN_REWARD_VALUE = 5;
    public static final float MAX_VARIABLE_REWARD_VALUE = 50;
    public static final float VARIABLE_REWARD_VALUE_INCREMENT = 5;
    public static final float MIN_REWARD_VALUE = 2.5f;
    public RewardCardConfig rewardCardConfig;


    /**
     * Screen states. onBrandSelected sets STATE_SELECT_VALUE and onResume sets STATE_LIST_REWARDS;
     * onBackPressed acts only in STATE_SELECT_VALUE.
     */
    public static final int STATE_LIST_REWARDS = 0;
    public static final int STATE_SELECT_VALUE = 1;
    public static final int STATE_CONFIRM_REWARD = 2;


    public static final String TAG = "RewardsFragment";

    /**
     * Analytics screen, logged as shown in onResume and as hidden in onPause.
     */
    public AppAnalyticsScreen SCREEN = AppAnalyticsScreenDefault.REWARDS;

    /**
     * Width-to-height ratio that setImageViewDimensions uses for brand images.
     */
    public static final float GOLDEN_RATIO = 1.618f;

    public RecyclerView mListView;
    public TextView mGeneralTerms;
    public RewardsAdapter mAdapter;
    public TextView mBalanceView;
    public TextView endDate;
    public TextView mTextReward;
    public LinearLayout mRewardLyt;


    public int mState;

    public Profile mProfile;

    /**
     * Last balance received from the server. Until the first reply arrives, every threshold
     * comparison in the holders uses 0.
     */
    public float mBalance = 0;

    /**
     * Holds whichever dialog is open for the chosen value, either the email prompt or the
     * confirmation, so onResume can dismiss it and processProfileChanges can replace it.
     */
    public AppCompatDialogFragment mSelectedValueDialog;
    /**
     * Value and brand last picked in onValueSelected. processProfileChanges needs both to reopen
     * the confirmation after the email is saved.
     */
    public ValueToken mChosenVT;
    public GetRewardsSpecV2Response.Brand mChosenBrand;

    public RewardProgressView rewardProgressView;

    public static NewRewardFragment newInstance() {
        return new NewRewardFragment();
    }

    /**
     * Static, so a URL picked for a brandKey is reused by every later call with that key, in every
     * instance.
     */
    public static Map<String, String> brandKey2imageUrl = new HashMap<>();

    /**
     * Reward type keys from configuration, in tab order. Both the tab labels and the adapter group
     * order follow this array.
     */
    public String[] allowedRewardTypes;

    public TabLayout mTabLayout;

    public static final String VALUE_TYPE_FIXED = "FIXED_VALUE";
    public static final String VALUE_TYPE_VARIABLE = "VARIABLE_VALUE";

    /**
     * Number of groups RewardsAdapter starts with, one for each of the three index constants
     * above.
     */
    public static final int TAB_COUNT = 3;

    public static int mImageWidthDp = 200;  // set in onActivityCreated
    public static float mDpScale;                   // set in onActivityCreated
    public final int MAX_IMAGE_WIDTH = 300;

    /**
     * Index of the selected tab. It is used directly as the index into RewardsAdapter.mBrands, so
     * tabs and groups must stay aligned.
     */
    public int mSelectedTab = 0;

    //region Static UI helpers
    public static String getImageUrl(GetRewardsSpecV2Response.Brand brand) {
        // look up image using cached mapping
        if (!brandKey2imageUrl.containsKey(brand.brandKey)) {
            // first try for highest resolution (hard-coded 1200)
            String imageUrl = null;
            // Keeps the last entry whose key starts with "1200", or the first entry if no key
            // does, in the map's iteration order. For keys "300x200" then "1200x800", the second
            // URL wins.
            for (Map.Entry<String, String> imageMap : brand.imageUrls.entrySet()) {
                // add if imageUrl is null or map starts with 1200
                if (imageUrl == null || imageMap.getKey().startsWith("1200")) {
                    imageUrl = imageMap.getValue();
                }
            }
            // An empty imageUrls map caches null for the brand, and later calls return that null
            // from the cache.
            brandKey2imageUrl.put(brand.brandKey, imageUrl);
        }
        return brandKey2imageUrl.get(brand.brandKey);
    }

    /**
     * Chooses points or currency text according to the reward card configuration;
     * getFormattedCurrency handles the currency case.
     */
    public static String getRewardBalance(float balance, Context context) {
        RewardCardConfig rewardCardConfig = RewardUtils.getRewardCardConfig(context);
        if (rewardCardConfig.showRewardsAsPoints) {
            return FrontendUtilities.getRewardBalanceAsPoints(balance, context);
        } else {
            return getFormattedCurrency(balance, context);
        }
    }

    /**
     * Removes only paragraph tags, in upper or lower case, so Html.fromHtml does not add paragraph
     * spacing; all other tags pass through.
     */
    public static String getNoHtmlParagraphs(String html) {
        html = html.replace("<P>", "");
        html = html.replace("</P>", "");
        html = html.replace("<p>", "");
        html = html.replace("</p>", "");
        return html;
    }

    /**
     * Width in pixels is the dp width times the screen density, and height is that width divided
     * by 1.618. With 180 dp at density 2 this gives 360 by 222. Before onActivityCreated sets
     * mDpScale it is 0, so both sizes come out as 0.
     */
    public static void setImageViewDimensions(View view) {
        view.getLayoutParams().width = (int) (mImageWidthDp * mDpScale);
        view.getLayoutParams().height = (int) (view.getLayoutParams().width / GOLDEN_RATIO);
    }

    /**
     * The formatter depends on a configuration flag: RewardUtils when currency formatting is
     * enabled, the reward-settings formatter otherwise.
     */
    public static String getFormattedCurrency(float balance, Context context) {
        if (ConfigUtils.isCurrencyFormattingEnabled(context)) {
            return RewardUtils.formatCurrency(context, balance);
        } else {
            return FrontendUtilities.formatCurrencyWithRewardSettings(context, balance);
        }
    }
    //endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout and title resource ids are stored in base fragment fields rather than inflated
        // here.
        mLayoutResId = R.layout.fragment_new_reward;
        mTitleResId = R.string.menu_rewards;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        rewardProgressView = (RewardProgressView) mFragmentView.findViewById(R.id.reward_view);
        endDate = (TextView) mFragmentView.findViewById(R.id.end_date);
        mTextReward = (TextView) mFragmentView.findViewById(R.id.text_reward);
        mRewardLyt = (LinearLayout) mFragmentView.findViewById(R.id.reward_lyt);

        RewardsHelper.init(getModel());
        rewardCardConfig = RewardUtils.getRewardCardConfig(mActivity);

        // Hiding before the effective date takes precedence over showProgressBar.
        boolean hideProgress = false;
        // When hideProgressBarBeforeEffectiveDate is set, it decides alone and showProgressBar is
        // not consulted. shouldShowProgressBar applies the same rule when data arrives.
        if (rewardCardConfig.hideProgressBarBeforeEffectiveDate) {
            if (!RewardUtils.isEffectiveDateReached(mActivity))
            {
                hideProgress = true;
            }
        }else if (!rewardCardConfig.showProgressBar){
            hideProgress = true;
        }

        if (hideProgress)
            mFragmentView.findViewById(R.id.reward_progress_view).setVisibility(View.GONE);

        // init
        mListView = (RecyclerView) mFragmentView.findViewById(R.id.rewards_list);
        mBalanceView = (TextView) mFragmentView.findViewById(R.id.rewards_point_balance);
        mBalanceView.setTypeface(mBalanceView.getTypeface(), Typeface.BOLD);
        // Starts with an empty adapter that displayRewards later replaces. allowedRewardTypes is
        // still unset at this point, so this adapter keeps its three groups in index order.
        mAdapter = new RewardsAdapter(mActivity, new ArrayList<GetRewardsSpecV2Response.Brand>());
        mGeneralTerms = (TextView) mFragmentView.findViewById(R.id.rewards_general_terms);
        // max image width is 300
        mImageWidthDp = getResources().getConfiguration().screenWidthDp / 2;
        if (mImageWidthDp > MAX_IMAGE_WIDTH) {
            mImageWidthDp = MAX_IMAGE_WIDTH;
        }
        mDpScale = getResources().getDisplayMetrics().density;
        mTabLayout = (TabLayout) mFragmentView.findViewById(R.id.rewards_tabs);
        allowedRewardTypes = rewardCardConfig.allowedRewardTypes;
        // One tab per allowed type, in configuration order. The tab position later selects the
        // matching group in RewardsAdapter.
        for (String rewardType : allowedRewardTypes) {
            rewardType = RewardUtils.getRewardDisplayType(mActivity, rewardType);
            mTabLayout.addTab(mTabLayout.newTab().setText(rewardType));
        }

        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Changing tab only moves the index. The adapter then reads a different group
                // through mSelectedTab.
                mSelectedTab = tab.getPosition();
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Maps each endpoint path to its response class. The balance, catalogue and claim requests
        // later name only the response class.
        PassThroughManager.mManager.registerEndpoint(
                new PassThroughManager.EndpointConfiguration("/mobile/v3/get_rewards_balance_v2", GetRewardsBalanceV2Response.class));
        PassThroughManager.mManager.registerEndpoint(
                new PassThroughManager.EndpointConfiguration("/mobile/v3/get_rewards_spec_v2", GetRewardsSpecV2Response.class));
        PassThroughManager.mManager.registerEndpoint(
                new PassThroughManager.EndpointConfiguration("/mobile/v3/claim_reward_v2", ClaimRewardResponse.class));

        if (isFirstDriveRewardDialogEnabled()) {
            requestRewardBalance("FIRST_DRIVE_REWARD");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        analyticsLogger.logAnalytics(SCREEN, true);
        // onResume also serves as a reset, called from onBackPressed and after a claim. It
        // dismisses any leftover dialog and returns the screen to the brand grid.
        if (mSelectedValueDialog != null) {
            mSelectedValueDialog.dismiss();
            mSelectedValueDialog = null;
        }
        // Passing null shows the general terms, which onBrandSelected hides.
        showBrandHeader(null);
        displayBalance();
        // fetchRewards reuses mCachedResponse when it is set, so resets that do not pass through
        // onPause do not fetch the catalogue again.
        fetchRewards();

        mState = STATE_LIST_REWARDS;
        // The isRegistered flag keeps repeated onResume calls from registering the same subscriber
        // twice with the bus.
        if (!mBaseSubscriber.isRegistered) {
            BusProvider.getInstance().register(mBaseSubscriber);
            mBaseSubscriber.isRegistered = true;
        }

        // Requested after the subscriber is registered, so a Profile posted in reply can reach
        // processProfileChanges.
        mModel.getAccountManager().loadProfile();
    }

    @Override
    public void onPause() {
        super.onPause();
        analyticsLogger.logAnalytics(SCREEN, false);
        // Clearing the cache makes the next resume after a pause fetch a fresh catalogue.
        mCachedResponse = null;
        if (mBaseSubscriber.isRegistered) {
            BusProvider.getInstance().unregister(mBaseSubscriber);
            mBaseSubscriber.isRegistered = false;
        }
    }

    @Override
    public boolean onBackPressed() {
        // Going back from the value list rebuilds the grid through onResume and consumes the
        // press. In the grid state it returns false, so the caller handles the press.
        if (mState == STATE_SELECT_VALUE) {
            // pop current card
            onResume();
            return true;
        }
        return false;
    }

    //region BaseSubscriber
    public BaseSubscriber mBaseSubscriber = new BaseSubscriber();

    /**
     * Bus subscriber kept as a separate object so its registration can be switched on and off with
     * the fragment's resume and pause.
     */
    public class BaseSubscriber {
        public boolean isRegistered = false;

        @Subscribe
        public void onProfileChanged(Profile profile) {
            processProfileChanges(profile);
        }
    }

    //endregion

    //region Rewards Dialogs

    // region RewardsSaveEmailDialog
    public static class RewardsSaveEmailDialog extends AppCompatDialogFragment {
        /**
         * Email prompt shown before a claim when an SMS login has no valid email on file. Saving
         * sets mProfile.email and pushes the profile; the dialog then waits for
         * processProfileChanges to replace it with RewardsDialog.
         */
        public static final String TAG = "RewardsSaveEmailDialog";
        public EditText savedEmail;
        public NewRewardFragment fragment;
        /**
         * Set once a valid email is submitted, so further taps do not push the profile again.
         */
        public boolean mIsClaiming = false;

        static public RewardsSaveEmailDialog newInstance(NewRewardFragment fragment) {
            RewardsSaveEmailDialog d = new RewardsSaveEmailDialog();
            d.fragment = fragment;
            return d;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Resources res = getContext().getResources();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View view = getActivity().getLayoutInflater().inflate(R.layout.rewards_save_email_dialog, null);

            builder.setView(view);
            TextView tv = new TextView(getActivity());
            tv.setText(R.string.rewards_save_email_title);
            tv.setPadding(20, 20, 20, 20);
            tv.setGravity(Gravity.LEFT);
            tv.setTextColor(res.getColor(R.color.rewards_card_bar_text_color));
            tv.setBackgroundColor(res.getColor(R.color.main_color));
            tv.setTextSize(20);
            builder.setCustomTitle(tv);

            // A null listener here, with the button's own listener attached in onShow, keeps the
            // dialog from closing on tap, so invalid input leaves it open.
            builder.setPositiveButton(R.string.rewards_save_email_positive, null);

            final AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialogInterface) {
                    final ProgressBar loading = (ProgressBar) dialog.findViewById(R.id.rewards_loading);

                    Button saveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    saveButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // The text is trimmed before the emptiness check, the validity check
                            // and saving. Empty or invalid input is ignored without a message.
                            if (!mIsClaiming) {
                                if (!TextUtils.isEmpty(savedEmail.getText().toString().trim()) &&
                                        EmailUtils.isValidEmail(savedEmail.getText().toString().trim())) {
                                    mIsClaiming = true;
                                    loading.setVisibility(View.VISIBLE);
                                    // mProfile is non-null here, because checkIfEmailNeeded
                                    // returns false for a null profile and this dialog is then
                                    // never opened. The profile is changed in place before it is
                                    // pushed.
                                    fragment.mProfile.email = savedEmail.getText().toString().trim();
                                    fragment.mModel.getAccountManager().pushProfile(fragment.mProfile, null);
                                    fragment.hideSoftKeyboard();
                                }

                            }

                        }

                    });

                    Window dialogWindow = dialog.getWindow();
                    dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
                    // Looked up in onShow, once the dialog's views exist. Clicks come later, so
                    // the save listener above finds it set.
                    savedEmail = (EditText) dialog.findViewById(R.id.rewards_email);

                }

            });
            return dialog;

        }
    }
    // endregion

    // region RewardsDialog
    public static class RewardsDialog extends AppCompatDialogFragment {
        /**
         * Confirmation dialog for the chosen value and brand. Continue posts the claim, and either
         * outcome closes the dialog.
         */
        public static final String TAG = "RewardsDialog";
        public ValueToken mValueToken;
        public GetRewardsSpecV2Response.Brand mBrand;
        public NewRewardFragment mFragment;
        /**
         * Blocks duplicate claims while the request is in flight; both the success and the error
         * callback clear it.
         */
        public boolean mIsClaiming = false;

        static public RewardsDialog newInstance(NewRewardFragment fragment, ValueToken valueToken, GetRewardsSpecV2Response.Brand brand) {
            RewardsDialog d = new RewardsDialog();
            d.mValueToken = valueToken;
            d.mBrand = brand;
            d.mFragment = fragment;
            return d;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Resources res = getContext().getResources();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View view = getActivity().getLayoutInflater().inflate(R.layout.rewards_dialog_confirm, null);
            builder.setView(view);
            TextView tv = new TextView(getActivity());
            // The title is the brand name followed by the label of the currently selected tab.
            tv.setText(mBrand.brandName + " " + mFragment.mTabLayout.getTabAt(mFragment.mSelectedTab).getText());
            tv.setPadding(20, 20, 20, 20);
            tv.setGravity(Gravity.LEFT);
            tv.setTextColor(res.getColor(R.color.rewards_card_bar_text_color));
            tv.setBackgroundColor(res.getColor(R.color.main_color));
            tv.setTextSize(20);
            builder.setCustomTitle(tv);

            // Same pattern as the email dialog: the real handler is attached in onShow, so a tap
            // starts the claim without closing the dialog.
            builder.setPositiveButton(R.string.Continue, null);

            // Cancel keeps the default behaviour and only closes the dialog.
            builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    final ProgressBar loading = (ProgressBar) dialog.
                            findViewById(R.id.rewards_loading);

                    Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    okButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            if (!mIsClaiming) {
                                mIsClaiming = true;
                                loading.setVisibility(View.VISIBLE);
                                claim(dialog, loading);
                            }

                        }
                    });

                    Window dialogWindow = dialog.getWindow();
                    dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
                    ImageView selectedImage = (ImageView) dialog.findViewById(R.id.rewards_selected_image);
                    // Sizes the image like the grid items before Picasso loads the brand's cached
                    // URL into it.
                    setImageViewDimensions(selectedImage);
                    Picasso picasso = Picasso.with(getContext());
                    picasso.load(getImageUrl(mBrand)).into(selectedImage, null);
                    TextView selectedValue = (TextView)
                            dialog.findViewById(R.id.rewards_selected_value_selected);
                    selectedValue.setText(Html.fromHtml(String.format(Locale.US,
                            getString(R.string.rewards_selected_value),
                            getFormattedCurrency(mValueToken.value, getContext()))));

                    TextView selectedValueNewBalance = (TextView)
                            dialog.findViewById(R.id.rewards_selected_new_balance);
                    // Shows the balance after the claim without changing it; a balance of 30 and a
                    // value of 10 display as 20.
                    selectedValueNewBalance.setText(Html.fromHtml(String.format(Locale.US,
                            getString(R.string.rewards_selected_new_balance),
                            getRewardBalance(mFragment.mBalance - mValueToken.value, getContext()))));

                    TextView selectedInfo = (TextView) dialog.findViewById(R.id.rewards_selected_info);
                    // Description and disclaimer are HTML with paragraph tags stripped;
                    // LinkMovementMethod makes their links tappable.
                    selectedInfo.setText(Html.fromHtml(getNoHtmlParagraphs(mBrand.description)));
                    selectedInfo.setMovementMethod(LinkMovementMethod.getInstance());

                    TextView selectedRestrictions = (TextView)
                            dialog.findViewById(R.id.rewards_selected_restrictions);
                    selectedRestrictions.setText(Html.fromHtml(getNoHtmlParagraphs(mBrand.disclaimer)));
                    selectedRestrictions.setMovementMethod(LinkMovementMethod.getInstance());

                }
            });
            return dialog;
        }

        private void claim(AlertDialog dialog, ProgressBar loading) {
            CLog.i(TAG, "claim rewardName=" + mBrand.items.get(0).rewardName + " value=" + mValueToken.value + " balance=" + mFragment.mBalance);
            // Sends the value's token, its value and the fragment's current mBalance. Both
            // callbacks clear the guard, hide the spinner and close the dialog before reporting
            // the result.
            PassThroughManager.mManager.
                    postAppServerData(ClaimRewardResponse.class,
                            new ClaimRewardRequest(mValueToken.token, mValueToken.value, mFragment.mBalance),
                            null, null,
                            new Observer<ClaimRewardResponse>() {
                                @Override
                                public void onError(Throwable e) {
                                    mIsClaiming = false;
                                    loading.setVisibility(View.GONE);
                                    dialog.dismiss();
                                    CLog.e(TAG, "claim reward failed " + e.getMessage(), null);
                                    mFragment.showGenericFailure();
                                }

                                @Override
                                public void onSubscribe(io.reactivex.disposables.Disposable d) {

                                }

                                @Override
                                public void onNext(ClaimRewardResponse response) {
                                    mIsClaiming = false;
                                    loading.setVisibility(View.GONE);
                                    dialog.dismiss();
                                    mFragment.mActivity.showDialog(R.string.rewards_confirm_success_title, R.string.rewards_confirm_success_body, true);
                                    CLog.i(TAG, "claim succeeded balance=" + response.balance);
                                    // The balance from the response replaces the local one.
                                    // onResume then resets to the grid and requests a fresh
                                    // balance, while the catalogue comes from the cache because
                                    // onPause has not run.
                                    mFragment.mBalance = response.balance;
                                    mFragment.mBalanceView.setText(getRewardBalance(response.balance, getContext()));
                                    mFragment.onResume();
                                }

                                @Override
                                public void onComplete() {

                                }
                            });
        }
    }
    // endregion

    //endregion

    //region Profile
    private boolean checkIfEmailNeeded() {
        // Decides whether to ask for an email before confirming; only the SMS login type needs
        // one. A null profile returns false and goes straight to the confirmation.
        final LoginIdentifier loginIdentifier = LoginIdentifier.identifierFrom(
                getResources().getInteger(R.integer.loginIdentifierType));

        if (mProfile == null) {
            CLog.i(TAG, "Attempting to redeem reward with null profile");
            return false;
        }

        if (loginIdentifier == LoginIdentifier.SMS) {
            if (mProfile.email == null || !EmailUtils.isValidEmail(mProfile.email)) {
                CLog.d(TAG, "No valid e-mail on file; prompting user for e-mail address");
                return true;
            }
        }

        return false;
    }

    public void processProfileChanges(Profile profile) {
        CLog.d(TAG, "onProfileChanged: " + profile);
        // Only successful or cached profiles are kept; any other profile is logged and ignored.
        if (profile.isSuccess || profile.isCached()) {
            mProfile = profile;
            // When a value is waiting, the open dialog is replaced by a fresh RewardsDialog. This
            // reopens the confirmation after the email is saved, and also rebuilds the
            // confirmation if a profile arrives while it is open.
            if (mSelectedValueDialog != null && mChosenBrand != null && mChosenVT != null) {
                mSelectedValueDialog.dismiss();
                mSelectedValueDialog = RewardsDialog.newInstance(this, mChosenVT, mChosenBrand);
                mSelectedValueDialog.show(mActivity.getSupportFragmentManager(), RewardsDialog.TAG);
            }
        }
    }
    //endregion

    //region UI helpers
    private void displayBalance() {
        // Requests the balance. On a reply it stores mBalance, shows it, and uses the user summary
        // score to drive the level text and progress. Errors are only logged, and the previous
        // balance stays.
        PassThroughManager.mManager.
                requestAppServerData(GetRewardsBalanceV2Response.class, new Observer<GetRewardsBalanceV2Response>() {
                    @Override
                    public void onError(Throwable e) {
                        CLog.i(TAG, "get_rewards_balance_v2 failed " + e.getMessage());
                    }

                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable d) {
                    }

                    @Override
                    public void onNext(GetRewardsBalanceV2Response response) {
                        CLog.v(TAG, "response=" + response);
                        mBalance = response.balance;
                        mBalanceView.setText(getRewardBalance(response.balance, getContext()));
                        UserSummary userSummary = mActivity.getModel().getAccountManager().
                                getUserSummary();
                        // The score is rounded half up before use, so 72.5 becomes 73.
                        showRewardsScore(Math.round(userSummary.score));
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Builds the goal sentence. currentStatus 0 means below the first level, 1 means between
     * levels, and 2 means at or above the last level. leftPreAmount, the amount already reached,
     * is used only for status 1 and is -1 otherwise.
     */
    private void showReward(String endDateStr, int improvementNeeded, int amount, int currentStatus, int leftPreAmount) {
        Spanned textReward = null;

        String formattedAmount;
        if (ConfigUtils.isCurrencyFormattingEnabled(mActivity)) {
            formattedAmount = RewardUtils.formatCurrency(mActivity, amount);
        } else {
            formattedAmount = FrontendUtilities.formatCurrencyWithRewardSettings(mActivity, amount);
        }


        // Same precedence as the progress bar: with hideImprovementGoalBeforeEffectiveDate set,
        // showImprovementGoal is not consulted.
        boolean enableReward = false;
        if (rewardCardConfig.hideImprovementGoalBeforeEffectiveDate) {
            if (RewardUtils.isEffectiveDateReached(mActivity))
                enableReward = true;
        } else if (rewardCardConfig.showImprovementGoal)
            enableReward = true;

        if (enableReward) {
            String scoreMetric = RewardUtils.getRewardScoreMetric(mActivity);

            if (currentStatus == 0) {
                // An empty score metric picks the plain string; otherwise the metric name goes
                // into the sentence as well.
                if (scoreMetric.isEmpty()) {
                    textReward = getRewardText(mActivity.getString(R.string.reward_lowest,
                            improvementNeeded,
                            formattedAmount,
                            endDateStr), improvementNeeded, formattedAmount);
                } else {
                    textReward = getRewardText(mActivity.getString(R.string.reward_sub_lowest,
                            scoreMetric,
                            improvementNeeded,
                            formattedAmount,
                            endDateStr), improvementNeeded, formattedAmount);
                }
            } else if (currentStatus == 1) {
                // The amount already earned is formatted with the same currency rule as the goal
                // amount, so getMiddleRewardString can find it in the text.
                String formattedLowPreReward;
                if (ConfigUtils.isCurrencyFormattingEnabled(mActivity)) {
                    formattedLowPreReward = RewardUtils.formatCurrency(mActivity, leftPreAmount);
                } else {
                    formattedLowPreReward = FrontendUtilities.formatCurrencyWithRewardSettings(
                            mActivity, leftPreAmount);
                }

                if (scoreMetric.isEmpty()) {
                    textReward = getMiddleRewardString(mActivity.getString(R.string.reward_middle,
                            formattedLowPreReward,
                            improvementNeeded,
                            formattedAmount,
                            endDateStr), improvementNeeded, formattedAmount, formattedLowPreReward);
                } else {
                    textReward = getMiddleRewardString(mActivity.getString(R.string.reward_sub_middle,
                            formattedLowPreReward,
                            scoreMetric,
                            improvementNeeded,
                            formattedAmount,
                            endDateStr), improvementNeeded, formattedAmount, formattedLowPreReward);
                }
            } else if (currentStatus == 2) {
                if (scoreMetric.isEmpty()) {
                    textReward = getRewardText(mActivity.getString(R.string.reward_highest,
                            improvementNeeded,
                            formattedAmount,
                            endDateStr), improvementNeeded, formattedAmount);
                } else {
                    textReward = getRewardText(mActivity.getString(R.string.reward_sub_highest,
                            scoreMetric,
                            improvementNeeded,
                            formattedAmount,
                            endDateStr), improvementNeeded, formattedAmount);
                }
            }

            mTextReward.setVisibility(View.VISIBLE);
            mTextReward.setText(textReward, TextView.BufferType.SPANNABLE);
        } else
            mTextReward.setVisibility(View.GONE);

    }

    /**
     * Applies getRewardText's styling, then bolds and enlarges the first occurrence of the
     * already-earned amount.
     */
    private Spanned getMiddleRewardString(String original,
                                          int improvementNeeded,
                                          String amount,
                                          String formattedLowPreReward) {
        SpannableStringBuilder builder = new SpannableStringBuilder(getRewardText(original, improvementNeeded, amount));

        String plainText = builder.toString();

        int index = plainText.indexOf(formattedLowPreReward);
        int endIndex = formattedLowPreReward.length();
        // The span covers the amount plus one more character; for "$10" at index 12 it runs from
        // 12 to 16.
        builder.setSpan(new StyleSpan(Typeface.BOLD), index, index + endIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new RelativeSizeSpan(1.3f), index, index+endIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return builder;
    }


    /**
     * Applies bold and 1.3x size to the threshold phrase and to everything from the amount to the
     * end of the text. The anchor word is "above" if present. Otherwise it is "to" when the text
     * contains "to" but not " at ", or "at" when it contains " at ". With none of these, the text
     * is returned unstyled. The "to" test matches those letters anywhere, not only as a word.
     */
    private Spanned getRewardText(String original,
                                  int improvementNeeded,
                                  String amount) {
        SpannableStringBuilder builder = new SpannableStringBuilder(original);
        String suffix = "above";
        if (!original.contains(suffix)) {
            if (original.contains("to") && !original.contains(" at ")) {
                suffix = "to";
            } else if (original.contains(" at ")) {
                suffix = "at";
            } else {
                suffix = null;
            }
        }

        if (suffix != null) {
            String plainText = builder.toString();

            // Finds the last occurrence of the anchor, a space and the threshold. "above 80" gives
            // a span of 5 + 1 + 2 = 8 characters.
            int index = plainText.lastIndexOf(suffix + " " + improvementNeeded);
            int endIndex = index + suffix.length() + 1 + String.valueOf(improvementNeeded).length();
            builder.setSpan(new StyleSpan(Typeface.BOLD), index, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new RelativeSizeSpan(1.3f), index, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Runs from the last occurrence of the formatted amount to the end, so any text after
            // the amount, such as an end date, is styled too.
            index = plainText.lastIndexOf(amount);
            endIndex = plainText.length();

            builder.setSpan(new StyleSpan(Typeface.BOLD), index, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new RelativeSizeSpan(1.3f), index, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }


        return builder;
    }

    /**
     * The level text is always refreshed; the progress bar only when configuration allows it.
     */
    private void showRewardsScore(int score) {
        showRewardLevels(score);

        if (shouldShowProgressBar())
            rewardProgressView.showRewardProgress(score);
    }

    /**
     * When hideProgressBarBeforeEffectiveDate is set, this is true only after the effective date;
     * otherwise it follows showProgressBar.
     */
    public boolean shouldShowProgressBar() {
        if (rewardCardConfig.hideProgressBarBeforeEffectiveDate) {
            if (RewardUtils.isEffectiveDateReached(mActivity))
                return true;
            else
                return false;
        } else
            return rewardCardConfig.showProgressBar;
    }

    /**
     * Reads the reward settings JSON from the active client configuration: a start date-time, an
     * interval in days, and an array of levels with score_threshold and reward_amount. A missing
     * key or a date that fails to parse is logged and ends the method, leaving the later views
     * unchanged.
     */
    private void showRewardLevels(float score) {
        ClientConfiguration clientConfiguration = DwApplication.mClientConfigManager.getActiveConfiguration();

        JSONObject rewardSettings = null;
        try {
            String mobileSettings = clientConfiguration.getString("mobileui:rewards_settings");
            rewardSettings = new JSONObject(mobileSettings);

            String startDateTime = rewardSettings.getString("program_start_date_time");
            int rewardIntervalDays = rewardSettings.getInt("reward_interval_days");
            JSONArray rewardLevels = rewardSettings.getJSONArray("reward_levels");

            // The levels go to the progress view before the end date is computed, so a date parse
            // failure still leaves them displayed.
            showRewardsAmount(rewardLevels, score);
            String endDateStr = RewardUtils.calculateRewardDistributeDate(getContext(),
                    startDateTime,
                    rewardIntervalDays);
            endDate.setText(endDateStr);

            // Levels are treated as ascending by threshold: the first is the entry goal and the
            // last is the top. With thresholds 60/70/80 and amounts 5/10/20, a score of 55 shows
            // goal 60 for 5, and 85 shows goal 80 for 20.
            JSONObject lastLevel = rewardLevels.getJSONObject(rewardLevels.length() - 1);
            JSONObject firstLevel = rewardLevels.getJSONObject(0);


            int higherImprovementScore = firstLevel.getInt("score_threshold");
            int higherAmount = lastLevel.getInt("score_threshold");

            int reward_amount_1 = firstLevel.getInt("reward_amount");
            int reward_amount_last = lastLevel.getInt("reward_amount");

            if (score < higherImprovementScore) {
                showReward(endDateStr, higherImprovementScore, reward_amount_1, 0, -1);
            } else if (score >= higherAmount) {
                showReward(endDateStr, higherAmount, reward_amount_last, 2, -1);

            } else {
                // Reached only when the score is at or above the first threshold and below the
                // last. With ascending thresholds, a pair therefore matches before i + 1 runs past
                // the end.
                for (int i = 0; i < rewardLevels.length(); i++) {
                    JSONObject lowLevel = rewardLevels.getJSONObject(i);
                    JSONObject highLevel = rewardLevels.getJSONObject(i + 1);

                    int lpIS = lowLevel.getInt("score_threshold");
                    int lowAmount = lowLevel.getInt("reward_amount");
                    int hpIS = highLevel.getInt("score_threshold");
                    int highAmount = highLevel.getInt("reward_amount");

                    // The lower end is inclusive and the upper end exclusive. With thresholds
                    // 60/70/80, a score of exactly 70 falls in the 70..80 pair, so it shows goal
                    // 80 for amount 20 with 10 already reached.
                    if ((score >= lpIS) && (score < hpIS)) {
                        showReward(endDateStr, hpIS, highAmount, 1, lowAmount);
                        break;
                    }
                }
            }
        } catch (JSONException | ParseException e) {
            CLog.e(TAG, e.getMessage(), null);
        }
    }

    /**
     * Copies thresholds and amounts into index-aligned arrays for the progress view. It is skipped
     * when getContext is null, which happens if the fragment is no longer attached when the
     * balance reply arrives.
     */
    private void showRewardsAmount(JSONArray rewardLevels, float userScore) throws JSONException {
        if (getContext() != null) {
            int[] amount = new int[rewardLevels.length()];
            int[] score = new int[rewardLevels.length()];


            for (int i = 0; i < rewardLevels.length(); i++) {
                JSONObject level = rewardLevels.getJSONObject(i);
                amount[i] = level.getInt("reward_amount");
                score[i] = level.getInt("score_threshold");
            }

            if (shouldShowProgressBar()) {
                rewardProgressView.setRewardAmounts(amount);
                rewardProgressView.setRewardThresholds(score);
            }
        }
    }

    //endregion

    //region Brand/Rewards lists
    public GetRewardsSpecV2Response mCachedResponse = null;

    /**
     * Uses the cached catalogue when present. Otherwise it requests the catalogue, caches the
     * reply and displays it; an error shows a toast and leaves the current list in place.
     */
    private void fetchRewards() {
        if (mCachedResponse != null) {
            // short cut
            displayRewards(mCachedResponse);
            return;
        }
        PassThroughManager.mManager.requestAppServerData(GetRewardsSpecV2Response.class, new Observer<GetRewardsSpecV2Response>() {
            @Override
            public void onError(Throwable e) {
                mActivity.toast(TAG, "There was an error showing your rewards.  Please try again later", Toast.LENGTH_LONG);
                CLog.i(TAG, "get_rewards_spec_v2 failed " + e.getMessage());
            }

            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {
            }

            @Override
            public void onNext(GetRewardsSpecV2Response response) {
                CLog.v(TAG, "response=" + response);
                mCachedResponse = response;
                displayRewards(response);
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Builds a new adapter from the catalogue and shows it as a two-column grid.
     */
    private void displayRewards(GetRewardsSpecV2Response response) {
        mAdapter = new RewardsAdapter(mActivity, response.brands);
        // The tabs are rebuilt from configuration first, so tab positions match group indexes
        // again before hideEmptyTabs removes the empty ones from both.
        if(rewardCardConfig.shouldHideEmptyRedeemableRewardCategory) {
            mTabLayout.removeAllTabs();
            for (String rewardType : allowedRewardTypes) {
                mTabLayout.addTab(mTabLayout.newTab().setText(RewardUtils.getRewardDisplayType(mActivity, rewardType)));
            }
            mAdapter.hideEmptyTabs();
        }
        // The tab bar is hidden when fewer than two types are configured or fewer than two tabs
        // remain.
        if(allowedRewardTypes.length < 2 || mTabLayout.getTabCount() < 2) {
            mTabLayout.setVisibility(View.GONE);
        } else {
            mTabLayout.setVisibility(View.VISIBLE);
        }
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        mListView.setLayoutManager(layoutManager);
        mListView.setAdapter(mAdapter);
    }

    // Grid of brands, grouped by reward type (gift card, donation, cash equivalent)
    // with one group per allowed reward type tab.
    class RewardsAdapter extends RecyclerView.Adapter<RewardsHolder> {
        /**
         * One list of brands per group. After construction the groups follow allowedRewardTypes
         * order when that array is set.
         */
        public List<List<GetRewardsSpecV2Response.Brand>> mBrands = new ArrayList<>();
        public final Context mContext;

        /**
         * Groups brands by reward type, then reorders the groups to match the configured tabs. It
         * reads the outer fragment's allowedRewardTypes and string resources, so the fragment must
         * be attached.
         */
        public RewardsAdapter(Context context, List<GetRewardsSpecV2Response.Brand> brands) {
            mContext = context.getApplicationContext();
            for (int i = 0; i < TAB_COUNT; i++) {
                mBrands.add(new ArrayList<GetRewardsSpecV2Response.Brand>());
            }

            for (GetRewardsSpecV2Response.Brand brand : brands) {
                Set<Integer> tabValues = new HashSet<>();
                // Brands with no items are logged and skipped. This also keeps the get(0) calls
                // below, in getMinValue and in BrandAdapter on non-empty lists.
                if (brand.items == null || brand.items.size() == 0) {
                    CLog.w(TAG, brand.brandName + " contains no items");
                    continue;

                }

                // Only the first item's valueType is checked. A null type, or any type other than
                // FIXED_VALUE or VARIABLE_VALUE ignoring case, drops the brand.
                if (brand.items.get(0).valueType == null
                        || !VALUE_TYPE_VARIABLE.equalsIgnoreCase(brand.items.get(0).valueType)
                        && !VALUE_TYPE_FIXED.equalsIgnoreCase(brand.items.get(0).valueType)) {
                    CLog.w(TAG, brand.brandName + " contains bad valueType " + brand.items.get(0).valueType);
                    continue;
                }

                // A brand goes into each group for which any of its items has that reward type,
                // matched ignoring case, and the set adds it at most once per group. Items with
                // other types add nothing, so a brand with none of the three types appears in no
                // group.
                for (GetRewardsSpecV2Response.BrandItem item : brand.items) {
                    if ("cash equivalent".equalsIgnoreCase(item.rewardType)) {
                        tabValues.add(CASH_EQUIVALENT_INDEX);
                    } else if ("gift card".equalsIgnoreCase(item.rewardType)) {
                        tabValues.add(GIFT_CARD_INDEX);
                    } else if ("donation".equalsIgnoreCase(item.rewardType)) {
                        tabValues.add(DONATION_INDEX);
                    }
                }

                for (int tabIndex : tabValues) {
                    mBrands.get(tabIndex).add(brand);
                }

            }

            // Without a configured list, the three groups stay in index order.
            if (allowedRewardTypes == null) {
                CLog.w(TAG, "AllowedRewardTypes contains no items");
            } else {
                List<List<GetRewardsSpecV2Response.Brand>> mProcessedBrands = new ArrayList<>();
                for (String rewardType : allowedRewardTypes) {
                    // Each configured type picks its group by matching the configured key strings.
                    // Any key other than the gift card and donation keys maps to the cash
                    // equivalent group, and a type listed twice adds the same group twice.
                    if (rewardType.equals(getString(R.string.rewards_tab_gift_card_config))) {
                        mProcessedBrands.add(mBrands.get(0));
                    } else if (rewardType.equals(getString(R.string.rewards_tab_donations_config))) {
                        mProcessedBrands.add(mBrands.get(1));
                    } else {
                        mProcessedBrands.add(mBrands.get(2));
                    }
                }

                mBrands = mProcessedBrands;
            }

        }

        @Override
        public RewardsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Sets the size on the whole item view, not only on its image.
            final View view = LayoutInflater.from(mContext).inflate(R.layout.reward_item, parent, false);
            setImageViewDimensions(view);
            return new RewardsHolder(mContext, view);
        }

        @Override
        public void onBindViewHolder(RewardsHolder holder, int position) {
            // Reads from the group for the selected tab. getItemCount uses the same group, so both
            // agree after a tab change.
            holder.bindBrand(mBrands.get(mSelectedTab).get(position));
        }

        @Override
        public int getItemCount() {
            return mBrands.get(mSelectedTab).size();
        }

        /**
         * Removes the tabs and groups that have no brands, so tab positions still index groups.
         */
        public void hideEmptyTabs() {
            // count follows the tab position that matches groupIndex. It is held back by one
            // after each empty group, since later groups then sit one position lower. For example,
            // groups [full, empty, empty] pass positions 1 and then 1 again.
            int count = 0;
            for (int groupIndex = 0; groupIndex < mBrands.size(); groupIndex++) {
                if (mBrands.get(groupIndex).isEmpty()) {
                    if (mTabLayout != null) {
                        mTabLayout.removeTabAt(count);
                        count--;
                    }
                }
                count++;
            }
            // Groups are removed from the end so earlier indexes do not shift during the loop.
            for (int groupIndex = mBrands.size() - 1; groupIndex >= 0; groupIndex--) {
                if (mBrands.get(groupIndex).isEmpty()) {
                    mBrands.remove(groupIndex);
                }
            }
            // If every group was empty, one empty list is kept so that index 0 still resolves and
            // the grid shows nothing.
            if (mBrands.isEmpty()) {
                mBrands.add(new ArrayList<GetRewardsSpecV2Response.Brand>());
            }
        }
    }

    class RewardsHolder extends RecyclerView.ViewHolder {
        public final ImageView mImage;
        public final ImageView mDisabled;
        public final Context mContext;

        public RewardsHolder(Context context, View itemView) {
            super(itemView);
            mImage = (ImageView) itemView.findViewById(R.id.image);
            mDisabled = (ImageView) itemView.findViewById(R.id.disabled);
            mContext = context.getApplicationContext();
        }

        public void bindBrand(final GetRewardsSpecV2Response.Brand brand) {
            final Picasso picasso = Picasso.with(mContext);
            picasso.load(getImageUrl(brand)).into(mImage, null);
            boolean disabled = false;
            boolean isEffectiveDateReached = true;

            if (rewardCardConfig.redeemRewardsAfterEffectiveDate)
                isEffectiveDateReached = RewardUtils.isEffectiveDateReached(mActivity);

            // A brand can be opened when the balance covers its smallest value and, if
            // redeemRewardsAfterEffectiveDate is set, the effective date is reached. A balance of
            // 4 opens a variable brand with minimum 2.5 but not a fixed brand whose smallest face
            // value is 10. When the brand can be opened, the overlay is hidden and the image gets
            // a click handler.
            if (mBalance >= getMinValue(brand) && isEffectiveDateReached) {
                disabled = true;
            }
            if (disabled) {
                mDisabled.setVisibility(View.INVISIBLE);
                mImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (brand.items.size() == 0) return;
                        onBrandSelected(brand);
                    }
                });
            } else {
                mDisabled.setVisibility(View.VISIBLE);
                // Clearing the listener matters because holders are recycled and may still carry
                // one from an earlier brand that could be opened.
                mImage.setOnClickListener(null);
            }
        }

    }
    //endregion

    //region Brand/Value lists

    private void onBrandSelected(GetRewardsSpecV2Response.Brand brand) {
        // Switches the same RecyclerView from the brand grid to a vertical list of values;
        // onBackPressed or onResume restores the grid.
        mState = STATE_SELECT_VALUE;
        mTabLayout.setVisibility(View.GONE);
        mBrandAdapter = new BrandAdapter(brand);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mListView.setLayoutManager(layoutManager);
        mListView.setAdapter(mBrandAdapter);
        showBrandHeader(brand);

    }


    private void onValueSelected(ValueToken value, GetRewardsSpecV2Response.Brand brand) {
        CLog.i(TAG, "onValueSelected value=" + value.value + " brand=" + brand.brandName);
        // The choice is stored for processProfileChanges, which reopens the confirmation with it
        // once the email is saved.
        mChosenVT = value;
        mChosenBrand = brand;

        if (checkIfEmailNeeded()) {
            // Prompt user for e-mail address; once the saved profile is broadcast,
            // the selected value dialog is shown again
            mSelectedValueDialog = RewardsSaveEmailDialog.newInstance(this);
            mSelectedValueDialog.show(mActivity.getSupportFragmentManager(), RewardsSaveEmailDialog.TAG);
        } else {
            // Have e-mail address, simply display selected value dialog
            mSelectedValueDialog = RewardsDialog.newInstance(this, value, brand);
            mSelectedValueDialog.show(mActivity.getSupportFragmentManager(), RewardsDialog.TAG);
        }
    }

    /**
     * Returns the smallest value a brand offers. For a variable brand it is 2.5 when the first
     * item's minValue is at most 2.5, and 5 otherwise, whatever the actual minimum; a minValue of
     * 20 still gives 5. This matches the first value BrandAdapter lists.
     */
    private float getMinValue(GetRewardsSpecV2Response.Brand brand) {

        GetRewardsSpecV2Response.BrandItem firstItem = brand.items.get(0);
        if (VALUE_TYPE_VARIABLE.equalsIgnoreCase(firstItem.valueType)) {
            if (firstItem.minValue <= MIN_REWARD_VALUE) {
                return MIN_REWARD_VALUE;
            }
            return ALT_MIN_REWARD_VALUE;
        }

        // fixed value
        float minValue = brand.items.get(0).faceValue;
        // For a fixed brand it is the smallest faceValue across all items; face values 25, 10 and
        // 50 give 10.
        for (GetRewardsSpecV2Response.BrandItem item : brand.items) {
            if (item.faceValue < minValue) {
                minValue = item.faceValue;
            }
        }
        return minValue;
    }

    // Linear list of the values that can be claimed for the selected brand.
    class BrandAdapter extends RecyclerView.Adapter<ValueHolder> {
        public final GetRewardsSpecV2Response.Brand mBrand;
        public final List<ValueToken> mValues = new ArrayList<>();

        /**
         * Builds the selectable values. A variable brand gets 2.5 when allowed, then 5 to 50 in
         * steps of 5, all with the first item's utid. A fixed brand gets one value per item with
         * that item's own utid, sorted ascending.
         */
        public BrandAdapter(GetRewardsSpecV2Response.Brand brand) {
            mBrand = brand;
            GetRewardsSpecV2Response.BrandItem firstItem = brand.items.get(0);
            if (VALUE_TYPE_VARIABLE.equalsIgnoreCase(firstItem.valueType)) {
                if (firstItem.minValue <= MIN_REWARD_VALUE) {
                    mValues.add(new ValueToken(MIN_REWARD_VALUE, firstItem.utid));
                }


                // Starting at 5 and stepping by 5 up to and including 50 gives 10 values, or 11
                // when 2.5 is added first.
                for (float varValue = ALT_MIN_REWARD_VALUE; varValue <= MAX_VARIABLE_REWARD_VALUE;
                     varValue += VARIABLE_REWARD_VALUE_INCREMENT) {
                    mValues.add(new ValueToken(varValue, firstItem.utid));
                }
            } else {

                // Sorting runs after each add, so the list is ascending by value when the loop
                // ends.
                for (GetRewardsSpecV2Response.BrandItem item : brand.items) {
                    mValues.add(new ValueToken(item.faceValue, item.utid));
                    Collections.sort(mValues);
                    }

            }
        }

        @Override
        public ValueHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.reward_value_item, parent, false);
            return new ValueHolder(view);
        }

        @Override
        public void onBindViewHolder(ValueHolder holder, int position) {
            holder.bindValue(mValues.get(position), mBrand);
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }
    }

    class ValueHolder extends RecyclerView.ViewHolder {
        public final Button mButton;
        public final TextView mText;

        public ValueHolder(View view) {
            super(view);
            mButton = (Button) view.findViewById(R.id.button);
            mText = (TextView) view.findViewById(R.id.text);
        }

        /**
         * Shows the value as currency and enables it only when the balance covers it. With a
         * balance of 12, the 10 button is enabled and the 15 row shows the insufficient funds
         * text.
         */
        public void bindValue(final ValueToken value, final GetRewardsSpecV2Response.Brand brand) {
            final String formattedBalance = getFormattedCurrency(value.value, mActivity);
            mButton.setText(formattedBalance);
            if (mBalance >= value.value) {
                mText.setText(String.format(Locale.US, getString(R.string.rewards_reward_item),
                        formattedBalance));
                mButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onValueSelected(value, brand);
                    }
                });
                mButton.setEnabled(true);
                mText.setEnabled(true);
            } else {
                // A recycled holder may still hold a click listener from an earlier bind;
                // disabling the button keeps that listener from firing.
                mButton.setEnabled(false);
                mText.setEnabled(false);
                mText.setText(R.string.rewards_insufficient_funds);
            }
        }
    }

    /**
     * Pairs a value with the token sent in ClaimRewardRequest. Ordering uses the value only, so
     * two tokens with the same value compare equal.
     */
    class ValueToken implements Comparable<ValueToken>{
        public final float value;
        public final String token;

        public ValueToken(float value, String token) {
            this.value = value;
            this.token = token;
        }

        @Override
        public int compareTo(ValueToken o) {
            return Float.compare(value, o.value);
        }
    }

    /**
     * null shows the general terms for the grid; a brand hides them for the value list.
     */
    private void showBrandHeader(GetRewardsSpecV2Response.Brand brand) {
        if (brand == null) {
            mGeneralTerms.setVisibility(View.VISIBLE);
        } else {
            mGeneralTerms.setVisibility(View.GONE);
        }
    }

    public BrandAdapter mBrandAdapter;
    //endregion

    private void showGenericFailure() {
        // Shows title id 0 with a generic error body; used when a claim fails.
        mActivity.showDialog(0, R.string.appserver_error_code_8, true);
    }
}
