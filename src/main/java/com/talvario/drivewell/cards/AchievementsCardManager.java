/*
 * Shows the user's top four badges on a dashboard card and opens the profile screen when the card
 * is tapped. createView inflates the card and wires the tap, and each dashboard resume asks the
 * score manager to load badges. When the badge flag is enabled, resume also requests the badge
 * endpoint, whose response is handed to onBadgeResponse. That method fills four image slots and
 * toggles a no-content view.
 */
package com.talvario.drivewell.cards;

import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.util.AchievementsBadgesUtils;
import com.talvario.sdk.OnNextObserver;
import com.talvario.sdk.PassThruRequester;
import com.talvario.sdk.types.Badge;
import com.talvario.sdk.types.BadgesResponse;

import java.util.ArrayList;
import java.util.Collections;

public class AchievementsCardManager extends DashboardCardManager {

    public static String TAG = "AchievementsCardManager";

    public AchievementsCardManager() {
        super(R.layout.achievements_layout);
    }
    
      @Override
      public View createView() {
          super.createView();
          mCardView.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  mActivity.showFragment("ProfileFragment");
              }
          });
          TextView title = mCardView.findViewById(R.id.leaderboard_title);
          title.setTypeface(title.getTypeface(), Typeface.BOLD);
  
          return mCardView;
      }
  
      /**
       * Responses that arrive while the dashboard is paused are dropped, so the card is only
       * filled while it is on screen.
       */
      public void onBadgeResponse(BadgesResponse badges) {
          if(!mIsResumed) {
              return;
          }
          
          ImageView b1 = mCardView.findViewById(R.id.badge1);
          ImageView b2 = mCardView.findViewById(R.id.badge2);
          ImageView b3 = mCardView.findViewById(R.id.badge3);
          ImageView b4 = mCardView.findViewById(R.id.badge4);
  
          // Sorting and then reversing puts the filtered badges in descending natural order, so
          // slots 0 to 3 get the highest-ranked ones.
          ArrayList<Badge> badgeList = AchievementsBadgesUtils.getBadges(mActivity, badges.badges, AchievementsBadgesUtils.BadgesDisplay.FILTER);
          Collections.sort(badgeList);
          Collections.reverse(badgeList);
  
          mActivity.fillBadge(0, badgeList, b1);
          mActivity.fillBadge(1, badgeList, b2);
          mActivity.fillBadge(2, badgeList, b3);
          mActivity.fillBadge(3, badgeList, b4);
  
          // The list counts as content only if at least one badge has progress above zero. An
          // empty list, or one where every badge has zero progress, leaves the placeholder
          // visible.
          boolean showContent = false;
  
          if (badgeList.size() > 0) {
              for (Badge b : badgeList) {
                  if (b.progress > 0) {
                      showContent = true;
                      break;
                  }
              }
          }
  
          // The placeholder is looked up from the activity rather than from the card view.
          mActivity.findViewById(R.id.badgesNoContent).setVisibility(showContent ? View.GONE : View.VISIBLE);
      }
  
      @Override
      public void onDashboardResumed() {
          super.onDashboardResumed();
          mModel.getScoreManager().loadBadges();

          // The remote request is sent only when the enableBadges boolean resource is true. The
          // score manager's load above runs either way.
          if (mActivity.getResources().getBoolean(R.bool.enableBadges)) {
              PassThruRequester.get(mActivity).get("/mobile/v3/get_badges", BadgesResponse.class, new OnNextObserver<BadgesResponse>() {
                  @Override
                  public void onNext(BadgesResponse badges) {
                      onBadgeResponse(badges);
                  }
              });
          }
      }
  
  }
