package com.talvario.drivewell.darkmode;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.AppPrefs;
import com.talvario.drivewell.app.DwFragment;
import com.talvario.drivewell.app.MarketingMaterialsManager;
import com.talvario.drivewell.app.TermsAndConditionsViewFragment;
import com.talvario.drivewell.types.DarkModeTreatments;
import com.talvario.drivewell.types.MarketingMaterial;
import com.talvario.drivewell.types.MarketingMaterials;
import com.talvario.sdk.Model;
import com.talvario.sdk.types.Profile;

import com.google.gson.reflect.TypeToken;

import java.util.Date;

/**
 * Manages the registration token and the dark mode functionality.
 * The current mode is taken from the treatment schedule that matches the
 * user's registration token.
 * */
@Deprecated
public class DarkModeManager {
    public static final String TAG = "DarkModeManager";

    /**
     * Preference keys. The reg token persists between runs, and LAST_MODE holds the last computed
     * mode as an int.
     */
    public static String REG_TOKEN = "APP_REG_TOKEN";
    public static String LAST_MODE = "LAST_MODE";

    public final Model mModel;
    /**
     * Read once here. When false, the token is never loaded, getCurrentMode always answers LIVE
     * and no fragment is overridden.
     */
    public final boolean mIsDarkModeEnabled;
    /**
     * Null means not computed yet. It is cleared on pause, stop and deauthorization, so the next
     * getCurrentMode recomputes it.
     */
    public DarkModeTreatments.Mode mCurrentMode = null;
    public String mRegToken;

    public DarkModeManager(Model model) {
        mModel = model;
        mIsDarkModeEnabled = mModel.getContext().getResources().getBoolean(R.bool.enableDarkMode);
        if (mIsDarkModeEnabled) {
            mRegToken = AppPrefs.get(mModel.getContext()).getString(REG_TOKEN, null);
        }
    }

    /**
     * Reads the treatment schedule from the marketing materials, picks the treatment
     * matching the user's reg token and takes the mode of the first schedule entry
     * that has not ended yet. When the mode changed, it is stored and the
     * notification preference is updated.
     */
    private DarkModeTreatments.Mode computeCurrentMode() {
        // Never assigned. With no stored mode, previousMode is null and any computed mode counts
        // as a change.
        DarkModeTreatments.Mode preloadMode = null;
        MarketingMaterial materialJson =
                MarketingMaterialsManager.get(mModel.getContext())
                        .resolve("TREATMENT_SCHEDULE_JSON_STRING");

        // An exception while reading the stored materials returns the last stored mode (default 1)
        // without changing it.
        if (materialJson == null) {
            try {
                SharedPreferences pref = mModel.getContext()
                        .getSharedPreferences("marketing_manager_prefs", Context.MODE_PRIVATE);

                String json = pref.getString("com.talvario.drivewell.MARKETING_MATERIALS_JSON",
                        null);

                MarketingMaterials marketingMaterials = mModel.getGson().fromJson(json,
                        new TypeToken<MarketingMaterials>() {
                        }.getType());
                materialJson = marketingMaterials.materials.get("TREATMENT_SCHEDULE_JSON_STRING");

            } catch (Exception e) {
                // in case of exceptions the mode shouldnt change
                // so get the last stored mode by default.
                return DarkModeTreatments.fromInt(
                        AppPrefs.get(mModel.getContext())
                                .getInt(LAST_MODE, 1));
            }
        }

        DarkModeTreatments treatments;
        try {
            treatments = mModel.getGson().fromJson(
                    materialJson.text, new TypeToken<DarkModeTreatments>() {}.getType());

            // pick treatment matching user regToken
            DarkModeTreatments.Treatment treatment = null;
            for (DarkModeTreatments.Treatment t : treatments.treatments) {
                // A null mRegToken matches no key, so such a user ends up in LIVE.
                if (t.key.equals(mRegToken)) {
                    treatment = t;
                    break;
                }
            }

            // find first valid schedule entry (endDatetime in the future)
            DarkModeTreatments.Mode mode = DarkModeTreatments.Mode.DARK;
            if (treatment == null) {
                // no treatment for this user, so leave in LIVE mode
                mode = DarkModeTreatments.Mode.LIVE;
            } else {
                Date now = new Date();

                // Entries are taken in list order and the first one not yet ended wins. If every
                // entry has ended, the mode stays DARK.
                for (DarkModeTreatments.Schedule s : treatment.schedule) {
                    if (s.endDatetime.getTime() > now.getTime()) {
                        mode = s.mode;
                        break;
                    }
                }
            }
            // check if there is a change of state, must compare before updating
            int storedMode = AppPrefs.get().getInt(LAST_MODE, -1);
            // -1 marks that no mode has been stored yet.
            DarkModeTreatments.Mode previousMode =
                    (storedMode < 0) ? preloadMode : DarkModeTreatments.fromInt(storedMode);

            // Only a change writes the preference and touches notifications, so recomputing the
            // same mode causes no writes.
            if (previousMode != mode) {
                AppPrefs.get(mModel.getContext())
                        .edit()
                        .putInt(LAST_MODE, DarkModeTreatments.toInt(mode))
                        .apply();
                updatePushNotificationPreference(mode);
            }

            return mode;
        } catch (Exception e) {
            // Any parse or lookup failure yields LIVE.
            return DarkModeTreatments.Mode.LIVE;
        }
    }

    private void updatePushNotificationPreference(DarkModeTreatments.Mode mode) {
        boolean defaultPush = mModel.getContext().getResources().getBoolean(R.bool.notifyOnNewResultsDefault);
        // DARK always turns new-result notifications off. Other modes restore the resource
        // default.
        boolean push = mode == DarkModeTreatments.Mode.DARK ? false : defaultPush;
        mModel.getDeviceSettingsManager().setNotifyOnNewResults(push);
    }

    /**
     * Returns the current mode, computing and caching it when needed.
     */
    public DarkModeTreatments.Mode getCurrentMode() {
        if (!mIsDarkModeEnabled) {
            return DarkModeTreatments.Mode.LIVE;
        }

        if (mCurrentMode == null) {
            mCurrentMode = computeCurrentMode();
        }
        return mCurrentMode;
    }

    /**
     * Returns the fragment to show instead of the one with the given tag,
     * or null when there is no override in the current mode.
     */
    public DwFragment getNewOverrideFragment(String tag) {
        if (!mIsDarkModeEnabled) {
            return null;
        }

        // always allow T&Cs
        if (tag.equals(TermsAndConditionsViewFragment.TAG)) {
            return TermsAndConditionsViewFragment.newInstance();
        }

        // Unauthenticated users see every screen unchanged, except the T&Cs handled above.
        if (!mModel.isAuthenticated()) {
            return null;
        }

        if (tag.startsWith("EnableTag")) {
            // Tag linking activity
            return null;
        }

        // DARK replaces every screen, while SEMILIVE replaces only the leaderboard. For example,
        // SEMILIVE with "VehiclesFragment" gives null.
        switch (getCurrentMode()) {
            case DARK:
                return new DarkFragment();
            case SEMILIVE:
                if (tag.equals("VariableLeaderboardFragment")) {
                    return new FeatureNotAvailableFragment();
                }

                break;
            case LIVE:
                return null; // no override
            default:
                break;
        }

        return null;
    }

    public void onAuthorized(Profile profile) {
        if (profile == null || profile.regToken == null) return;

        if (!mIsDarkModeEnabled) return;

        // An unchanged token causes no preference write. The cached mode is kept as it is.
        if (mRegToken == null || !profile.regToken.equals(mRegToken)) {
            mRegToken = profile.regToken;
            AppPrefs.get(mModel.getContext())
                    .edit()
                    .putString(REG_TOKEN, profile.regToken)
                    .apply();
        }
    }

    public void onDeauthorized() {
        // With no token, the next computation matches no treatment and gives LIVE until
        // onAuthorized stores one.
        mCurrentMode = null;
        mRegToken = null;
    }

    public void onStop() {
        // Clearing forces a fresh computation on return, so schedule entries that ended meanwhile
        // take effect.
        mCurrentMode = null;
    }

    public void onPause() {
        // Same reset as onStop, so the mode is recomputed after every pause.
        mCurrentMode = null;
    }
}
