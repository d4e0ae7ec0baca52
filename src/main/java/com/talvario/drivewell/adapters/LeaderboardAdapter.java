/*
 * Backs an ExpandableListView in which each group is one leaderboard entry from topUsers. When
 * expansion is enabled, each group has a single child row showing that user's photo, name and up
 * to four badges. Group rows show rank, name, score, distance and description, marking the current
 * user in bold with a highlight color. A group row gets a different background while its user is
 * in expandedUsers, which onGroupExpanded and onGroupCollapsed keep in step with the list. Both
 * row kinds recycle views through holders kept in the view tag, images load through Picasso with
 * TAG as the request tag, and tapping a badge opens a BadgeDialog.
 */
package com.talvario.drivewell.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.app.MarketingMaterialsManager;
import com.talvario.drivewell.util.AchievementsBadgesUtils;
import com.talvario.drivewell.widgets.BadgeDialog;
import com.talvario.drivewell.widgets.RoundedImageView;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.Badge;
import com.talvario.sdk.types.Leaderboard;
import com.squareup.picasso.Picasso;

import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class LeaderboardAdapter extends BaseExpandableListAdapter {
	/**
	 * Serves both as the Picasso request tag and as the fragment tag of the badge dialog.
	 */
	public static String TAG = LeaderboardAdapter.class.getSimpleName();
	
	public DwApp mApp;
    public ExpandableListView mListView;
    /**
     * When false, groups report no children and the expand and collapse callbacks do nothing.
     */
    public boolean areElementsExpandable;
    /**
     * Open entries are stored as TopUser objects, matched by their equals and hashCode, not by
     * group position.
     */
    public HashSet<Leaderboard.TopUser> expandedUsers; 
    public List<Leaderboard.TopUser> topUsers;
    
    public boolean mIsAddFriendsEnabled;
    public boolean mIsPhotoEnabled;


	public LeaderboardAdapter(DwApp app, ExpandableListView listView, List<Leaderboard.TopUser> _topUsers, boolean _areElementsExpandable) {
		this.mApp = app;
        this.mListView = listView;
        this.topUsers = _topUsers;
        this.areElementsExpandable = _areElementsExpandable;

        this.expandedUsers = new HashSet<>();
        
        // These resource flags are read once, when the adapter is built.
        mIsAddFriendsEnabled = mApp.getResources().getBoolean(R.bool.enableAddFriends);
		mIsPhotoEnabled = mApp.getResources().getBoolean(R.bool.isProfilePictureEnabled);
	}
	
    /**
     * badge0 to badge3 receive badge indices 0 to 3 through fillBadge.
     */
    static class FriendChildHolder {
        public RoundedImageView photo;
        public TextView username;
        public ImageView badge0;
        public ImageView badge1;
        public ImageView badge2;
        public ImageView badge3; 
        public LinearLayout achievementsContainer;
    }


	/**
	 * Shows badge i, or the no-data drawable when the list is null, too short or holds null at i.
	 * For example, with two badges, slots 2 and 3 get the placeholder. In the placeholder case the
	 * click listener is removed so a recycled ImageView does not open an earlier badge's dialog.
	 */
	public void fillBadge(final int i, List<Badge> badges, ImageView view) { 
        if (badges != null && badges.size() > i && badges.get(i) != null) {
        	final Badge badge = badges.get(i);
            MarketingMaterialsManager.get(mApp).fill(badge);
            RequestCreator photo = Picasso.with(mApp).load(badge.achievedUrl);
            photo.tag(TAG);
            // fit makes Picasso resize the image to the ImageView's measured size, waiting until
            // the view is laid out.
            photo.fit();
            photo.into(view, null);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentManager fm = mApp.getSupportFragmentManager();
                    DialogFragment d = BadgeDialog.newInstance(badge.title, badge.text, badge.achievedUrl, badge.summary, true, mApp.getApplicationContext(), mApp.getModel(), false);
                    d.show(fm, TAG);
                    BusProvider.bus.post(d);
                }
            });               
        } else {
        	RequestCreator photo0nodata = Picasso.with(mApp).load(R.drawable.achievement_no_data);
        	photo0nodata.tag(TAG);
        	photo0nodata.into(view, null);
        	view.setOnClickListener(null);   
        }
	}

		 
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View view, ViewGroup parent) {
		// Only the group matters here, because each group has at most one child, so childPosition
		// is not used.
		final int userIndex = groupPosition;
        FriendChildHolder holder;
        

        final Leaderboard.TopUser user = topUsers.get(userIndex);

        LayoutInflater inflater = (LayoutInflater) mApp.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (view == null) view = inflater.inflate(R.layout.leaderboard_child_item, parent, false);
        // A freshly inflated view has no tag, so the holder is built once and then reused whenever
        // the view is recycled.
        if (view.getTag() != null) {
            holder = (FriendChildHolder) view.getTag();
        } else {
            holder = new FriendChildHolder();
            holder.photo = (RoundedImageView) view.findViewById(R.id.leaderboardItemPhoto);
            holder.username = (TextView) view.findViewById(R.id.leaderboardItemUsername);
            holder.badge0 = (ImageView) view.findViewById(R.id.leaderboardItemBadge0);
            holder.badge1 = (ImageView) view.findViewById(R.id.leaderboardItemBadge1);
            holder.badge2 = (ImageView) view.findViewById(R.id.leaderboardItemBadge2);
            holder.badge3 = (ImageView) view.findViewById(R.id.leaderboardItemBadge3);
            holder.achievementsContainer = (LinearLayout) view.findViewById(R.id.lin_achievements_container);
            view.setTag(holder);
        }
        
        // For a known URL, the default photo is shown while the image loads; a null URL loads the
        // default drawable directly.
        if(mIsPhotoEnabled){
	        if (user.photoUrl != null) {
	            RequestCreator photo = Picasso.with(mApp).load(user.photoUrl);
	            photo.tag(TAG);
	            photo.placeholder(R.drawable.photo_default);
	            photo.into(holder.photo,null);
	        } else {
	            RequestCreator photo = Picasso.with(mApp).load(R.drawable.photo_default);
	            photo.tag(TAG);
	            photo.into(holder.photo,null);
	        }
	        holder.photo.setVisibility(View.VISIBLE);
        } else {
        	holder.photo.setVisibility(View.GONE);
        }
        
        // Only the first four entries of the filtered list are shown, one per badge slot.
        ArrayList<Badge> badges = AchievementsBadgesUtils.getBadges(mApp, user.badges, AchievementsBadgesUtils.BadgesDisplay.FILTER);
        if(mApp.getResources().getBoolean(R.bool.enableBadges)){
	        fillBadge(0, badges, holder.badge0);
	        fillBadge(1, badges, holder.badge1);
	        fillBadge(2, badges, holder.badge2);
	        fillBadge(3, badges, holder.badge3);
        }else{
        	holder.achievementsContainer.setVisibility(View.GONE);
        }

		holder.username.setText(user.name);
		
		return view;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Returning 0 leaves every group with nothing to expand when expansion is disabled.
		if(this.areElementsExpandable == false) {
            return 0;
		}
		return 1;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Rows are built straight from topUsers, so no child or group object is handed out.
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}


	@Override
	public int getGroupCount() {
        return topUsers.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		// The group position serves as the id, and hasStableIds reports false, so these ids are
		// not expected to stay the same when the list changes.
		return groupPosition;
	}

     static class FriendHolder {
        public TextView rank;
        public TextView name;
        public TextView score;
        public TextView miles;
        public TextView info;
        public TextView state;
    }

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View view,
			ViewGroup parent) {
		final int userIndex = groupPosition;
        FriendHolder holder;
        
        int normalColor = ContextCompat.getColor(mApp, R.color.body_text);
        int highlightColor = ContextCompat.getColor(mApp, R.color.highlighted_text);
        int mileageColor = ContextCompat.getColor(mApp, R.color.mileage_text);
        
        Leaderboard.TopUser top = topUsers.get(userIndex);
        
        LayoutInflater inflater = (LayoutInflater) mApp.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (view == null) view = inflater.inflate(R.layout.leaderboard_item, parent, false);
        if (view.getTag() != null) {
            holder = (FriendHolder) view.getTag();
        } else {
            holder = new FriendHolder();
            holder.rank = (TextView) view.findViewById(R.id.leaderboardItemRank);
            holder.name = (TextView) view.findViewById(R.id.leaderboardItemName);
            holder.score = (TextView) view.findViewById(R.id.leaderboardItemScore);
            holder.info = (TextView) view.findViewById(R.id.leaderboardItemDescription);
            holder.miles = (TextView) view.findViewById(R.id.leaderboardItemMiles);    
            view.setTag(holder);
        }
        
        // The background is set on every bind because a recycled row keeps the color from its
        // previous group.
        if(expandedUsers.contains(top)) {
            view.setBackgroundColor(ContextCompat.getColor(mApp, R.color.light_gray_4));
        } else {
            view.setBackgroundColor(ContextCompat.getColor(mApp, R.color.leaderboard_row_bg));
        }
                        
        // Any non-null isYou marks the row as the current user and switches both colors to
        // highlightColor.
        int bodyTextColor = top.isYou==null?normalColor:highlightColor;
        int mileTextColor = top.isYou==null?mileageColor:highlightColor;
        
        
        holder.rank.setTextColor(bodyTextColor);
        holder.name.setTextColor(bodyTextColor);
        holder.score.setTextColor(bodyTextColor);
        holder.info.setTextColor(bodyTextColor);
        holder.miles.setTextColor(mileTextColor);
        
        holder.rank.setTypeface(null, top.isYou != null ? Typeface.BOLD : Typeface.NORMAL);
        holder.name.setTypeface(null, top.isYou != null ? Typeface.BOLD : Typeface.NORMAL);
        holder.score.setTypeface(null, top.isYou != null ? Typeface.BOLD : Typeface.NORMAL);
        
        if (top.rank != null) {
        	// String concatenation converts the rank value to text; a null rank shows the no-rank
        	// string instead.
        	holder.rank.setText("" + top.rank);
        } else {
        	holder.rank.setText(R.string.leaderboard_no_rank);
        }
        
        holder.name.setText(top.name);
        if (top.score != null) {
        	// A score equal to 100.0 is shown as "100", and other scores use default string
        	// conversion, for example 87.5 shows as "87.5".
        	if(top.score == 100.0) {
                holder.score.setText("100");
        	} else {
                holder.score.setText("" + top.score);
        	}
        } else {
        	holder.score.setText(R.string.leaderboard_no_rank);
        }
        
        boolean isInMiles = mApp.isMilesPreferred();
        // The distance is in kilometres. For example, 57 km shows round(35.4) = 35 in miles, or 50
        // in kilometres after flooring to steps of 10. A value of zero or less shows the
        // low-distance text, and a null value hides the field.
        if (top.distance != null) {
        	if(top.distance > (float)0.0){
        		if (isInMiles) {
        			int miles = Math.round(0.621371F * top.distance);
        			holder.miles.setText(String.format(mApp.getString(R.string.leaderboard_item_miles), miles));
        		} else {
	        		// floor in steps of 10 km
	        		int miles = 10 * (int) Math.floor(top.distance / 10);
	        		holder.miles.setText(String.format(mApp.getString(R.string.leaderboard_item_kilometers), miles));
        		}
        	}else{
        		if (isInMiles) {
        			holder.miles.setText(mApp.getString(R.string.leaderboard_item_low_miles));
        		} else {
        			holder.miles.setText(mApp.getString(R.string.leaderboard_item_low_kilometers));
        		}
        	}
            holder.miles.setVisibility(View.VISIBLE);
        } else {
            holder.miles.setVisibility(View.GONE);
        }

        if (top.description != null) {
        	holder.info.setText(top.description);
        } else {
        	// Setting an empty string clears any description left on a recycled row.
        	holder.info.setText("");
        }
                
        return view;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

    @Override
    public void onGroupExpanded(int groupPosition) {
        if(this.areElementsExpandable == false) return;
        // The expanded user is recorded so getGroupView can give that row the expanded background
        // color.
        expandedUsers.add(this.topUsers.get(groupPosition));
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        if(this.areElementsExpandable == false) return;
        expandedUsers.remove(this.topUsers.get(groupPosition));
    }

    @Override
    public long getCombinedChildId(long groupId, long childId) {
        return 0;
    }

    @Override
    public long getCombinedGroupId(long groupId) {
        return 0;
    }

}
