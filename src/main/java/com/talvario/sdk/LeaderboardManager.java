package com.talvario.sdk;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AppEvent;
import com.talvario.sdk.types.AuthStateChange;
import com.talvario.sdk.types.Callback;
import com.talvario.sdk.types.CategoryRankings;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.Leaderboard;
import com.talvario.sdk.types.QueuedNetworkCallback;
import com.talvario.sdk.util.StringUtils;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;

/**
 * Pulls leaderboard data from the server through the task scheduler and saves it as JSON. Loads
 * the saved JSON on a background thread, posts it on the bus and notifies any callback.
 */
public class LeaderboardManager extends AbstractManager {

    public LeaderboardManager(Model model) {
        super(model);
    }

    @Override
    public void onStart() {
        super.onStart();
        CLog.v("LeaderboardManager", "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        CLog.v("LeaderboardManager", "onStop");
    }

    private void noOp() {
    }

    /**
     * Loads the saved category rankings in the background.
     * If loading is successful, the rankings are posted on the bus.
     */
    public void loadCategoryRankings() {
        loadCategoryRankings(null);
    }

    /**
     * Loads the saved leaderboard in the background.
     * If loading is successful, the leaderboard is posted on the bus.
     */
    public void loadLeaderboard() {
        loadLeaderboard(null);
    }


    /**
     * Pulls new category rankings asynchronously.
     * If pulling is successful, the rankings are saved for local access.
     */
    public void pullCategoryRankings(Delay delay, QueuedNetworkCallback<CategoryRankings> callback) {
        // this one submits into the queue, so no need for a runnable here
        checkBusRegistered();
        // The task is given the manager's model. Scheduling, the delay and the callback are left
        // to the task scheduler.
        CategoryRankingsPullTask task = new CategoryRankingsPullTask(callback, model);
        model.getTaskScheduler().runTask(task, delay, callback);
    }

    /**
     * Pulls a new leaderboard asynchronously, without a callback.
     * If pulling is successful, the leaderboard is saved for local access.
     */
    public void pullLeaderboard(Delay delay) {
        // this one submits into the queue, so no need for a runnable here
        pullLeaderboard(delay, null);
    }

    /**
     * Loads the saved category rankings in the background.
     * If loading is successful, the rankings are posted on the bus, and the callback is notified.
     * @param callback receives the loaded rankings -- may be null
     */
    public void loadCategoryRankings(Callback<CategoryRankings> callback) {
        checkBusRegistered();
        CLog.v("LeaderboardManager", "loadCategoryRankings");
        CategoryRankingsLoader runnable = new CategoryRankingsLoader(callback);
        // Every call starts a new unpooled thread, so the bus post and the callback run off the
        // caller's thread.
        new Thread(runnable).start();
    }

    /**
     * Loads the saved leaderboard in the background.
     * If loading is successful, the leaderboard is posted on the bus, and the callback is notified.
     * @param callback receives the loaded leaderboard -- may be null
     */
    public void loadLeaderboard(Callback<Leaderboard> callback) {
        checkBusRegistered();
        CLog.v("LeaderboardManager", "loadLeaderboard");
        LeaderboardLoader runnable = new LeaderboardLoader(callback);
        new Thread(runnable).start();
    }

    /**
     * Pulls a new leaderboard asynchronously.
     * If pulling is successful, the leaderboard is saved for local access.
     */
    public void pullLeaderboard(Delay delay, QueuedNetworkCallback<Leaderboard> callback) {
        // this one submits into the queue, so no need for a runnable here
        checkBusRegistered();
        LeaderboardPullTask task = new LeaderboardPullTask(callback, model);
        model.getTaskScheduler().runTask(task, delay, callback);
    }

    private class LeaderboardPullTask extends AppServerAsyncTask<Void, Leaderboard> {
        public LeaderboardPullTask(QueuedNetworkCallback<Leaderboard> callback, Model model) {
            // A GET request whose response is parsed as a Leaderboard. doInBackgroundStartCallback
            // adds the locale parameter.
            super(AppServerAsyncTask.HttpMethod.GET, "/mobile/v3/get_leaderboard", null, null, new TypeToken<Leaderboard>() {}.getType(), callback, "GetLeaderboardTask", model);
        }

        @Override
        public void doInBackgroundEndCallback(Leaderboard leaderboard) {
            CLog.v("GetLeaderboardTask", "doInBackgroundEndCallback");
            // Only a successful response is saved. A failed pull leaves the previously saved
            // leaderboard in place.
            if (leaderboard.isSuccess) {
                // This storage key must match the one LeaderboardLoader reads.
                LeaderboardManager.this.saveToJson("GetLeaderboardTask", "com.talvario.drivewell.LEADERBOARD_STATE_CITY_FRIENDS_JSON", leaderboard, new TypeToken<Leaderboard>() {}.getType());
            }
        }

        @Override
        public void doInBackgroundStartCallback() {
            // The locale is added each time the task runs, so it follows the current language.
            addParameter("locale", StringUtils.getLanguage());
        }
    }

    private class CategoryRankingsPullTask extends AppServerAsyncTask<Void, CategoryRankings> {
        public CategoryRankingsPullTask(QueuedNetworkCallback<CategoryRankings> callback, Model model) {
            super(AppServerAsyncTask.HttpMethod.GET, "/mobile/v3/get_friend_leaderboard", null, null, new TypeToken<CategoryRankings>() {}.getType(), callback, "GetCategoryRankingsTask", model);
        }

        @Override
        public void doInBackgroundEndCallback(CategoryRankings rankings) {
            if (rankings.isSuccess) {
                // The key "CATEGORY_RANKINGS_JSON" must match the one CategoryRankingsLoader
                // reads.
                LeaderboardManager.this.saveToJson("GetCategoryRankingsTask", "CATEGORY_RANKINGS_JSON", rankings, new TypeToken<CategoryRankings>() {}.getType());
            }
        }

        @Override
        public void doInBackgroundStartCallback() {
            addParameter("locale", StringUtils.getLanguage());
        }
    }

    private class LeaderboardLoader implements Runnable {
        public final Callback<Leaderboard> callback;

        public LeaderboardLoader(Callback<Leaderboard> callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            Leaderboard leaderboard = (Leaderboard) loadFromJson("LeaderboardManager", "com.talvario.drivewell.LEADERBOARD_STATE_CITY_FRIENDS_JSON", new TypeToken<Leaderboard>() {}.getType());
            // Nothing is posted when loadFromJson returns null.
            if (leaderboard != null) {
                BusProvider.bus.post(leaderboard);
            }
            // The callback is notified even when the result is null; postCallback also receives
            // a null callback.
            postCallback(callback, leaderboard);
        }
    }

    private class CategoryRankingsLoader implements Runnable {
        public final Callback<CategoryRankings> callback;

        public CategoryRankingsLoader(Callback<CategoryRankings> callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            CategoryRankings json = (CategoryRankings) loadFromJson("LeaderboardManager",
                    "CATEGORY_RANKINGS_JSON",
                    new TypeToken<CategoryRankings>() {}.getType());

            CategoryRankings rankings = json;
            // Nothing is posted when loadFromJson returns null, but the callback below is still
            // notified.
            if (rankings != null) {
                BusProvider.bus.post(rankings);
            }
            postCallback(callback, rankings);
        }
    }


    @Subscribe
    public void onAppEvent(AppEvent event) {
        CLog.v("LeaderboardManager", "onAppEvent " + event);
    }

    @Subscribe
    public void onAuthStateChange(AuthStateChange authStateChange) {
        CLog.v("LeaderboardManager", "onAuthStateChange " + authStateChange);
        // Neither auth state triggers any action here. Other states fall through without effect.
        switch (authStateChange) {
            case AUTHENTICATED:
                break;
            case DEREGISTERED:
                break;
        }
    }
}
