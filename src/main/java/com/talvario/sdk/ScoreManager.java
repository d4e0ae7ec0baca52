/*
 * Runs the score-related server calls for badges, driving tips, reward claims and the rewards
 * balance, and reads their cached results back. Each pull, push or claim method builds an inner
 * AppServerAsyncTask and hands it to the model's task scheduler. Each task's end callback writes
 * its successful reply to local storage: badges and tips as JSON under fixed keys, and the balance
 * as a float preference. loadBadges and loadDrivingTips later read that JSON on a new thread and
 * post it to the event bus and the caller, so they show whatever the last successful pull stored.
 */
package com.talvario.sdk;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AuthStateChange;
import com.talvario.sdk.types.BadgesResponse;
import com.talvario.sdk.types.Callback;
import com.talvario.sdk.types.ClaimBadgeResponse;
import com.talvario.sdk.types.ClaimBadgesRequest;
import com.talvario.sdk.types.ClaimRewardRequest;
import com.talvario.sdk.types.ClaimRewardResponse;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.DrivingTips;
import com.talvario.sdk.types.GetRewardsBalanceResponse;
import com.talvario.sdk.types.QueuedNetworkCallback;
import com.talvario.sdk.util.Sp;

import app.helpers.Helpers;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;

public class ScoreManager extends AbstractManager {

    public ScoreManager(Model hub) {
        super(hub);
    }

    /**
     * The claim is scheduled with Delay.NONE, so it is not deferred the way the pull methods can
     * be.
     */
    public void claimReward(ClaimRewardRequest theRequest, QueuedNetworkCallback<ClaimRewardResponse> callback) {
        checkBusRegistered();
        ClaimRewardTask task = new ClaimRewardTask(theRequest, callback, model);
        model.getTaskScheduler().runTask(task, Delay.NONE, callback);
    }

    class ClaimRewardTask extends AppServerAsyncTask<ClaimRewardRequest, ClaimRewardResponse> {
        public ClaimRewardTask(ClaimRewardRequest request, QueuedNetworkCallback<ClaimRewardResponse> callback, Model hub) {
            // The request body is serialized with the ClaimRewardRequest type and the reply is
            // parsed as ClaimRewardResponse. Both TypeTokens are anonymous subclasses so the
            // generic types survive erasure.
            super(HttpMethod.POST, "/mobile/v3/claim_reward", request, new TypeToken<ClaimRewardRequest>() {}.getType(), new TypeToken<ClaimRewardResponse>() {}.getType(),
                    callback, "ClaimRewardTask", hub);
        }

        @Override
        public void doInBackgroundEndCallback(ClaimRewardResponse data) {
            // Only a successful reply changes the stored balance, so a failed claim leaves the
            // previous value that getRewardsBalance returns.
            if (data.isSuccess) {
                // The server balance is narrowed to float because the preference stores a float,
                // so very large or very precise balances can lose digits.
                float rewardsBalance = data.balance.floatValue();
                Sp.putSharedPreference(
                    "com.talvario.drivewell.PREF_REWARDS_BALANCE",
                    rewardsBalance,
                    "ClaimRewardTask");
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        CLog.v("ScoreManager", "onStart");
    }

    /**
     * Reads the balance cached by the last successful reward claim or balance pull, and returns 0
     * when none has been stored yet.
     */
    public float getRewardsBalance() {
        return Sp.get().getFloat("com.talvario.drivewell.PREF_REWARDS_BALANCE", 0);
    }


    /**
     * Reads the badge JSON cached by GetBadgesTask or ClaimBadgeTask; it is run on its own thread
     * by loadBadges.
     */
    class LoadBadgesRunnable implements Runnable {

        public final Callback<BadgesResponse> callback;

        public LoadBadgesRunnable(Callback<BadgesResponse> callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            final BadgesResponse badgesResponse = (BadgesResponse) loadFromJson(
                    "ScoreManager",
                    "com.talvario.drivewell.PROFILE_BADGES",
                    new TypeToken<BadgesResponse>() {}.getType());
            if (badgesResponse != null) {
                // The bus gets the badges only when something was cached, while the callback below
                // is called in both cases.
                BusProvider.bus.post(badgesResponse);
            } else {
                CLog.v("ScoreManager", "LoadBadgesTask null badges");
            }
            // The callback receives null when nothing is stored, so callers must handle a null
            // response.
            postCallback(callback, badgesResponse);
        }
    }

    public void loadBadges() {
        loadBadges(null);
    }

    /**
     * Each call starts a new thread with no caching or deduplication, so repeated calls read the
     * stored JSON again each time.
     */
    public void loadBadges(final Callback<BadgesResponse> callback) {
        checkBusRegistered();

        CLog.v("ScoreManager", "loadBadges");

        new Thread(new LoadBadgesRunnable(callback)).start();
    }

    class LoadDrivingTipsRunnable implements Runnable {

        public final Callback<DrivingTips> callback;

        public LoadDrivingTipsRunnable(Callback<DrivingTips> callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            final DrivingTips tips =
                (DrivingTips) loadFromJson(
                    "ScoreManager",
                    "com.talvario.drivewell.DRIVING_TIPS_JSON",
                    new TypeToken<DrivingTips>() {}.getType());
            // Unlike the badge loader, both the bus post and the callback are skipped when no tips
            // are stored, so the callback never receives null.
            if (tips != null) {
                BusProvider.bus.post(tips);
                postCallback(callback, tips);
            }
        }
    }

    public void loadDrivingTips() {
        loadDrivingTips(null);
    }

    public void loadDrivingTips(final Callback<DrivingTips> callback) {
        checkBusRegistered();

        CLog.v("ScoreManager", "loadDrivingTips");

        new Thread(new LoadDrivingTipsRunnable(callback)).start();
    }

    @Subscribe
    public void onAuthStateChange(AuthStateChange authStateChange) {
        Helpers.logVerbose("onAuthStateChange ", authStateChange, "ScoreManager");
        // Only DEREGISTERED leads to reset; AUTHENTICATED and any other state do nothing here.
        switch (authStateChange) {
            case AUTHENTICATED:
                break;
            case DEREGISTERED:
                reset();
        }
    }

    private void reset() {
    }

    class GetBadgesTask extends AppServerAsyncTask<Void, BadgesResponse> {
        public GetBadgesTask(QueuedNetworkCallback<BadgesResponse> callback, Model hub) {
            // A GET with no request body or request type, so only the reply type is given.
            super(HttpMethod.GET, "/mobile/v3/get_badges", null, null, new TypeToken<BadgesResponse>() {}.getType(),
                    callback, "GetBadgesTask", hub);
        }

        @Override
        public void doInBackgroundEndCallback(BadgesResponse data) {
            // The cached badges are replaced only on success, so a failed pull keeps the last good
            // copy for loadBadges.
            if (data.isSuccess) {
                saveToJson(
                    "GetBadgesTask",
                    "com.talvario.drivewell.PROFILE_BADGES",
                    data,
                    new TypeToken<BadgesResponse>() {}.getType());
            }
            CLog.v("GetBadgesTask", taskId + " doInBackgroundEndCallback end");
        }
    }

    /**
     * The caller-supplied delay lets the scheduler defer the badge pull, unlike claimReward.
     */
    public void pullBadges(Delay delay, QueuedNetworkCallback<BadgesResponse> callback) {
        checkBusRegistered();

        GetBadgesTask task = new GetBadgesTask(callback, model);
        model.getTaskScheduler().runTask(task, delay, callback);
    }

    class GetDrivingTipsTask extends AppServerAsyncTask<Void, DrivingTips> {
        public GetDrivingTipsTask(QueuedNetworkCallback<DrivingTips> callback, Model hub) {
            super(HttpMethod.GET, "/mobile/v3/get_tips", null, null, new TypeToken<DrivingTips>(){}.getType(),
                    callback, "GetDrivingTipsTask", hub);
        }

        @Override
        public void doInBackgroundEndCallback(final DrivingTips data) {
            if (data.isSuccess) {
                // Writes to the same key that LoadDrivingTipsRunnable reads.
                saveToJson(
                    "GetDrivingTipsTask",
                    "com.talvario.drivewell.DRIVING_TIPS_JSON",
                    data,
                    new TypeToken<DrivingTips>() {}.getType());
            }
            CLog.v("GetDrivingTipsTask", taskId + " doInBackgroundEndCallback end");
        }
    }

    public void pullDrivingTips(Delay delay, QueuedNetworkCallback<DrivingTips> callback) {
        checkBusRegistered();

        GetDrivingTipsTask task = new GetDrivingTipsTask(callback, model);
        model.getTaskScheduler().runTask(task, delay, callback);
    }

    class ClaimBadgeTask extends AppServerAsyncTask<ClaimBadgesRequest, ClaimBadgeResponse> {
        public ClaimBadgeTask(ClaimBadgesRequest request, QueuedNetworkCallback<ClaimBadgeResponse> callback, Model hub) {
            super(HttpMethod.POST, "/mobile/v3/claim_badges", request, new TypeToken<ClaimBadgesRequest>(){}.getType(), new TypeToken<ClaimBadgeResponse>() {}.getType(),
                    callback, "ClaimBadgeTask", hub);
        }

        @Override
        public void doInBackgroundEndCallback(ClaimBadgeResponse data) {
            if (data.isSuccess) {
                // A successful claim reply overwrites the same badge key that GetBadgesTask
                // writes, so loadBadges returns whichever of the two finished last.
                saveToJson(
                    "ClaimBadgeTask",
                    "com.talvario.drivewell.PROFILE_BADGES",
                    data,
                    new TypeToken<BadgesResponse>() {}.getType());
            }
        }
    }

    public void pushClaimBadge(ClaimBadgesRequest request, QueuedNetworkCallback<ClaimBadgeResponse> callback) {
        checkBusRegistered();

        ClaimBadgeTask task = new ClaimBadgeTask(request, callback, model);
        // Scheduled through runUniqueTask instead of runTask, with no delay argument.
        model.getTaskScheduler().runUniqueTask(task, callback);
    }

    class GetRewardsBalanceTask extends AppServerAsyncTask<Void, GetRewardsBalanceResponse> {
        public GetRewardsBalanceTask(QueuedNetworkCallback<GetRewardsBalanceResponse> callback, Model hub) {
            super(HttpMethod.GET, "/mobile/v3/get_rewards_balance", null, null, new TypeToken<GetRewardsBalanceResponse>(){}.getType(),
                    callback, "GetRewardsBalanceTask", hub);
        }

        @Override
        public void doInBackgroundEndCallback(GetRewardsBalanceResponse data) {
            // Uses the same preference key as ClaimRewardTask, so a balance pull and a claim both
            // update the value that getRewardsBalance reads.
            if (data.isSuccess) {
                float rewardsBalance = data.balance.floatValue();
                Sp.putSharedPreference(
                    "com.talvario.drivewell.PREF_REWARDS_BALANCE",
                    rewardsBalance,
                    "GetRewardsBalanceTask");
            }
        }
    }

    public void pullRewardsBalance(Delay delay, QueuedNetworkCallback<GetRewardsBalanceResponse> callback) {
        checkBusRegistered();

        GetRewardsBalanceTask task = new GetRewardsBalanceTask(callback, model);
        model.getTaskScheduler().runTask(task, delay, callback);
    }
}
