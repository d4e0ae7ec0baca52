/*
 * Binds a list of Badge objects to rows of a list or grid view. Each bind recycles a row through a
 * ViewHolder kept in the view's tag and swaps in the store's copy of the badge from
 * MarketingMaterialsManager when one is returned. It then sets the title, the progress indicator
 * and the badge image. Tapping a row opens a BadgeDialog built from that same badge and posts the
 * dialog on the shared bus.
 */
package com.talvario.drivewell.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.app.MarketingMaterialsManager;
import com.talvario.drivewell.app.TabActivity;
import com.talvario.drivewell.widgets.BadgeDialog;
import com.talvario.sdk.Model;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.Badge;
import com.squareup.picasso.Picasso;

import com.squareup.picasso.RequestCreator;

import java.util.List;

public class BadgeAdapter extends BaseAdapter {
    public static String TAG = BadgeAdapter.class.getSimpleName();

    public final List<Badge> badges;
    public final TabActivity mActivity;
    public final Context context;
    public final Model mModel;
    /**
     * Read once from R.bool.displayBadgeProgressAsBar, so every row uses the same progress mode
     * for the adapter's lifetime.
     */
    public final boolean mDisplayBadgeProgressAsBar;

    /**
     * Created only when bar mode is off, which is also the only branch of getView that uses it, so
     * it is non-null wherever it is called.
     */
    public RatingBarAdapter mRatingAdapter;

    public BadgeAdapter(Context context, List<Badge> badges, TabActivity activity, Model model) {
        this.badges = badges;
        this.context = context;
        this.mActivity = activity;
        this.mModel = model;
        mDisplayBadgeProgressAsBar = context.getResources().getBoolean(R.bool.displayBadgeProgressAsBar);
        if (!mDisplayBadgeProgressAsBar) {
            mRatingAdapter = new RatingBarAdapter(context, R.drawable.pin_above_rating_no_data);
        }
    }

    @Override
    public int getCount() {
        return badges.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    static class ViewHolder {
        public ImageView badgeImage;
        public TextView badgeTitle;
        public ImageView badgeProgressImage;
        public ProgressBar badgeProgressBar;

        public ViewHolder() {}
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder holder;
        View vertrowView = view;
        // A null view means no recycled row is available, so a fresh one is inflated and its
        // holder attached as the tag; otherwise the holder saved on that row is reused.
        if (vertrowView == null) {
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vertrowView = inflater.inflate(R.layout.badge_item, null);

            holder = new ViewHolder();
            holder.badgeImage = (ImageView) vertrowView.findViewById(R.id.badge_image);
            holder.badgeTitle = (TextView) vertrowView.findViewById(R.id.badge_title);
            holder.badgeProgressImage = (ImageView) vertrowView.findViewById(R.id.badge_progressbar_image);
            holder.badgeProgressBar = (ProgressBar) vertrowView.findViewById(R.id.badge_progressbar_bar);
            vertrowView.setTag(holder);
        }
        else {
            holder = (ViewHolder)vertrowView.getTag();
        }

        // override whatever the Model gave us with the fresh from the store, if we have it

        Badge resolved = badges.get(position);
        // A null result from fill keeps the badge from the list unchanged.
        Badge gotten = MarketingMaterialsManager.get(mActivity).fill(resolved);
        if (gotten != null) {
            resolved = gotten;
        }

        if (resolved.title == null) {
            holder.badgeTitle.setText(R.string.badge_title_not_available);
        } else {
            holder.badgeTitle.setText(resolved.title);
        }

        // Both indicators exist in every row; the one for the active mode is made visible and the
        // other is set to GONE so it takes no space.
        if (mDisplayBadgeProgressAsBar) {
            holder.badgeProgressBar.setProgress(resolved.progress);
            holder.badgeProgressBar.setSecondaryProgress(100);
            holder.badgeProgressBar.setVisibility(View.VISIBLE);
            holder.badgeProgressImage.setVisibility(View.GONE);
        }
        else {
            mRatingAdapter.setProgress(resolved.progress, holder.badgeProgressImage);
            holder.badgeProgressImage.setVisibility(View.VISIBLE);
            holder.badgeProgressBar.setVisibility(View.GONE);
        }

        if (resolved.isAchieved()){
            Picasso picasso = Picasso.with(mActivity.getApplicationContext());
            RequestCreator request = picasso.load(resolved.achievedUrl);
            request.fit();
            request.into(holder.badgeImage, null);
            picasso.setIndicatorsEnabled(false);
            // With no achieved URL, the placeholder drawable is set directly after the request is
            // issued.
            if (resolved.achievedUrl == null) {
                holder.badgeImage.setImageResource(R.drawable.achievement_no_data);
            }
        } else {
            // Rows are recycled, so any image load still pending for this view from an earlier
            // badge is cancelled before the placeholder is set; otherwise that load could finish
            // later and replace the placeholder.
            Picasso.with(mActivity.getApplicationContext()).cancelRequest(holder.badgeImage);
            holder.badgeImage.setImageResource(R.drawable.achievement_no_data);
        }

        // Captured as final so the listener reads the badge bound in this call; the listener is
        // replaced on every bind, so a recycled row never opens its previous badge.
        final Badge shown = resolved;
        vertrowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = mActivity.getSupportFragmentManager();
                // The dialog reads the same badge as the row, including values filled from the
                // store above.
                String title = shown.title;
                String description = shown.text;
                String achievedUrl = shown.achievedUrl;
                String summary = shown.summary;
                boolean isAchieved = shown.isAchieved();

                Context context = mActivity.getApplicationContext();
                // The activity is cast to DwApp here, so a TabActivity that is not also a DwApp
                // throws ClassCastException on tap.
                DialogFragment frag = BadgeDialog.newInstance(title, description, achievedUrl, summary, isAchieved, context, mModel, ((DwApp)mActivity).isShareEnabled());
                frag.show(fm, TAG);
                BusProvider.bus.post(frag);
            }
        });

        return vertrowView;
    }

}
