/*
 * Runs the family sharing dashboard card. It switches between a prompt to create a family, a
 * horizontal strip of member icons, and an empty state. The last mode is saved in preferences and
 * restored when the view is created. Each resume, and each family-status bus event, syncs the
 * family group. The result picks the mode and refills the member list and a position-to-colour
 * index map, which the nested adapter reads when binding icons. Tapping a member icon without
 * dragging far, or the view button, opens family management.
 */
package com.talvario.drivewell.cards;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.HorizontalGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.AppPrefs;
import com.talvario.drivewell.app.DwApplication;
import com.talvario.drivewell.groups.GroupManager;
import com.talvario.drivewell.types.groups.MemberProfile;
import com.talvario.drivewell.widgets.RoundedImageView;
import com.talvario.sdk.CLog;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;

public class FamilySharingCardManager extends DashboardCardManager {

    public static final String TAG = "FamilySharingCardManager";
    public static final String PREF_LAST_DISPLAY_MODE_KEY = "PREF_PREVIOUS_DISPLAY_MODE_KEY";
    /**
     * Tracks the content currently shown. It is changed only through setCardMode, which also saves
     * it.
     */
    public MODE mDisplayMode = MODE.NONE;
    public TextView mCardTitle;
    public ArrayList<MemberProfile> mMembers = new ArrayList<>();
    public Disposable mGlobal = null;
    public MemberViewAdapter mMemberAdapter;
    /**
     * Maps an adapter position to that member's rank among members without a photo, which picks
     * their colour blob.
     */
    public HashMap<Integer, Integer> mColorIteratorIndexMap = new HashMap<>();
    // we need to track when the user taps regular item views instead of scrolling the member
    // list/grid
    public int mScrollThreshold = 0;

    public FamilySharingCardManager() {
        super(R.layout.dash_card_family_sharing);
    }

    @Override
    public View createView() {
        super.createView();

        // Pixel distance that separates a tap on a member icon from a drag of the strip.
        mScrollThreshold = mActivity.getResources().getDimensionPixelSize(R.dimen.dash_family_card_scroll_threshold);

        mCardTitle = (TextView) mCardView.findViewById(R.id.txt_family_card_title);
        mCardTitle.setTypeface(mCardTitle.getTypeface(), Typeface.BOLD);

        setCardMode(getInitialDisplayMode());

        return mCardView;
    }

    /**
     * Restores the saved mode. If nothing is stored, the default "NONE" already matches MODE.NONE,
     * so the family-group check further down runs only when the stored string names no mode.
     */
    private MODE getInitialDisplayMode()
    {
        String modeString = AppPrefs.get().getString(PREF_LAST_DISPLAY_MODE_KEY, MODE.NONE.name());

        for (MODE m : MODE.values())
        {
            if (m.name().equals(modeString))
            {
                return m;
            }
        }

        // Fallback: with no family group the card offers to create one, otherwise it shows the
        // family.
        if (GroupManager.get().getFamilyGroup() == null)
        {
            return MODE.FAMILY_DECISION;
        }
        return MODE.VIEW_FAMILY;
    }

    private void saveDisplayMode(MODE displayMode)
    {
        AppPrefs.get().edit().putString(PREF_LAST_DISPLAY_MODE_KEY, displayMode.name()).apply();
    }

    @Override
    public void onDashboardPaused() {
        // The in-flight sync is disposed before unregistering, so a late result does not change
        // the card while paused.
        if (mGlobal != null) {
            mGlobal.dispose();
        }
        super.onDashboardPaused();
    }

    @Override
    public void onDashboardResumed() {
        super.onDashboardResumed();

        retrieveFamilyMembers();
    }

    @Subscribe
    public void onFamilyStatusChanged(GroupManager.FamilyStatusChanged event)
    {
        CLog.i(TAG, "<><><><> Family status changed, retrieving all family members <><><><><>");
        retrieveFamilyMembers();
    }

    /**
     * Starts a family sync and keeps its disposable in mGlobal until a result or error arrives, so
     * a pause can cancel it.
     */
    public void retrieveFamilyMembers()
    {
        GroupManager.get().synch(GroupManager.SynchType.FAMILY, new Observer<GroupManager>() {
            @Override
            public void onSubscribe(Disposable d) {
                mGlobal = d;
            }

            @Override
            public void onNext(GroupManager value) {
                mGlobal = null;
                try {
                    ArrayList<MemberProfile> memberList = value.getSortedFamilyMemberList();
                    if (memberList != null && memberList.size() > 0)
                    {
                        // Switching to VIEW_FAMILY inflates the grid and creates mMemberAdapter,
                        // which the notify call below needs. If the mode is already VIEW_FAMILY,
                        // the adapter was made when that mode was set.
                        if (mDisplayMode != MODE.VIEW_FAMILY)
                        {
                            //we haven't seen a family response yet, time to update the card view to our actual family
                            setCardMode(MODE.VIEW_FAMILY);
                        }

                        // Both collections are rebuilt from scratch, so positions and colour
                        // indices always match the latest sorted list.
                        mMembers.clear();

                        mColorIteratorIndexMap.clear();

                        int listIndex = 0;
                        for (MemberProfile member : memberList) {
                            mMembers.add(member);

                            // The value stored is the map's current size, which counts the
                            // photo-less members seen so far. For example, members [photo, none,
                            // none] give {1: 0, 2: 1}.
                            if (member.getPhotoUrl() == null) {
                                //Member has no photo, let's save this index so we can create the correct color blob later
                                mColorIteratorIndexMap.put(listIndex, mColorIteratorIndexMap.size());
                            }

                            listIndex ++;
                        }
                        mMemberAdapter.notifyDataSetChanged();
                    }
                    else if (GroupManager.get().shouldShowFamilyCard())
                    {
                        // With no members, the card prompts to create a family only if the group
                        // manager still wants the card shown. Otherwise it empties.
                        setCardMode(MODE.FAMILY_DECISION);
                    }
                    else
                    {
                        setCardMode(MODE.NONE);
                    }
                } catch (Exception e) {
                    // Any failure while applying the result is sent to onError, which clears
                    // mGlobal and logs it.
                    onError(e);
                }
            }

            @Override
            public void onError(Throwable t) {
                mGlobal = null;
                CLog.e(TAG, t.toString(), t);
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * The three contents the card can show. NONE leaves an empty title and an empty content frame.
     */
    public enum MODE{
        FAMILY_DECISION,
        VIEW_FAMILY,
        NONE
    }

    /**
     * Each call rebuilds the content frame for the mode and then saves the mode, so the next
     * createView restores it.
     */
    public void setCardMode(MODE mode) {
        switch (mode)
        {
            case FAMILY_DECISION:
                setFamilyDecisionCardContent();
                break;
            case VIEW_FAMILY:
                setFamilyViewCardContent();
                break;
            case NONE:
                setEmptyCardContent();
            default:
                break;
        }

        mDisplayMode = mode;

        saveDisplayMode(mode);
    }

    public void setEmptyCardContent()
    {
        mCardTitle.setText("");
        FrameLayout frmContent = (FrameLayout) mCardView.findViewById(R.id.frm_family_card_content);
        frmContent.removeAllViews();
    }

    /**
     * Replaces the content with the create-family prompt and hides the title. Its button opens the
     * family decision screen.
     */
    public void setFamilyDecisionCardContent() {
        mCardTitle.setText(R.string.dash_card_title_family_sharing_info);
        mCardTitle.setVisibility(View.GONE);

        FrameLayout frmContent = (FrameLayout) mCardView.findViewById(R.id.frm_family_card_content);
        frmContent.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.create_family_card_content, frmContent, true);

        Button moreBtn = (Button) frmContent.findViewById(R.id.but_family_more);

        ImageView imgCancel = (ImageView) frmContent.findViewById(R.id.img_but_cancel);
        String allowDismissFamilyCardKey = mActivity.getString(R.string.mobile_config_allow_dismiss_family_card);
        // The dismiss icon is shown only when the client config has the key and it is set to true.
        if (DwApplication.mClientConfigManager.hasKey(allowDismissFamilyCardKey) && DwApplication.mClientConfigManager.getBoolean(allowDismissFamilyCardKey))
        {
            imgCancel.setVisibility(View.VISIBLE);
        }
        else
        {
            imgCancel.setVisibility(View.GONE);
        }
        imgCancel.setOnClickListener(v -> onDismissFamilyCard());

        moreBtn.setOnClickListener(view -> {
            mActivity.showFragment("FamilyDecisionFragment");
        });
    }

    /**
     * Replaces the content with the member strip. The adapter is new each time, so a later notify
     * in onNext reaches the grid now on screen.
     */
    public void setFamilyViewCardContent() {
        mCardTitle.setText(R.string.dash_card_title_family_sharing_view);
        mCardTitle.setVisibility(View.VISIBLE);

        FrameLayout frmContent = (FrameLayout) mCardView.findViewById(R.id.frm_family_card_content);
        frmContent.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_family_card_content, frmContent, true);

        Button viewFamilyBtn = (Button) frmContent.findViewById(R.id.but_view_family);
        viewFamilyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onViewFamily();
            }
        });

        // The grid is set to a single row of wrap-content height, so members scroll sideways.
        HorizontalGridView grdFamily = (HorizontalGridView) frmContent.findViewById(R.id.hrzg_family_icons);
        mMemberAdapter = new MemberViewAdapter();
        grdFamily.setAdapter(mMemberAdapter);
        grdFamily.setNumRows(1);
        grdFamily.setRowHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

    }

    /**
     * Hides the card with GONE and records that it should not be shown. That flag is the one
     * onNext checks before showing the prompt again.
     */
    public void onDismissFamilyCard() {
        hide(true);
        GroupManager.get().setShouldShowFamilyCard(false);
    }

    public void onViewFamily()
    {
        mActivity.showFragment("FamilyManagementFragment");
    }

    class MemberViewHolder extends RecyclerView.ViewHolder {
        public TextView _abvView;
        public TextView _usernameView;
        public RoundedImageView _photoImage;

        public MemberViewHolder(View view) { super(view); }
    }

    class MemberViewAdapter extends RecyclerView.Adapter<MemberViewHolder> {

        /**
         * Picks a colour from the resource array, wrapping around with modulo. For example, index
         * 5 with 4 colours uses colour 1. The typed array is recycled even if reading fails.
         */
        private int getIteratorColor(int index)
        {
            int color = 0;
            TypedArray colors = mActivity.getResources().obtainTypedArray(R.array.user_icon_color_iterator);
            try
            {
                int trueIndex = index % colors.length();
                color = colors.getColor(trueIndex, 0);
            }
            finally
            {
                colors.recycle();
            }
            return color;
        }

        @Override
        public int getItemCount() {
            return mMembers.size();
        }

        @Override
        public void onBindViewHolder(MemberViewHolder holder, int position) {
            // -1 is RecyclerView's "no position" value, so there is nothing to bind.
            if (position == -1) {
                return;
            }
            MemberProfile user = mMembers.get(position);
            holder._usernameView.setText(user.username);

            // Members without a photo get a rounded blob in their iterator colour with their
            // abbreviation. Others get their photo loaded by Picasso with a default placeholder.
            if (mColorIteratorIndexMap.containsKey(position))
            {
                int iconColor = getIteratorColor(mColorIteratorIndexMap.get(position));
                GradientDrawable blob = new GradientDrawable();
                blob.setCornerRadius(mActivity.getResources().getDimensionPixelSize(R.dimen.dash_family_icon_corner_radius));
                blob.setColor(iconColor);
                holder._abvView.setBackground(blob);
                holder._photoImage.setVisibility(View.GONE);
                holder._abvView.setVisibility(View.VISIBLE);
                holder._abvView.setText(GroupManager.getMemberAbv(user));
            }
            else
            {
                holder._photoImage.setVisibility(View.VISIBLE);
                holder._abvView.setVisibility(View.GONE);
                RequestCreator requestCreator = Picasso.with(mActivity).load(user.getPhotoUrl());
                requestCreator.placeholder(R.drawable.photo_default);
                requestCreator.into(holder._photoImage, null);
            }
        }

        @Override
        public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The layout is inflated without attaching, because the RecyclerView adds the item
            // itself.
            ViewGroup itemView = (ViewGroup) ((LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.dashboard_member_icon_layout, parent, false);
            //The item consumes its own touches and treats a release close to the press position as a tap.

            itemView.setOnTouchListener(new View.OnTouchListener() {

                public MotionEvent currentDownEvent;

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        // A copy of the press event is kept for comparison on release. Any earlier
                        // copy is recycled first.
                        if (currentDownEvent != null) {
                            currentDownEvent.recycle();
                        }
                        currentDownEvent = MotionEvent.obtain(motionEvent);
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        // Measures the horizontal distance between press and release on the raw
                        // screen X. A release closer than mScrollThreshold counts as a tap.
                        float verticalDistance = Math.abs(motionEvent.getRawX() - currentDownEvent.getRawX());
                        if (verticalDistance < mScrollThreshold) {
                            onViewFamily();
                        }
                    }
                    // Every event is consumed, so the item handles its own taps.
                    return true;
                }
            });
            MemberViewHolder memberViewHolder = new MemberViewHolder(itemView);

            //Populate holder with view components
            TextView abvView = (TextView) itemView.findViewById(R.id.txt_member_name_abv);
            TextView usernameView = (TextView) itemView.findViewById(R.id.txt_member_username);
            memberViewHolder._abvView = abvView;
            memberViewHolder._usernameView = usernameView;
            memberViewHolder._photoImage = (RoundedImageView) itemView.findViewById(R.id.rimg_profile_photo);

            return memberViewHolder;
        }
    }
}
