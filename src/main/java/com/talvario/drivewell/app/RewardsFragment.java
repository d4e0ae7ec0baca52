/*
 * Shows the rewards screen: the user's reward balance and a grid of reward brands, split into
 * category tabs. Brands can be claimed against the balance. Balance and brand spec come from the
 * app server through PassThroughManager; RewardsAdapter sorts brands into one list per tab, and
 * clicking a brand swaps the same RecyclerView to a BrandAdapter list of values. Clicking a value
 * opens RewardsDialog, which posts the claim, or first RewardsSaveEmailDialog when an e-mail is
 * needed. onResume returns the screen to the brand grid and fetches fresh data. The nested classes
 * share the fragment's mBalance, mSelectedTab, mState and chosen brand and value.
 */
package com.talvario.drivewell.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.RewardsHelper;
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
import com.talvario.sdk.util.EmailUtils;
import com.google.android.material.tabs.TabLayout;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The layout and title are chosen in onCreate through mLayoutResId and mTitleResId.
 * onActivityCreated looks up the views in mFragmentView and must have run before onResume, because
 * onResume and the adapters use the tab layout, list and config it sets.
 */
public class RewardsFragment extends DwFragment {
    /**
     * Otto bus subscriber. onResume registers it and onPause unregisters it, and isRegistered
     * keeps those two calls paired.
     */
    public class BaseSubscriber {
        public boolean isRegistered = false;

        @Subscribe
        public void onProfileChanged(Profile profile) {
            // Each Profile posted on the bus, including the one produced by loadProfile in
            // onResume or by pushProfile in the e-mail dialog, is handled by
            // processProfileChanges.
            RewardsFragment.this.processProfileChanges(profile);
        }
    }

    /**
     * Builds the list of values the user can claim for one brand, shown after the brand is clicked
     * in the grid.
     */
    class BrandAdapter extends RecyclerView.Adapter<ValueHolder> {
        public final GetRewardsSpecV2Response.Brand mBrand;
        public final List<ValueToken> mValues;

        public BrandAdapter(GetRewardsSpecV2Response.Brand brand) {
            this.mValues = new ArrayList();
            this.mBrand = brand;
            // The first item decides whether the brand is variable or fixed. items must not be
            // empty here; RewardsHolder only calls onBrandSelected when it has items.
            GetRewardsSpecV2Response.BrandItem brandItem = brand.items.get(0);
            int tokenValue = 5;
            if (RewardsFragment.VALUE_TYPE_VARIABLE.equalsIgnoreCase(brandItem.valueType)) {
                // Variable brands get a fixed ladder of values, all sharing the first item's utid.
                // For example, minValue 1 gives 2.5, 5, 10, ..., 50 (11 tokens), and minValue 5
                // gives 5, 10, ..., 50 (10 tokens).
                if (brandItem.minValue <= 2.5f) {
                    this.mValues.add(new ValueToken(2.5f, brandItem.utid));
                }
                while (tokenValue <= 50) {
                    this.mValues.add(new ValueToken(tokenValue, brandItem.utid));
                    // Adding 5.0f makes a float, so the result is cast back to the int counter.
                    // The loop stops once the counter passes 50.
                    tokenValue = (int) (tokenValue + 5.0f);
                }
                return;
            }
            // Fixed brands get one token per item, using that item's faceValue and utid. Sorting
            // uses ValueToken.compareTo, so the list ends in ascending order; for example, faces
            // 25, 10, 50 give 10, 25, 50.
            for (GetRewardsSpecV2Response.BrandItem item : brand.items) {
                this.mValues.add(new ValueToken(item.faceValue, item.utid));
                Collections.sort(this.mValues);
            }
        }

        public int getItemCount() {
            return this.mValues.size();
        }

        public void onBindViewHolder(ValueHolder valueHolder, int position) {
            valueHolder.bindValue(this.mValues.get(position), this.mBrand);
        }

        public ValueHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Each row inflates reward_value_item, whose button and text ValueHolder binds.
            return new ValueHolder(LayoutInflater.from(RewardsFragment.this.getContext()).inflate(R.layout.reward_value_item, viewGroup, false));
        }
    }

    /**
     * Confirmation dialog for one brand and value. newInstance stores the fragment, token and
     * brand in fields, not in an arguments bundle, and claim calls back into the fragment through
     * mFragment.
     */
    public static class RewardsDialog extends AppCompatDialogFragment {
        public static final String TAG = "RewardsDialog";
        public GetRewardsSpecV2Response.Brand mBrand;
        public RewardsFragment mFragment;
        /**
         * Set when Continue is clicked and cleared in both claim callbacks. This stops a second
         * claim request while one is in flight.
         */
        public boolean mIsClaiming = false;
        public ValueToken mValueToken;

        /**
         * Posts a ClaimRewardRequest made of the token's utid, the value and the fragment's
         * current balance. Either callback hides the progress bar and dismisses the dialog. An
         * error ends in the fragment's generic failure dialog.
         */
        private void claim(final AlertDialog dialog, final ProgressBar progressBar) {
            CLog.i(TAG, "claim rewardName=" + this.mBrand.items.get(0).rewardName + " value=" + this.mValueToken.value + " balance=" + this.mFragment.mBalance);
            ValueToken valueToken = this.mValueToken;
            PassThroughManager.mManager.postAppServerData(ClaimRewardResponse.class, new ClaimRewardRequest(valueToken.token, valueToken.value, this.mFragment.mBalance), null, null, new Observer<ClaimRewardResponse>() {
                public void onComplete() {
                }

                public void onSubscribe(Disposable disposable) {
                }

                public void onError(Throwable e) {
                    RewardsDialog.this.mIsClaiming = false;
                    progressBar.setVisibility(View.GONE);
                    dialog.dismiss();
                    CLog.e(RewardsDialog.TAG, "claim reward failed " + e.getMessage(), null);
                    RewardsDialog.this.mFragment.showGenericFailure();
                }

                public void onNext(ClaimRewardResponse claimRewardResponse) {
                    RewardsDialog.this.mIsClaiming = false;
                    progressBar.setVisibility(View.GONE);
                    dialog.dismiss();
                    // On success the confirmation message is shown first. The server's new balance
                    // then replaces mBalance and the balance text.
                    RewardsDialog.this.mFragment.mActivity.showDialog(R.string.rewards_confirm_success_title, R.string.rewards_confirm_success_body, true);
                    CLog.i(RewardsDialog.TAG, "claim succeeded balance=" + claimRewardResponse.balance);
                    RewardsDialog.this.mFragment.mBalance = claimRewardResponse.balance;
                    RewardsDialog.this.mFragment.mBalanceView.setText(RewardsFragment.getRewardBalance(claimRewardResponse.balance, RewardsDialog.this.getContext()));
                    // Calling onResume directly returns the fragment to the brand grid. It also
                    // dismisses this dialog fragment through mSelectedValueDialog, fetches the
                    // balance again, and rebuilds the grid so brands are enabled against the new
                    // balance.
                    RewardsDialog.this.mFragment.onResume();
                }
            });
        }

        public static RewardsDialog newInstance(RewardsFragment rewardsFragment, ValueToken valueToken, GetRewardsSpecV2Response.Brand brand) {
            RewardsDialog rewardsDialog = new RewardsDialog();
            rewardsDialog.mValueToken = valueToken;
            rewardsDialog.mBrand = brand;
            rewardsDialog.mFragment = rewardsFragment;
            return rewardsDialog;
        }

        public Dialog onCreateDialog(Bundle bundle) {
            Resources resources = getContext().getResources();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(getActivity().getLayoutInflater().inflate(R.layout.rewards_dialog_confirm, null));
            TextView textView = new TextView(getActivity());
            // The title pairs the brand name with the text of the tab at mSelectedTab, so that tab
            // must exist when the dialog is built.
            textView.setText(this.mBrand.brandName + " " + this.mFragment.mTabLayout.getTabAt(this.mFragment.mSelectedTab).getText());
            textView.setPadding(20, 20, 20, 20);
            textView.setGravity(Gravity.LEFT);
            textView.setTextColor(resources.getColor(R.color.rewards_card_bar_text_color));
            textView.setBackgroundColor(resources.getColor(R.color.main_color));
            textView.setTextSize(20.0f);
            builder.setCustomTitle(textView);
            builder.setPositiveButton(R.string.Continue, null);
            // The empty listener still gives a Cancel button; AlertDialog dismisses itself when it
            // is clicked.
            builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                public void onShow(DialogInterface dialogInterface) {
                    // The custom view's children can only be found once the dialog is shown, so
                    // all view lookups happen in onShow.
                    final ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.rewards_loading);
                    // The positive button's listener is set here so that a click does not dismiss the dialog
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            if (!RewardsDialog.this.mIsClaiming) {
                                RewardsDialog.this.mIsClaiming = true;
                                progressBar.setVisibility(View.VISIBLE);
                                RewardsDialog.this.claim(dialog, progressBar);
                            }
                        }
                    });
                    // -1 is the ARGB value 0xFFFFFFFF, an opaque white background.
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(-1));
                    ImageView imageView = (ImageView) dialog.findViewById(R.id.rewards_selected_image);
                    RewardsFragment.setImageViewDimensions(imageView);
                    // The image uses the same size rules and cached URL as the brand grid.
                    Picasso.with(RewardsDialog.this.getContext()).load(RewardsFragment.getImageUrl(RewardsDialog.this.mBrand)).into(imageView, null);
                    ((TextView) dialog.findViewById(R.id.rewards_selected_value_selected)).setText(Html.fromHtml(String.format(Locale.US, RewardsDialog.this.getString(R.string.rewards_selected_value), new Object[]{RewardsFragment.getFormattedCurrency(RewardsDialog.this.mValueToken.value, RewardsDialog.this.getContext())})));
                    ((TextView) dialog.findViewById(R.id.rewards_selected_new_balance)).setText(Html.fromHtml(String.format(Locale.US, RewardsDialog.this.getString(R.string.rewards_selected_new_balance), new Object[]{RewardsFragment.getRewardBalance(RewardsDialog.this.mFragment.mBalance - RewardsDialog.this.mValueToken.value, RewardsDialog.this.getContext())})));
                    TextView textView = (TextView) dialog.findViewById(R.id.rewards_selected_info);
                    // Paragraph tags are stripped before Html.fromHtml. LinkMovementMethod makes
                    // links in the description, and below in the disclaimer, clickable.
                    textView.setText(Html.fromHtml(RewardsFragment.getNoHtmlParagraphs(RewardsDialog.this.mBrand.description)));
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    TextView restrictionsView = (TextView) dialog.findViewById(R.id.rewards_selected_restrictions);
                    restrictionsView.setText(Html.fromHtml(RewardsFragment.getNoHtmlParagraphs(RewardsDialog.this.mBrand.disclaimer)));
                    restrictionsView.setMovementMethod(LinkMovementMethod.getInstance());
                }
            });
            return dialog;
        }
    }

    /**
     * Asks for an e-mail address when checkIfEmailNeeded returns true. Saving it leads on to
     * RewardsDialog through the profile update.
     */
    public static class RewardsSaveEmailDialog extends AppCompatDialogFragment {
        public static final String TAG = "RewardsSaveEmailDialog";
        public RewardsFragment fragment;
        public boolean mIsClaiming = false;
        public EditText savedEmail;

        public static RewardsSaveEmailDialog newInstance(RewardsFragment rewardsFragment) {
            RewardsSaveEmailDialog rewardsSaveEmailDialog = new RewardsSaveEmailDialog();
            rewardsSaveEmailDialog.fragment = rewardsFragment;
            return rewardsSaveEmailDialog;
        }

        public Dialog onCreateDialog(Bundle bundle) {
            Resources resources = getContext().getResources();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(getActivity().getLayoutInflater().inflate(R.layout.rewards_save_email_dialog, null));
            TextView textView = new TextView(getActivity());
            textView.setText(R.string.rewards_save_email_title);
            textView.setPadding(20, 20, 20, 20);
            textView.setGravity(Gravity.LEFT);
            textView.setTextColor(resources.getColor(R.color.rewards_card_bar_text_color));
            textView.setBackgroundColor(resources.getColor(R.color.main_color));
            textView.setTextSize(20.0f);
            builder.setCustomTitle(textView);
            builder.setPositiveButton(R.string.rewards_save_email_positive, null);
            final AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                public void onShow(DialogInterface dialogInterface) {
                    final ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.rewards_loading);
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // A click only acts when no save is already running and the trimmed
                            // text is non-empty and passes EmailUtils.isValidEmail. Otherwise
                            // nothing happens and the dialog stays open.
                            if (!RewardsSaveEmailDialog.this.mIsClaiming && !TextUtils.isEmpty(RewardsSaveEmailDialog.this.savedEmail.getText().toString().trim()) && EmailUtils.isValidEmail(RewardsSaveEmailDialog.this.savedEmail.getText().toString().trim())) {
                                // mIsClaiming is not reset in this class, so further clicks are
                                // ignored until the dialog is replaced or dismissed.
                                RewardsSaveEmailDialog.this.mIsClaiming = true;
                                progressBar.setVisibility(View.VISIBLE);
                                // The trimmed address is written into the fragment's own Profile,
                                // and that profile is pushed. The dialog does not dismiss itself.
                                // processProfileChanges dismisses it when the next Profile arrives
                                // and opens RewardsDialog for the stored choice.
                                RewardsSaveEmailDialog.this.fragment.mProfile.email = RewardsSaveEmailDialog.this.savedEmail.getText().toString().trim();
                                RewardsSaveEmailDialog.this.fragment.mModel.getAccountManager().pushProfile(RewardsSaveEmailDialog.this.fragment.mProfile, null);
                                RewardsSaveEmailDialog.this.fragment.hideSoftKeyboard();
                            }
                        }
                    });
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(-1));
                    // savedEmail is assigned in onShow, before the user can click, so the click
                    // handler can read it.
                    RewardsSaveEmailDialog.this.savedEmail = (EditText) dialog.findViewById(R.id.rewards_email);
                }
            });
            return dialog;
        }
    }

    /**
     * Binds one brand tile in the grid. The tile is clickable only if the brand can be redeemed
     * now.
     */
    class RewardsHolder extends RecyclerView.ViewHolder {
        public final Context mContext;
        public final ImageView mDisabled;
        public final ImageView mImage;

        public RewardsHolder(Context context, View view) {
            super(view);
            this.mImage = (ImageView) view.findViewById(R.id.image);
            this.mDisabled = (ImageView) view.findViewById(R.id.disabled);
            // The application context is held for Picasso image loads.
            this.mContext = context.getApplicationContext();
        }

        public void bindBrand(final GetRewardsSpecV2Response.Brand brand) {
            Picasso.with(this.mContext).load(RewardsFragment.getImageUrl(brand)).into(this.mImage, null);
            boolean canRedeem = true;
            // The effective-date check only applies when the card config asks for it; otherwise it
            // counts as reached. The Boolean is unboxed, so the config field must be set.
            boolean effectiveDateReached = RewardsFragment.this.rewardCardConfig.redeemRewardsAfterEffectiveDate.booleanValue() ? RewardUtils.isEffectiveDateReached(RewardsFragment.this.mActivity) : true;
            // A brand is redeemable when the balance covers its smallest value from getMinValue.
            // For example, a variable brand with minValue 1 needs 2.5, so a balance of 3 enables
            // it, while a fixed brand with faces 10 and 25 stays disabled at 3.
            if (!(RewardsFragment.this.mBalance >= RewardsFragment.this.getMinValue(brand)) || !effectiveDateReached) {
                canRedeem = false;
            }
            if (canRedeem) {
                this.mDisabled.setVisibility(View.INVISIBLE);
                this.mImage.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Brands reach the adapter only with items, but the size check still keeps
                        // onBrandSelected from running with an empty list.
                        if (brand.items.size() != 0) {
                            RewardsFragment.this.onBrandSelected(brand);
                        }
                    }
                });
                return;
            }
            this.mDisabled.setVisibility(View.VISIBLE);
            // Holders are recycled, so a disabled tile must drop any listener left from an earlier
            // enabled binding.
            this.mImage.setOnClickListener(null);
        }
    }

    /**
     * Builds one brand list per tab in mBrands. The list for the selected tab is shown in the
     * grid.
     */
    class RewardsAdapter extends RecyclerView.Adapter<RewardsHolder> {
        public final Context mContext;
        public List<List<GetRewardsSpecV2Response.Brand>> mBrands;

        public RewardsAdapter(final Context context, List<GetRewardsSpecV2Response.Brand> brands) {
            int listIndex;
            this.mBrands = new ArrayList();
            this.mContext = context.getApplicationContext();
            // Starts with three lists in the fixed index order: 0 gift card, 1 donation, 2 cash
            // equivalent.
            for (int i = 0; i < 3; i++) {
                this.mBrands.add(new ArrayList());
            }
            for (GetRewardsSpecV2Response.Brand brand : brands) {
                List<GetRewardsSpecV2Response.BrandItem> items = brand.items;
                // Brands without items are logged and left out of every list.
                if (items == null || items.size() == 0) {
                    CLog.w(RewardsFragment.TAG, brand.brandName + " contains no items");
                    continue;
                }
                // Only brands whose first item is VARIABLE_VALUE or FIXED_VALUE (any case) are
                // kept. Any other valueType, null included, is logged and skipped.
                if (brand.items.get(0).valueType == null || !RewardsFragment.VALUE_TYPE_VARIABLE.equalsIgnoreCase(brand.items.get(0).valueType)) {
                    if (!RewardsFragment.VALUE_TYPE_FIXED.equalsIgnoreCase(brand.items.get(0).valueType)) {
                        CLog.w(RewardsFragment.TAG, brand.brandName + " contains bad valueType " + brand.items.get(0).valueType);
                        continue;
                    }
                }
                // A set, so a brand with several items of one rewardType joins that list once. A
                // brand whose items have different types joins several lists. A brand with only
                // unknown types joins none.
                HashSet typeIndexes = new HashSet();
                for (GetRewardsSpecV2Response.BrandItem item : brand.items) {
                    if ("cash equivalent".equalsIgnoreCase(item.rewardType)) {
                        typeIndexes.add(2);
                    } else if ("gift card".equalsIgnoreCase(item.rewardType)) {
                        typeIndexes.add(0);
                    } else if ("donation".equalsIgnoreCase(item.rewardType)) {
                        typeIndexes.add(1);
                    }
                }
                Iterator it = typeIndexes.iterator();
                while (it.hasNext()) {
                    // Each index in the set is distinct, so the set's iteration order does not
                    // change any list's contents.
                    this.mBrands.get(((Integer) it.next()).intValue()).add(brand);
                }
            }
            // Without allowed types the lists stay in the fixed 0, 1, 2 order.
            if (RewardsFragment.this.allowedRewardTypes == null) {
                CLog.w(RewardsFragment.TAG, "AllowedRewardTypes contains no items");
                return;
            }
            // Reorders the brand lists to follow the configured tab order
            ArrayList orderedBrands = new ArrayList();
            String[] rewardTypes = RewardsFragment.this.allowedRewardTypes;
            int length = rewardTypes.length;
            int rewardTypeIndex = 0;
            while (rewardTypeIndex < length) {
                String rewardType = rewardTypes[rewardTypeIndex];
                // Each configured type picks a list: the gift-card config string picks 0, the
                // donations string picks 1, and anything else picks 2. For example, allowed types
                // [donations, gift card] give mBrands = [donation list, gift-card list], so list
                // positions match the tab positions created in onActivityCreated.
                if (rewardType.equals(RewardsFragment.this.getString(R.string.rewards_tab_gift_card_config))) {
                    listIndex = 0;
                } else {
                    listIndex = rewardType.equals(RewardsFragment.this.getString(R.string.rewards_tab_donations_config)) ? 1 : 2;
                }
                orderedBrands.add(this.mBrands.get(listIndex));
                rewardTypeIndex++;
            }
            this.mBrands = orderedBrands;
        }

        public int getItemCount() {
            // Returns 0 when the selected tab has no matching list, for example when tab removal
            // left fewer lists than mSelectedTab needs.
            if (RewardsFragment.this.mSelectedTab >= this.mBrands.size()) {
                return 0;
            }
            return this.mBrands.get(RewardsFragment.this.mSelectedTab).size();
        }

        /**
         * Example with list sizes [0, 3, 0]: the first list removes tab 0, and the third list then
         * sits at position 1 and removes tab 1. Each removed tab's list is removed from mBrands as
         * well, so tab positions keep matching list indexes. Nothing is removed when mTabLayout is
         * null.
         */
        public void hideEmptyTabs() {
            // i is the tab position, which shifts down each time a tab is removed
            int i = 0;
            for (int listIndex = 0; listIndex < this.mBrands.size(); listIndex++) {
                if (this.mBrands.get(listIndex).isEmpty()) {
                    if (RewardsFragment.this.mTabLayout != null) {
                        RewardsFragment.this.mTabLayout.removeTabAt(i);
                        this.mBrands.remove(listIndex);
                        // Both decrements cancel the loop's increments, so the list that moved
                        // into listIndex is checked next at the same tab position.
                        listIndex--;
                        i--;
                    }
                }
                i++;
            }
        }

        public void onBindViewHolder(RewardsHolder rewardsHolder, int position) {
            // position is taken within the list for the currently selected tab.
            rewardsHolder.bindBrand(this.mBrands.get(RewardsFragment.this.mSelectedTab).get(position));
        }

        public RewardsHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View itemView = LayoutInflater.from(this.mContext).inflate(R.layout.reward_item, viewGroup, false);
            // Each tile is sized from the shared width and the golden ratio before the holder is
            // created.
            RewardsFragment.setImageViewDimensions(itemView);
            return new RewardsHolder(this.mContext, itemView);
        }
    }

    /**
     * Binds one claimable value. The row is enabled only if the current balance covers it.
     */
    class ValueHolder extends RecyclerView.ViewHolder {
        public final Button mButton;
        public final TextView mText;

        public ValueHolder(View view) {
            super(view);
            this.mButton = (Button) view.findViewById(R.id.button);
            this.mText = (TextView) view.findViewById(R.id.text);
        }

        public void bindValue(final ValueToken valueToken, final GetRewardsSpecV2Response.Brand brand) {
            String formattedCurrency = RewardsFragment.getFormattedCurrency(valueToken.value, RewardsFragment.this.mActivity);
            this.mButton.setText(formattedCurrency);
            // Example: with a balance of 12, a 10 token is enabled and a 15 token shows the
            // insufficient-funds text.
            if (RewardsFragment.this.mBalance >= valueToken.value) {
                this.mText.setText(String.format(Locale.US, RewardsFragment.this.getString(R.string.rewards_reward_item), new Object[]{formattedCurrency}));
                this.mButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        RewardsFragment.this.onValueSelected(valueToken, brand);
                    }
                });
                this.mButton.setEnabled(true);
                this.mText.setEnabled(true);
                return;
            }
            // The button's earlier click listener is not removed, but a disabled button does not
            // deliver clicks.
            this.mButton.setEnabled(false);
            this.mText.setEnabled(false);
            this.mText.setText(R.string.rewards_insufficient_funds);
        }
    }

    /**
     * Pairs a reward amount with the utid it is claimed under. compareTo orders tokens by
     * ascending value for Collections.sort in BrandAdapter.
     */
    class ValueToken implements Comparable<ValueToken> {
        public final String token;
        public final float value;

        public ValueToken(float amount, String utid) {
            this.value = amount;
            this.token = utid;
        }

        public int compareTo(ValueToken valueToken) {
            return Float.compare(this.value, valueToken.value);
        }
    }

    public static final float ALT_MIN_REWARD_VALUE = 5.0f;
    public static final int CASH_EQUIVALENT_INDEX = 2;
    public static final int DONATION_INDEX = 1;
    public static final int GIFT_CARD_INDEX = 0;
    public static final float GOLDEN_RATIO = 1.618f;
    /**
     * Static cache from brand key to the image URL chosen by getImageUrl. It is shared by every
     * instance and is never cleared in this class.
     */
    public static Map<String, String> brandKey2imageUrl = new HashMap();
    /**
     * mDpScale and mImageWidthDp are static values set in onActivityCreated and read by
     * setImageViewDimensions.
     */
    public static float mDpScale;
    public static int mImageWidthDp = 200;
    public String[] allowedRewardTypes;
    /**
     * Set from the balance response and the claim response. The tiles, value rows and confirmation
     * dialog compare against it.
     */
    public float mBalance = 0.0f;
    public RewardsAdapter mAdapter;
    public BaseSubscriber mBaseSubscriber = new BaseSubscriber();
    public TextView mBalanceView;
    public BrandAdapter mBrandAdapter;
    /**
     * Spec response reused by fetchRewards. onPause clears it, so each resume after a pause asks
     * the server again.
     */
    public GetRewardsSpecV2Response mCachedResponse;
    /**
     * mChosenBrand and mChosenVT hold the last value clicked, so processProfileChanges can reopen
     * the confirmation for it.
     */
    public GetRewardsSpecV2Response.Brand mChosenBrand;
    public ValueToken mChosenVT;
    public TextView mGeneralTerms;
    public RecyclerView mListView;
    public Profile mProfile;
    public ImageView mSelectedBrandImage;
    public TextView mSelectedBrandTitle;
    public TextView mSelectedBrandType;
    /**
     * The dialog now shown, either RewardsDialog or RewardsSaveEmailDialog. onResume and
     * processProfileChanges dismiss it.
     */
    public AppCompatDialogFragment mSelectedValueDialog;
    /**
     * 0 while the brand grid is shown, 1 while a brand's values are listed. onBackPressed reads
     * it.
     */
    public int mState = 0;
    public TabLayout mTabLayout;
    /**
     * Position of the selected tab, also used as the index into RewardsAdapter.mBrands.
     */
    public int mSelectedTab = 0;
    public RewardCardConfig rewardCardConfig;
    public static final float MAX_VARIABLE_REWARD_VALUE = 50.0f;
    public static final float MIN_REWARD_VALUE = 2.5f;
    public static final int STATE_CONFIRM_REWARD = 2;
    public static final int STATE_LIST_REWARDS = 0;
    public static final int STATE_SELECT_VALUE = 1;
    public static final float VARIABLE_REWARD_VALUE_INCREMENT = 5.0f;
    public final int MAX_IMAGE_WIDTH = 300;
    public AppAnalyticsScreen SCREEN = AppAnalyticsScreenDefault.REWARDS;
    public static final int TAB_COUNT = 3;
    public static final String TAG = "RewardsFragment";
    public static final String VALUE_TYPE_FIXED = "FIXED_VALUE";
    public static final String VALUE_TYPE_VARIABLE = "VARIABLE_VALUE";

    public static RewardsFragment newInstance() {
        return new RewardsFragment();
    }

    /**
     * Only successful or cached profiles are kept. When a dialog is open and a value was chosen,
     * the dialog is replaced by a fresh RewardsDialog for that choice; this turns the saved e-mail
     * into the confirmation step. onResume clears mSelectedValueDialog first, so its own
     * loadProfile does not reopen anything.
     */
    public void processProfileChanges(Profile profile) {
        CLog.d(TAG, "onProfileChanged: " + profile);
        if (profile.isSuccess || profile.isCached()) {
            this.mProfile = profile;
            AppCompatDialogFragment dialog = this.mSelectedValueDialog;
            if (dialog != null && this.mChosenBrand != null && this.mChosenVT != null) {
                dialog.dismiss();
                this.mSelectedValueDialog = RewardsDialog.newInstance(this, this.mChosenVT, this.mChosenBrand);
                this.mSelectedValueDialog.show(this.mActivity.getSupportFragmentManager(), "RewardsDialog");
            }
        }
    }

    /**
     * The configured currency formatting is used when enabled; otherwise the reward-settings
     * formatting is used.
     */
    public static String getFormattedCurrency(float amount, Context context) {
        if (ConfigUtils.isCurrencyFormattingEnabled(context)) {
            return RewardUtils.formatCurrency(context, amount);
        }
        return FrontendUtilities.formatCurrencyWithRewardSettings(context, amount);
    }

    /**
     * The URL is chosen once per brand key and then served from the static cache. For example,
     * entries a to x, 1200w to y, b to z give y. With no entries, null is cached. Which URL wins
     * can depend on the map's iteration order.
     */
    public static String getImageUrl(GetRewardsSpecV2Response.Brand brand) {
        String url;
        if (!brandKey2imageUrl.containsKey(brand.brandKey)) {
            // Takes the first URL, replaced by any later one whose key starts with "1200"
            Iterator<Map.Entry<String, String>> it = brand.imageUrls.entrySet().iterator();
            String imageUrl = null;
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                if (imageUrl == null || entry.getKey().startsWith("1200")) {
                    url = entry.getValue();
                } else {
                    url = imageUrl;
                }
                imageUrl = url;
            }
            brandKey2imageUrl.put(brand.brandKey, imageUrl);
        }
        return brandKey2imageUrl.get(brand.brandKey);
    }

    /**
     * For variable brands this returns the first value BrandAdapter builds: 2.5 when minValue is
     * at most 2.5, else 5. For fixed brands it returns the smallest faceValue; for example, 25,
     * 10, 50 give 10.
     */
    private float getMinValue(GetRewardsSpecV2Response.Brand brand) {
        GetRewardsSpecV2Response.BrandItem brandItem = brand.items.get(0);
        if (VALUE_TYPE_VARIABLE.equalsIgnoreCase(brandItem.valueType)) {
            return brandItem.minValue <= 2.5f ? 2.5f : 5.0f;
        }
        float minValue = brand.items.get(0).faceValue;
        Iterator<GetRewardsSpecV2Response.BrandItem> it = brand.items.iterator();
        while (it.hasNext()) {
            float faceValue = it.next().faceValue;
            if (faceValue < minValue) {
                minValue = faceValue;
            }
        }
        return minValue;
    }

    /**
     * Removes only the exact tags <p>, </p>, <P> and </P>; tags with attributes stay. html must
     * not be null.
     */
    public static String getNoHtmlParagraphs(String html) {
        return html.replace("<P>", "").replace("</P>", "").replace("<p>", "").replace("</p>", "");
    }

    public static String getRewardBalance(float balance, Context context) {
        // The card config decides whether the balance is shown as points or as currency.
        return RewardUtils.getRewardCardConfig(context).showRewardsAsPoints ? FrontendUtilities.getRewardBalanceAsPoints(balance, context) : getFormattedCurrency(balance, context);
    }

    /**
     * An e-mail is needed only when the login identifier is SMS and the profile's e-mail is null
     * or fails validation. With no profile loaded it returns false, so the confirmation dialog
     * opens directly.
     */
    private boolean checkIfEmailNeeded() {
        LoginIdentifier loginIdentifier = LoginIdentifier.identifierFrom(getResources().getInteger(R.integer.loginIdentifierType));
        Profile profile = this.mProfile;
        if (profile == null) {
            CLog.i(TAG, "Attempting to redeem reward with null profile");
            return false;
        } else if (loginIdentifier != LoginIdentifier.SMS) {
            return false;
        } else {
            if (profile.email != null && EmailUtils.isValidEmail(this.mProfile.email)) {
                return false;
            }
            CLog.d(TAG, "No valid e-mail on file; prompting user for e-mail address");
            return true;
        }
    }

    /**
     * Asks the server for the balance without blocking. On failure it only logs, and mBalance
     * keeps its previous value (0 before any response), which leaves the brands disabled.
     */
    private void displayBalance() {
        PassThroughManager.mManager.requestAppServerData(GetRewardsBalanceV2Response.class, new Observer<GetRewardsBalanceV2Response>() {
            public void onComplete() {
            }

            public void onSubscribe(Disposable disposable) {
            }

            public void onError(Throwable e) {
                CLog.i(RewardsFragment.TAG, "get_rewards_balance_v2 failed " + e.getMessage());
            }

            public void onNext(GetRewardsBalanceV2Response getRewardsBalanceV2Response) {
                CLog.v(RewardsFragment.TAG, "response=" + getRewardsBalanceV2Response);
                RewardsFragment.this.mBalance = getRewardsBalanceV2Response.balance;
                RewardsFragment.this.mBalanceView.setText(RewardsFragment.getRewardBalance(getRewardsBalanceV2Response.balance, RewardsFragment.this.getContext()));
                // the brands are enabled by the balance, which may arrive after they were bound
                RewardsFragment.this.mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Replaces the adapter with one built from the spec's brands.
     */
    private void displayRewards(GetRewardsSpecV2Response getRewardsSpecV2Response) {
        this.mAdapter = new RewardsAdapter(this.mActivity, getRewardsSpecV2Response.brands);
        if (this.rewardCardConfig.shouldHideEmptyRedeemableRewardCategory) {
            // The tabs are rebuilt from allowedRewardTypes before hideEmptyTabs runs. Tab
            // positions then match the new adapter's list order, even if earlier removals dropped
            // tabs.
            this.mTabLayout.removeAllTabs();
            for (String rewardType : this.allowedRewardTypes) {
                this.mTabLayout.addTab(this.mTabLayout.newTab().setText(RewardUtils.getRewardDisplayType(this.mActivity, rewardType)));
            }
            this.mAdapter.hideEmptyTabs();
        }
        String[] rewardTypes = this.allowedRewardTypes;
        // The tab bar is shown only when at least two types are configured and at least two tabs
        // remain.
        if (rewardTypes.length < 2 || this.mTabLayout.getTabCount() < 2) {
            this.mTabLayout.setVisibility(View.GONE);
        } else {
            this.mTabLayout.setVisibility(View.VISIBLE);
        }
        // Brands are shown in a two-column grid; onBrandSelected later swaps in a linear layout.
        this.mListView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        this.mListView.setAdapter(this.mAdapter);
    }

    /**
     * Uses the cached spec when present; otherwise it fetches the spec, caches it and then
     * displays it. A failed fetch shows a toast and leaves the current adapter in place.
     */
    private void fetchRewards() {
        GetRewardsSpecV2Response getRewardsSpecV2Response = this.mCachedResponse;
        if (getRewardsSpecV2Response != null) {
            displayRewards(getRewardsSpecV2Response);
        } else {
            PassThroughManager.mManager.requestAppServerData(GetRewardsSpecV2Response.class, new Observer<GetRewardsSpecV2Response>() {
                public void onComplete() {
                }

                public void onSubscribe(Disposable disposable) {
                }

                public void onError(Throwable e) {
                    RewardsFragment.this.mActivity.toast(RewardsFragment.TAG, "There was an error showing your rewards.  Please try again later", Toast.LENGTH_LONG);
                    CLog.i(RewardsFragment.TAG, "get_rewards_spec_v2 failed " + e.getMessage());
                }

                public void onNext(GetRewardsSpecV2Response getRewardsSpecV2Response) {
                    CLog.v(RewardsFragment.TAG, "response=" + getRewardsSpecV2Response);
                    RewardsFragment.this.mCachedResponse = getRewardsSpecV2Response;
                    RewardsFragment.this.displayRewards(getRewardsSpecV2Response);
                }
            });
        }
    }

    /**
     * Switches to state 1 and hides the tabs. The same RecyclerView now shows the brand's values
     * in a single column, under the brand header. A back press returns to the grid through
     * onResume.
     */
    private void onBrandSelected(GetRewardsSpecV2Response.Brand brand) {
        this.mState = 1;
        this.mTabLayout.setVisibility(View.GONE);
        this.mBrandAdapter = new BrandAdapter(brand);
        this.mListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        this.mListView.setAdapter(this.mBrandAdapter);
        showBrandHeader(brand);
    }

    /**
     * The choice is stored before the e-mail check, so processProfileChanges can open the
     * confirmation once an e-mail has been saved.
     */
    private void onValueSelected(ValueToken valueToken, GetRewardsSpecV2Response.Brand brand) {
        CLog.i(TAG, "onValueSelected value=" + valueToken.value + " brand=" + brand.brandName);
        this.mChosenVT = valueToken;
        this.mChosenBrand = brand;
        if (!checkIfEmailNeeded()) {
            this.mSelectedValueDialog = RewardsDialog.newInstance(this, valueToken, brand);
            this.mSelectedValueDialog.show(this.mActivity.getSupportFragmentManager(), "RewardsDialog");
            return;
        }
        this.mSelectedValueDialog = RewardsSaveEmailDialog.newInstance(this);
        this.mSelectedValueDialog.show(this.mActivity.getSupportFragmentManager(), "RewardsSaveEmailDialog");
    }

    /**
     * Example: screenWidthDp 360 gives 180 dp, and density 3 gives a width of 540 px. The height
     * is 540 / 1.618, which is 333.7 and truncates to 333 px. The view must already have layout
     * params.
     */
    public static void setImageViewDimensions(View view) {
        view.getLayoutParams().width = (int) (mImageWidthDp * mDpScale);
        view.getLayoutParams().height = (int) (view.getLayoutParams().width / GOLDEN_RATIO);
    }

    private void showBrandHeader(GetRewardsSpecV2Response.Brand brand) {
        // null puts the header back in its grid state: brand details hidden and the general terms
        // shown.
        if (brand == null) {
            this.mSelectedBrandTitle.setVisibility(View.INVISIBLE);
            this.mSelectedBrandImage.setVisibility(View.INVISIBLE);
            this.mSelectedBrandType.setVisibility(View.INVISIBLE);
            this.mGeneralTerms.setVisibility(View.VISIBLE);
            return;
        }
        this.mSelectedBrandTitle.setText(brand.brandName);
        // The type label is the text of the selected tab, which must exist.
        this.mSelectedBrandType.setText(this.mTabLayout.getTabAt(this.mSelectedTab).getText());
        this.mSelectedBrandTitle.setVisibility(View.VISIBLE);
        this.mSelectedBrandImage.setVisibility(View.VISIBLE);
        this.mSelectedBrandType.setVisibility(View.VISIBLE);
        this.mGeneralTerms.setVisibility(View.GONE);
        Picasso.with(getContext()).load(getImageUrl(brand)).into(this.mSelectedBrandImage, null);
    }

    private void showGenericFailure() {
        this.mActivity.showDialog(0, R.string.appserver_error_code_8, true);
    }

    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        RewardsHelper.init(getModel());
        this.mListView = (RecyclerView) this.mFragmentView.findViewById(R.id.rewards_list);
        this.mBalanceView = (TextView) this.mFragmentView.findViewById(R.id.rewards_point_balance);
        // An empty adapter is set before any spec arrives. The balance callback and the tab
        // listener can then notify it even if the balance response comes first.
        this.mAdapter = new RewardsAdapter(this.mActivity, new ArrayList());
        this.mSelectedBrandTitle = (TextView) this.mFragmentView.findViewById(R.id.rewards_selected_title);
        this.mSelectedBrandImage = (ImageView) this.mFragmentView.findViewById(R.id.rewards_selected_image);
        this.mSelectedBrandType = (TextView) this.mFragmentView.findViewById(R.id.rewards_selected_type);
        this.mGeneralTerms = (TextView) this.mFragmentView.findViewById(R.id.rewards_general_terms);
        // Tiles take half the screen width in dp, capped at 300 dp, so two fit side by side in the
        // grid.
        mImageWidthDp = getResources().getConfiguration().screenWidthDp / 2;
        if (mImageWidthDp > 300) {
            mImageWidthDp = 300;
        }
        mDpScale = getResources().getDisplayMetrics().density;
        this.mTabLayout = (TabLayout) this.mFragmentView.findViewById(R.id.rewards_tabs);
        this.rewardCardConfig = RewardUtils.getRewardCardConfig(this.mActivity);
        this.allowedRewardTypes = this.rewardCardConfig.allowedRewardTypes;
        String[] rewardTypes = this.allowedRewardTypes;
        int length = rewardTypes.length;
        // One tab per allowed type, in config order, which matches the list order RewardsAdapter
        // builds.
        for (int i = 0; i < length; i++) {
            this.mTabLayout.addTab(this.mTabLayout.newTab().setText(RewardUtils.getRewardDisplayType(this.mActivity, rewardTypes[i])));
        }
        this.mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            public void onTabReselected(TabLayout.Tab tab) {
            }

            public void onTabUnselected(TabLayout.Tab tab) {
            }

            public void onTabSelected(TabLayout.Tab tab) {
                // The notify goes to whichever adapter mAdapter holds at that moment, so the grid
                // shows the new tab's list.
                RewardsFragment.this.mSelectedTab = tab.getPosition();
                RewardsFragment.this.mAdapter.notifyDataSetChanged();
            }
        });
        // The three endpoints are registered here, before onResume sends the balance and spec
        // requests and before any claim is posted.
        PassThroughManager.mManager.registerEndpoint(new PassThroughManager.EndpointConfiguration("/mobile/v3/get_rewards_balance_v2", GetRewardsBalanceV2Response.class));
        PassThroughManager.mManager.registerEndpoint(new PassThroughManager.EndpointConfiguration("/mobile/v3/get_rewards_spec_v2", GetRewardsSpecV2Response.class));
        PassThroughManager.mManager.registerEndpoint(new PassThroughManager.EndpointConfiguration("/mobile/v3/claim_reward_v2", ClaimRewardResponse.class));
        if (isFirstDriveRewardDialogEnabled()) {
            requestRewardBalance("FIRST_DRIVE_REWARD");
        }
    }

    public boolean onBackPressed() {
        // Only the value list handles back. onResume returns it to the grid and the press is
        // consumed; otherwise the caller handles it.
        if (this.mState != 1) {
            return false;
        }
        onResume();
        return true;
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.mLayoutResId = R.layout.fragment_rewards;
        this.mTitleResId = R.string.menu_rewards;
    }

    public void onPause() {
        super.onPause();
        this.analyticsLogger.logAnalytics(this.SCREEN, false);
        // Dropping the cached spec makes the next onResume fetch brands from the server again.
        this.mCachedResponse = null;
        if (this.mBaseSubscriber.isRegistered) {
            BusProvider.bus.unregister(this.mBaseSubscriber);
            this.mBaseSubscriber.isRegistered = false;
        }
    }

    public void onResume() {
        super.onResume();
        this.analyticsLogger.logAnalytics(this.SCREEN, true);
        // Any open dialog is dismissed so the screen always resumes in the brand grid.
        AppCompatDialogFragment dialog = this.mSelectedValueDialog;
        if (dialog != null) {
            dialog.dismiss();
            this.mSelectedValueDialog = null;
        }
        showBrandHeader(null);
        // The balance and spec requests run independently, and either may finish first. The
        // balance callback refreshes the adapter so tiles are re-checked against the new balance.
        displayBalance();
        fetchRewards();
        this.mState = 0;
        // The subscriber is registered before loadProfile, so the Profile event it causes is
        // delivered to processProfileChanges.
        if (!this.mBaseSubscriber.isRegistered) {
            BusProvider.bus.register(this.mBaseSubscriber);
            this.mBaseSubscriber.isRegistered = true;
        }
        this.mModel.getAccountManager().loadProfile();
    }
}
