/*
 * Drives a dashboard card that either prompts the user to pick a driving plan or announces the
 * plan starting next. createView binds the views and builds a current-plan Maybe, which is
 * subscribed on the io scheduler each time the card view attaches to a window. On the main thread,
 * userDrivingPlanObservable shows the select prompt when the Maybe completes empty. When it yields
 * a plan, processDrivingPlan decides whether to announce the next plan, and showPlanForNextMonth
 * looks that plan up before showCardForNextMonth fills the title. Every subscription goes into
 * mDisposables, which is cleared on createView, on each attach and on detach, and the card stays
 * disabled until one of the two display paths enables it.
 */
package com.talvario.drivewell.cards;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.drivingPlans.DrivingPlanManager;
import com.talvario.drivewell.types.MarketingMaterial;
import com.talvario.drivewell.types.drivingPlans.DrivingPlan;
import com.talvario.drivewell.types.drivingPlans.UserDrivingPlan;
import com.talvario.sdk.CLog;
import com.talvario.sdk.util.Sp;

import io.reactivex.Maybe;
import io.reactivex.MaybeObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class UpdateDrivingPlanCardManager extends DashboardCardManager {
    public static final String TAG = "UpdateDrivingPlanCardManager";
    /**
     * Number of trailing days of the end month during which the next plan is announced; for a
     * 30-day month, 30 - 6 = 24, so the card appears from day 24 onward.
     */
    public static final int START_END_SHOW_DAYS_DIFFERENCE = 6;
    public DrivingPlanManager manager;
    public TextView cardTitle;
    /**
     * Set only when the next-month text is shown; the button passes it to the fragment, and while
     * it is null the fragment opens without a preselected plan.
     */
    public UserDrivingPlan selectedPlan = null;
    public Button selectPlanButton;
    /**
     * Holds the subscriptions of both observers, so one clear() cancels a pending current-plan
     * lookup and a pending plan-list lookup together.
     */
    private final CompositeDisposable mDisposables = new CompositeDisposable();

    public UpdateDrivingPlanCardManager() {
        super(R.layout.update_driving_plan_card);
    }

    /*
     *   Shows the upcoming plan when the current plan ends in another month than today,
     *   or when today falls within the last days of the month the plan ends in.
     */
    private void processDrivingPlan(UserDrivingPlan userDrivingPlan) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(userDrivingPlan.end_date);
        Calendar todayCal = Calendar.getInstance();
        Date today = new Date();
        todayCal.setTime(today);

        // Only the MONTH fields (0 to 11) are compared, so an end date in March and today in
        // January give 2; any nonzero difference announces the plan using its own start date.
        if (Math.abs(calendar.get(Calendar.MONTH) - todayCal.get(Calendar.MONTH)) >= 1) {
            // Show it in the next month
            showPlanForNextMonth(userDrivingPlan, false);
        } else {
            // check if in the same month the driving plan has ended
            int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            // Example: the plan ends this month, which has 31 days, so any day from 25 on (31 - 6)
            // announces the following month's start date.
            if (todayCal.get(Calendar.DAY_OF_MONTH) >= maxDay - START_END_SHOW_DAYS_DIFFERENCE) {
                // show it for next month
                showPlanForNextMonth(userDrivingPlan, true);
            }
        }
    }

    private void showPlanForNextMonth(UserDrivingPlan userDrivingPlan, boolean showNextPlan) {
        // The mapping lambda runs on the io scheduler, and its result is observed on the main
        // thread.
        manager.getDrivingPlans()
                .subscribeOn(Schedulers.io())
                .map(drivingPlans -> {
                    SharedPreferences sharedPrefs = Sp.get();
                    int currentPlanId;
                    // A stored new-plan id overrides the current plan only while the user's plan
                    // still equals the stored old-plan id; otherwise both keys are stale, so they
                    // are removed and the user's own plan id is used.
                    if (sharedPrefs.contains("com.drivewellmileagetrial.drivingapp.app.NEW_PLAN_KEY")) {
                        if (userDrivingPlan.driving_plan == sharedPrefs.getInt("com.drivewellmileagetrial.drivingapp.app.OLD_PLAN_KEY", -1)) {
                            currentPlanId = sharedPrefs.getInt("com.drivewellmileagetrial.drivingapp.app.NEW_PLAN_KEY", 0);
                        } else {
                            // Clear the preference
                            currentPlanId = userDrivingPlan.driving_plan;
                            // Two separate editors, each applied asynchronously, remove the pair
                            // of keys.
                            sharedPrefs.edit().remove("com.drivewellmileagetrial.drivingapp.app.NEW_PLAN_KEY").apply();
                            sharedPrefs.edit().remove("com.drivewellmileagetrial.drivingapp.app.OLD_PLAN_KEY").apply();
                        }
                    } else {
                        currentPlanId = userDrivingPlan.driving_plan;
                    }
                    for (DrivingPlan drivingPlan : drivingPlans) {
                        // Linear search that returns the first plan whose id equals the chosen id.
                        if (drivingPlan.id.equals(currentPlanId)) {
                            return drivingPlan;
                        }
                    }
                    // RxJava 2 turns a null from map into a NullPointerException, so an unmatched
                    // id reaches onError, is logged, and leaves the card disabled.
                    return null;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MaybeObserver<DrivingPlan>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Registered so that a clear() on detach or a new attach drops this lookup
                        // before it can touch the views.
                        mDisposables.add(d);
                    }

                    @Override
                    public void onSuccess(DrivingPlan drivingPlan) {
                        // Runs on the main thread because of observeOn, so the views can be
                        // changed here.
                        showCardForNextMonth(drivingPlan, userDrivingPlan, showNextPlan);
                    }

                    @Override
                    public void onError(Throwable e) {
                        CLog.e(TAG, e.getMessage(), null);
                    }

                    // An empty plan list completes without a value, and the card stays disabled.
                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void showCardAndSelectAPlan() {
        // Reached when there is no current plan; the bold title asks the user to choose one.
        setEnable(true);
        cardTitle.setText(R.string.dash_select_a_plan);
        cardTitle.setTypeface(null, Typeface.BOLD);
    }

    private void showCardForNextMonth(DrivingPlan drivingPlan, UserDrivingPlan userDrivingPlan, boolean showNextPlan) {
        // Kept so that a button click opens the selection fragment for this plan.
        selectedPlan = userDrivingPlan;
        selectPlanButton.setText(R.string.update_plan);
        // "MMM dd" uses the device locale for the month abbreviation and formats in UTC.
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd", Locale.getDefault());
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String dateString;
        // When the plan is inside its last days, the start date is pushed one month ahead; a start
        // of Mar 01 becomes "Apr 01".
        if (showNextPlan) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(userDrivingPlan.start_date);
            cal.add(Calendar.MONTH, 1);
            dateString = formatter.format(cal.getTime());
        } else {
            dateString = formatter.format(userDrivingPlan.start_date);
        }

        // Non-empty marketing text is preferred as the display name; a null material or empty text
        // falls back to the plan handle.
        MarketingMaterial marketingMaterial = mMarketing.resolve(drivingPlan.handle);
        final String planName = marketingMaterial != null && !TextUtils.isEmpty(marketingMaterial.text) ?
                marketingMaterial.text : drivingPlan.handle;

        // The date and name fill the resource pattern, and Html.fromHtml renders any markup the
        // pattern contains.
        Spanned spanned = Html.fromHtml(getActivity().getString(R.string.driving_plan_starting_pattern, dateString, planName));
        cardTitle.setText(spanned);
        setEnable(true);
    }

    /**
     * Receives the current-plan result on the main thread: a plan goes to processDrivingPlan, an
     * empty result shows the select prompt, and an error is only logged, leaving the card
     * disabled.
     */
    public MaybeObserver<UserDrivingPlan> userDrivingPlanObservable = new MaybeObserver<UserDrivingPlan>() {
        @Override
        public void onSubscribe(Disposable d) {
            mDisposables.add(d);
        }

        @Override
        public void onSuccess(UserDrivingPlan userDrivingPlan) {
            processDrivingPlan(userDrivingPlan);
        }

        @Override
        public void onError(Throwable e) {
            CLog.e(TAG, e.getMessage(), null);
        }

        @Override
        public void onComplete() {
            showCardAndSelectAPlan();
        }
    };

    @Override
    public View createView() {
        super.createView();
        // Drops subscriptions left over from an earlier view before the new one is wired.
        mDisposables.clear();
        // Disabled until a result decides what the card says.
        setEnable(false);
        View view = getCardView();
        selectPlanButton = view.findViewById(R.id.select_plan);
        // selectedPlan is read at click time, so the fragment gets whichever plan the last result
        // stored.
        selectPlanButton.setOnClickListener(clickedView ->
                mActivity.showFragment("SelectDrivingPlanFragment",
                        selectedPlan == null ? SelectDrivingPlanFragment.newInstance() : SelectDrivingPlanFragment.newInstance(selectedPlan)));
        cardTitle = view.findViewById(R.id.driving_plan_title);
        manager = DrivingPlanManager.getInstance(mModel, mActivity);
        // Built once per view and subscribed again on every attach.
        Maybe<UserDrivingPlan> currentDrivingPlan = manager.currentDrivingPlan();
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Listeners on views replaced by a later createView ignore their events.
                if (v != getCardView()) {
                    return;
                }
                // Clearing first keeps at most one current-plan lookup running per attach.
                mDisposables.clear();
                currentDrivingPlan.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread()).subscribe(userDrivingPlanObservable);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (v == getCardView()) {
                    mDisposables.clear();
                }
            }
        });
        return view;
    }
}
