package com.talvario.drivewell.util;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.sdk.types.Badge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AchievementsBadgesUtils provides helper methods to display achievements and their badges.
 */
public class AchievementsBadgesUtils {


    /**
     * Returns copies of badges whose handle, minus its last character, equals
     * Utils.getAchievementHandle of a configured achievement id. Example: handle "abc2" matches
     * when that call returns "abc".
     */
    public static ArrayList<Badge> getBadges(DwApp app, List<Badge> badgeList, BadgesDisplay badgesDisplay) {
        // achievement ids from the mobile config, otherwise the default list
        List<String> moduleAchievementIds = ConfigUtils.getSingleKeyList(app.getApplicationContext(), String.class,
                    R.string.mobile_config_key_achievements_categories, R.string.mobile_sub_config_achievements);

        // An empty config list falls back to the default_achievements resource array.
        if (moduleAchievementIds.size()==0){
            moduleAchievementIds = Arrays.asList(app.getResources().getStringArray(R.array.default_achievements));
        }

        // A null badge list yields an empty list, never null.
        if(badgeList == null){
            return new ArrayList<>();
        }

        ArrayList<Badge> resultBadges = new ArrayList<>(badgeList.size());

        // FILTER loops over badges first, so results follow badge order. The other mode loops over
        // ids first, so results follow configured order. In both modes, a badge matched by two ids
        // is added twice.
        if (badgesDisplay.equals(BadgesDisplay.FILTER)) {
            for (Badge badge : badgeList) {
                for (String moduleAchievementId : moduleAchievementIds) {
                    // Badges with null text are skipped in both modes.
                    if(badge.text == null)  continue;

                    String finalModuleAchievementId = Utils.getAchievementHandle(moduleAchievementId);
                    // Assumes handle is non-null and has at least one character; the dropped last
                    // character is the level.
                    String handleWithoutLevelIndication =  badge.handle.substring(0, badge.handle.length() - 1);
                    if (finalModuleAchievementId.equals(handleWithoutLevelIndication)) {
                        resultBadges.add(new Badge(badge));
                    }
                }
            }
        }else{
            for (String moduleAchievementId : moduleAchievementIds) {
                for (Badge badge : badgeList) {
                    if(badge.text == null) continue;

                    String finalModuleAchievementId = Utils.getAchievementHandle(moduleAchievementId);
                    String handleWithoutLevelIndication =  badge.handle.substring(0, badge.handle.length() - 1);

                    if (finalModuleAchievementId.equals(handleWithoutLevelIndication)) {
                        resultBadges.add(new Badge(badge));
                    }
                }
            }
        }
        return resultBadges;
    }

    /**
     * Determines the level of filtering/sorting of the achievement list.
     */
    public enum BadgesDisplay{
        /** Only badges with a matching achievement are displayed, in badge order. */
        FILTER,
        /** Only badges with a matching achievement are displayed, in the order of the configured achievements. */
        FILTER_AND_REORDER;
    }
}
