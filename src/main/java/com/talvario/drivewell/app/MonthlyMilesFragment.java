/*
 * Lists, per month, the distance driven against the plan's budget. On each resume, getMilesInfo
 * reads the plans, user plans and driving stats from DrivingPlanManager on an io thread and
 * delivers them on the main thread to milesInfoObserver. The observer joins each stats entry to
 * user plans by start date and to plans by id, titles each row from marketing materials, and hands
 * the list to the adapter. onActivityCreated must have created mDrivingPlanManager and
 * mMonthlyMilesAdapter before refresh emits.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.MonthlyMilesAdapter;
import com.talvario.drivewell.drivingPlans.DrivingPlanManager;
import com.talvario.drivewell.types.MarketingMaterial;
import com.talvario.drivewell.types.drivingPlans.DrivingPlan;
import com.talvario.drivewell.types.drivingPlans.MilesInfo;
import com.talvario.drivewell.types.drivingPlans.MonthlyMilesInfo;
import com.talvario.drivewell.types.drivingPlans.UserDrivingPlan;
import com.talvario.drivewell.types.drivingPlans.UserDrivingStats;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MonthlyMilesFragment extends DwFragment {
    public final static String TAG = "MonthlyMilesFragment";
    public MonthlyMilesAdapter mMonthlyMilesAdapter;
    public DrivingPlanManager mDrivingPlanManager;

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    public static MonthlyMilesFragment newInstance() {
        return new MonthlyMilesFragment();
    }

    /**
     * Each resume starts a new subscription whose Disposable is not kept.
     */
    private void refresh() {
        getMilesInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()) // Android main thread scheduler
                .subscribe(milesInfoObserver);
    }

    /**
     * Errors are ignored, so a failed load leaves the list as it was.
     */
    public Observer<MilesInfo> milesInfoObserver = new Observer<MilesInfo>() {
        @Override
        public void onSubscribe(Disposable d) {
        }

        @Override
        public void onComplete() {
        }

        @Override
        public void onError(Throwable t) {
        }

        @Override
        public void onNext(MilesInfo milesInfo) {
            ArrayList<MonthlyMilesInfo> monthlyMilesList = new ArrayList<MonthlyMilesInfo>();
            // If any of the three lists is empty, the adapter receives an empty list and existing
            // rows are cleared.
            if (!milesInfo.userDrivingStats.isEmpty() && !milesInfo.userDrivingPlans.isEmpty() && !milesInfo.drivingPlans.isEmpty()) {
                // The calendar starts at today's midnight and steps back one month per stats
                // entry. Entry 0 gets today, entry 1 the same day a month earlier, entry 2 two
                // months earlier. The month shown therefore comes from list position, not from
                // start_date.
                Date currDate = new Date();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(currDate);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                calendar.set(Calendar.SECOND, 0);
                for (int i = 0; i < milesInfo.userDrivingStats.size(); i++) {
                    Date date = calendar.getTime();
                    // add rolls January back to December of the previous year and clamps the
                    // day to the length of the shorter month.
                    calendar.add(Calendar.MONTH, -1);
                    UserDrivingStats userDrivingStats = milesInfo.userDrivingStats.get(i);
                    for (int j = 0; j < milesInfo.userDrivingPlans.size(); j++) {
                        UserDrivingPlan userDrivingPlan = milesInfo.userDrivingPlans.get(j);
                        // A stats entry yields one row per matching user-plan and plan pair: none
                        // if nothing matches, several if start dates or ids repeat.
                        if (userDrivingStats.start_date.equals(userDrivingPlan.start_date)) {
                            for (DrivingPlan drivingPlan : milesInfo.drivingPlans) {
                                if (userDrivingPlan.driving_plan.equals(drivingPlan.id)) {
                                    // intValue drops any fraction for floating values, so 12.9 km
                                    // becomes 12.
                                    int used = userDrivingStats.distance_km.intValue();
                                    int total = drivingPlan.distance_budget_km.intValue();

                                    MonthlyMilesInfo monthlyMilesInfo = new MonthlyMilesInfo();
                                    monthlyMilesInfo.date = date;
                                    monthlyMilesInfo.kmTotal = total;
                                    monthlyMilesInfo.kmUsed = used;

                                    // mMarketing comes from the base class. The plan handle is
                                    // used as the title when no material exists or its text is
                                    // empty.
                                    MarketingMaterial drivingPlanTitleMarketingMaterial = mMarketing.resolve(drivingPlan.handle);

                                    if(drivingPlanTitleMarketingMaterial != null && !TextUtils.isEmpty(drivingPlanTitleMarketingMaterial.text)){
                                        monthlyMilesInfo.planTitle = drivingPlanTitleMarketingMaterial.text;
                                    } else {
                                        monthlyMilesInfo.planTitle = drivingPlan.handle;
                                    }
                                    monthlyMilesList.add(monthlyMilesInfo);
                                }
                            }
                        }
                    }
                }
            }
            // Replaces the adapter's whole list on every emission.
            mMonthlyMilesAdapter.setMonthlyMilesList(monthlyMilesList);
        }
    };

    /**
     * Reads the three lists when subscribed (on the io scheduler in refresh), emits a single
     * MilesInfo and completes; an exception thrown while reading goes to onError.
     */
    public Observable<MilesInfo> getMilesInfo() {
        return Observable.create(
                new ObservableOnSubscribe<MilesInfo>() {
                    @Override
                    public void subscribe(ObservableEmitter<MilesInfo> emitter) throws Exception {
                        ArrayList<DrivingPlan> drivingPlans = mDrivingPlanManager.getDrivingPlansArrayList();
                        ArrayList<UserDrivingPlan> userDrivingPlans = mDrivingPlanManager.getUserDrivingPlansArrayList();
                        ArrayList<UserDrivingStats> userDrivingStats = mDrivingPlanManager.getUserDrivingStatsArrayList();
                        MilesInfo milesinfo = new MilesInfo();
                        milesinfo.drivingPlans = drivingPlans;
                        milesinfo.userDrivingPlans = userDrivingPlans;
                        milesinfo.userDrivingStats = userDrivingStats;

                        emitter.onNext(milesinfo);
                        emitter.onComplete();
                    }
                });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must run before the onResume refresh subscribes, since getMilesInfo and onNext use this
        // manager and the adapter created below.
        mDrivingPlanManager = DrivingPlanManager.getInstance(mModel, mActivity);
        RecyclerView lv = (RecyclerView) mFragmentView.findViewById(R.id.monthly_miles_list);

        LinearLayoutManager llm = new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false);
        lv.setLayoutManager(llm);

        mMonthlyMilesAdapter = new MonthlyMilesAdapter(mActivity,
                new ArrayList<MonthlyMilesInfo>(), mActivity.isMilesPreferred());
        lv.setAdapter(mMonthlyMilesAdapter);
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        mLayoutResId = R.layout.fragment_monthly_miles;
        mTitleResId = R.string.menu_miles;
    }

}
