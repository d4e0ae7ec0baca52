/*
 * Feeds a ViewPager with one TipsTutorialFragment for each driving tip in a DrivingTips object.
 * Each fragment gets a top title chosen by its position, an icon and main title chosen by the
 * tip's type, and the tip's own text. UpdateTips swaps in a new DrivingTips. Because
 * getItemPosition marks every page as stale, the pager then rebuilds its pages from the new tips.
 */
package com.talvario.drivewell.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.talvario.drivewell.R;
import com.talvario.drivewell.indicator.TipsTutorialFragment;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.DrivingTip;
import com.talvario.sdk.types.DrivingTips;

public class TipsViewPagerFragmentAdapter extends FragmentStatePagerAdapter {

    public static String TAG = TipsViewPagerFragmentAdapter.class.getSimpleName();

    public static final String[] CONTENT = new String[] { "This", "Is", "A", "Test", };
    /**
     * Index 0 of each of the three resource tables is the no-tips entry, and indexes 1 to 10
     * belong to tips; each table has eleven entries.
     */
    public static final int[] TOP_TITLE_RES_ID = new int[] {
            R.string.top_title_no_tips,
            R.string.top_title_tip_1,
            R.string.top_title_tip_2,
            R.string.top_title_tip_3,
            R.string.top_title_tip_4,
            R.string.top_title_tip_5,
            R.string.top_title_tip_6,
            R.string.top_title_tip_7,
            R.string.top_title_tip_8,
            R.string.top_title_tip_9,
            R.string.top_title_tip_10};
    public static final int[] MAIN_TITLE_RES_ID = new int[] {
            R.string.main_title_no_tips,
            R.string.main_title_tip_1,
            R.string.main_title_tip_2,
            R.string.main_title_tip_3,
            R.string.main_title_tip_4,
            R.string.main_title_tip_5,
            R.string.main_title_tip_6,
            R.string.main_title_tip_7,
            R.string.main_title_tip_8,
            R.string.main_title_tip_9,
            R.string.main_title_tip_10};
    /**
     * Entries 6 through 10 share the same night image.
     */
    public static final int[] ICON_RES_ID = new int[] {
            R.drawable.tip_image_notips,
            R.drawable.tip_image_phone_use,
            R.drawable.tip_image_braking,
            R.drawable.tip_image_cornering,
            R.drawable.tip_image_accel,
            R.drawable.tip_image_speeding,
            R.drawable.tip_image_night,
            R.drawable.tip_image_night,
            R.drawable.tip_image_night,
            R.drawable.tip_image_night,
            R.drawable.tip_image_night
    };


    public DrivingTips drivingTips;
    public Context context;

    public int mCount = TOP_TITLE_RES_ID.length;

    public TipsViewPagerFragmentAdapter(FragmentManager fm, DrivingTips tipsList) {
        super(fm, 0);
        this.drivingTips = tipsList;
    }

    public void UpdateTips(DrivingTips tipsList) {
        this.drivingTips = tipsList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return drivingTips.size();
    }

    @Override
    public Fragment getItem(int position) {

        if(position < getCount()){
            DrivingTip.DrivingTipType tipType = drivingTips.tips.get(position).getTipType();
            // A NONE tip takes the no-tips top title, and any other tip takes the title one past
            // its position, so a tip at position 2 gets TOP_TITLE_RES_ID[3].
            int realPos = (tipType == DrivingTip.DrivingTipType.NONE) ? 0 : (position + 1);
            String tipDetail = drivingTips.tips.get(position).tipText;
            return TipsTutorialFragment.newInstance(
                    TOP_TITLE_RES_ID[realPos],
                    ICON_RES_ID[tipType.getPos()],
                    MAIN_TITLE_RES_ID[tipType.getPos()],
                    tipDetail
            );
        }
        // Reached when position is not below getCount; null is returned in that case.
        CLog.d(TAG, "server did not send that many tips.");
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Page titles cycle through CONTENT, so position 5 gives CONTENT[1].
        return CONTENT[position % CONTENT.length];
    }

    /**
     * Only counts from 1 to 10 are stored and trigger a refresh; any other value is ignored.
     */
    public void setCount(int count) {
        if (count > 0 && count <= 10) {
            mCount = count;
            notifyDataSetChanged();
        }
    }

    // this forces the views to refresh.
    @Override
    public int getItemPosition (Object object) {
        // POSITION_NONE makes the pager drop each current fragment on notifyDataSetChanged and ask
        // getItem for a new one.
        return POSITION_NONE;
    }
}
