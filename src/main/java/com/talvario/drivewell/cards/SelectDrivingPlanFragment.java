/*
 * Lists the eligible driving plans so the user can pick one, sorted by distance budget and cached
 * in shared preferences for the rest of the day. onActivityCreated either shows today's cached
 * list or fetches a fresh one, and showResults binds whichever list it gets to the adapter. A tap
 * comes back through onDrivingPlanSelected. Without fragment arguments the tap selects a new
 * monthly plan; with a UserDrivingPlan argument it updates that plan. Both paths record the
 * outcome in shared preferences, show a toast and go back. mManager must be set in
 * onActivityCreated, and mAdapter in showResults, before any selection can work.
 */
package com.talvario.drivewell.cards;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.SelectDrivingPlanAdapter;
import com.talvario.drivewell.app.DwFragment;
import com.talvario.drivewell.drivingPlans.DrivingPlanManager;
import com.talvario.drivewell.types.drivingPlans.DrivingPlan;
import com.talvario.drivewell.types.drivingPlans.UserDrivingPlan;
import com.talvario.sdk.CLog;
import com.talvario.sdk.util.Sp;
import com.google.gson.Gson;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.MaybeObserver;
import io.reactivex.Observable;
import io.reactivex.SingleObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class SelectDrivingPlanFragment extends DwFragment implements SelectDrivingPlanAdapter.OnDrivingPlanSelectedListener {
    public static final String TAG = "SelectDrivingPlanFragment";
    /**
     * Preference key holding the JSON form of a DrivingPlansCache.
     */
    public static final String DRIVING_PLAN_CACHE_KEY = "com.drivewellmileagetrial.drivingapp.app.DRIVING_PLAN_CACHE_KEY";
    /**
     * Used in two ways: as the argument key for the existing UserDrivingPlan, and as a boolean
     * preference written after a new plan is selected.
     */
    public static final String DRIVING_PAN_EXIST_KEY = "com.drivewellmileagetrial.drivingapp.app.DRIVING_PAN_EXIST_KEY";
    /**
     * OLD_PLAN_KEY and NEW_PLAN_KEY store the driving_plan values from before and after a
     * successful update.
     */
    public static final String OLD_PLAN_KEY = "com.drivewellmileagetrial.drivingapp.app.OLD_PLAN_KEY";
    public static final String NEW_PLAN_KEY = "com.drivewellmileagetrial.drivingapp.app.NEW_PLAN_KEY";

    public DrivingPlanManager mManager;
    public Gson gson = new Gson();
    public SelectDrivingPlanAdapter mAdapter;

    public SelectDrivingPlanFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the current plan in the arguments. Because arguments are now present, a later
     * selection takes the update path instead of creating a plan.
     */
    public static SelectDrivingPlanFragment newInstance(UserDrivingPlan userDrivingPlan) {
        SelectDrivingPlanFragment selectDrivingPlanFragment = new SelectDrivingPlanFragment();
        Bundle args = new Bundle();
        args.putParcelable(DRIVING_PAN_EXIST_KEY, userDrivingPlan);
        selectDrivingPlanFragment.setArguments(args);
        CLog.v(TAG, "SelectDrivingPlanFragment newInstance");
        return selectDrivingPlanFragment;
    }

    /**
     * Sets no arguments, so getArguments() stays null and a selection creates a new monthly plan.
     */
    public static SelectDrivingPlanFragment newInstance() {
        SelectDrivingPlanFragment selectDrivingPlanFragment = new SelectDrivingPlanFragment();
        CLog.v(TAG, "SelectDrivingPlanFragment newInstance");
        return selectDrivingPlanFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout and title resource ids are kept in fields inherited from DwFragment.
        mLayoutResId = R.layout.fragment_selectdriving_plan;
        mTitleResId = R.string.title_select_a_plan;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The manager is created here, so fetching and both selection paths depend on this method
        // having run first.
        mManager = new DrivingPlanManager(mModel, mActivity);

        SharedPreferences preferences = Sp.get();
        // The cache is used only if the key exists, its value is not empty, and its date is today;
        // any other case fetches. For example, a cache dated yesterday makes DateUtils.isToday
        // return false, so a fetch follows.
        if (preferences.contains(DRIVING_PLAN_CACHE_KEY)) {
            String userDrivingPlanCacheJson = preferences.getString(DRIVING_PLAN_CACHE_KEY, "");
            if (!TextUtils.isEmpty(userDrivingPlanCacheJson)) {
                DrivingPlansCache cache = gson.fromJson(userDrivingPlanCacheJson, DrivingPlansCache.class);
                if (!DateUtils.isToday(cache.date.getTime())) {
                    fetchDrivingPlans();
                } else {
                    showResults(cache.plans);
                }
            } else {
                fetchDrivingPlans();
            }
        } else {
            fetchDrivingPlans();
        }
    }

    @Override
    public void onDrivingPlanSelected(int position) {
        // The position indexes the list held by the adapter, which is the sorted list passed in by
        // showResults.
        DrivingPlan selectedDrivingPlan = mAdapter.getDrivinglans().get(position);
        // Null arguments means the fragment came from the no-argument newInstance.
        if (null == getArguments()) {
            selectMonthlyPlan(selectedDrivingPlan);
        } else {
            updateMonthlyPlan(selectedDrivingPlan.id);
        }
    }

    /**
     * Shared observer for plan fetches. A result that arrives after the fragment is detached is
     * dropped, and an error is only logged, so the list stays unbound.
     */
    public MaybeObserver<List<DrivingPlan>> plansObserver = new MaybeObserver<List<DrivingPlan>>() {
        @Override
        public void onSubscribe(io.reactivex.disposables.Disposable d) {
        }

        @Override
        public void onSuccess(List<DrivingPlan> drivingPlanList) {
            if (!isAdded()) return;
            showResults(drivingPlanList);
        }

        @Override
        public void onError(Throwable e) {
            CLog.e("SelectDrivingPlanFragment", e.getMessage(), null);
        }

        @Override
        public void onComplete() {

        }
    };

    /**
     * Observer for creating a new plan. It writes the preference flag before the isAdded check, so
     * the flag is saved even if the fragment has been detached by the time the result arrives.
     */
    public SingleObserver<UserDrivingPlan> userDrivingPlanSingleObserver = new SingleObserver<UserDrivingPlan>() {
        @Override
        public void onSuccess(UserDrivingPlan userDrivingPlan) {
            SharedPreferences.Editor editor = Sp.get().edit();
            editor.putBoolean(DRIVING_PAN_EXIST_KEY, true);
            editor.apply();
            if (!isAdded()) return;
            Toast.makeText(mActivity, R.string.driving_plan_selected, Toast.LENGTH_LONG).show();
            mActivity.onBackPressed();
        }

        @Override
        public void onSubscribe(io.reactivex.disposables.Disposable d) {

        }

        @Override
        public void onError(Throwable e) {
            CLog.e("SelectDrivingPlanFragment", e.getMessage(), null);
            // The error toast is shown only while the fragment is attached.
            if (!isAdded()) return;
            Toast.makeText(getContext(), R.string.error_selecting_driving_plan, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Loads plans on the io scheduler, flattens the ArrayList into single items, keeps the
     * eligible ones, collects them and sorts them by distance_budget_km. For example, A (eligible,
     * 500), B (not eligible, 100) and C (eligible, 200) become [C, A].
     */
    private void fetchDrivingPlans() {
        mManager.getDrivingPlans()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .toObservable()
                .flatMap((Function<ArrayList<DrivingPlan>, Observable<DrivingPlan>>) Observable::fromIterable)
                .filter((Predicate<DrivingPlan>) drivingPlan -> drivingPlan.eligible)
                .toList()
                .map((Function<List<DrivingPlan>, List<DrivingPlan>>) SelectDrivingPlanFragment::sortPlansByDistance)
                .toMaybe()
                .doOnSuccess((Consumer<List<DrivingPlan>>) drivingPlans -> {
                    // doOnSuccess comes before observeOn, so the cache is written on the
                    // background thread with the current date before the main thread shows the
                    // list.
                    SharedPreferences sp = Sp.get();
                    DrivingPlansCache drivingPlansCache = new DrivingPlansCache(drivingPlans, new Date());
                    sp.edit().putString(DRIVING_PLAN_CACHE_KEY, gson.toJson(drivingPlansCache)).apply();
                }).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(plansObserver);
    }

    /**
     * Sorts in place so that cached and fetched lists are ordered the same way. Each call builds a
     * new adapter, and the selection handler reads from that adapter.
     */
    private void showResults(List<DrivingPlan> drivingPlanList) {
        // Sort plans according to distance
        Collections.sort(drivingPlanList, (plan1, plan2) -> plan1.distance_budget_km.compareTo(plan2.distance_budget_km));
        mAdapter = new SelectDrivingPlanAdapter(getContext(), mMarketing, drivingPlanList, this, mActivity.isMilesPreferred());
        RecyclerView plansRecyclerView = mFragmentView.findViewById(R.id.rv_plans);
        plansRecyclerView.setAdapter(mAdapter);
    }

    /**
     * The result goes to userDrivingPlanSingleObserver, which sets the plan-exists flag and goes
     * back.
     */
    private void selectMonthlyPlan(DrivingPlan selectedDrivingPlan) {
        mManager.selectMonthlyDrivingPlan(selectedDrivingPlan)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(userDrivingPlanSingleObserver);
    }

    private void updateMonthlyPlan(int id) {
        // currentPlan.id identifies the user's existing plan record; id is the newly chosen plan's
        // id.
        final UserDrivingPlan currentPlan = getArguments().getParcelable(DRIVING_PAN_EXIST_KEY);
        mManager.updateMonthlyDrivingPlan(currentPlan.id, id)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<UserDrivingPlan>() {
                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable d) {

                    }

                    @Override
                    public void onSuccess(UserDrivingPlan userDrivingPlan) {
                        // Old and new driving_plan values are saved before the isAdded check, so
                        // they persist even if the fragment has been detached.
                        SharedPreferences sp = Sp.get();
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putInt(OLD_PLAN_KEY, currentPlan.driving_plan);
                        editor.putInt(NEW_PLAN_KEY, userDrivingPlan.driving_plan);
                        editor.apply();
                        if (!isAdded()) return;

                        Toast.makeText(mActivity, R.string.driving_plan_updated, Toast.LENGTH_LONG).show();
                        mActivity.onBackPressed();
                    }

                    @Override
                    public void onError(Throwable e) {
                        CLog.e("SelectDrivingPlanFragment", e.getMessage(), null);
                    }
                });
    }

    /**
     * Sorts the given list in place and returns that same list, so it can be used directly as the
     * map step in fetchDrivingPlans.
     */
    public static List<DrivingPlan> sortPlansByDistance(List<DrivingPlan> list) {
        Collections.sort(list, (plan1, plan2) -> plan1.distance_budget_km.compareTo(plan2.distance_budget_km));
        return list;
    }

    /**
     * Gson-serialised snapshot of the plan list and the time it was fetched. The date is compared
     * with DateUtils.isToday to decide freshness.
     */
    private static class DrivingPlansCache {
        public List<DrivingPlan> plans;
        public Date date;

        public DrivingPlansCache(List<DrivingPlan> plans, Date date) {
            this.plans = plans;
            this.date = date;
        }
    }

}
