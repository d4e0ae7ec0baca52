package com.talvario.drivewell.cards.new_reward;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * The reward levels as a bar: a row of buckets, one per level, each spanning the scores from its
 * threshold up to the next level's (the last one up to the maximum score) and labeled with the
 * level's reward amount, above a progress bar that shows the user's score.
 * Example: thresholds 60/70/80 with amounts 5/10/20 give buckets 60-70 "5", 70-80 "10" and
 * 80-100 "20".
 */
public class RewardProgressView extends LinearLayout {

    private static final int MAX_SCORE = 100;

    private LinearLayout mBucketRow;
    private ProgressBar mProgressBar;
    private int[] mRewardAmounts;
    private int[] mRewardThresholds;

    public RewardProgressView(Context context) {
        super(context);
        init(context);
    }

    public RewardProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RewardProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        mBucketRow = new LinearLayout(context);
        mBucketRow.setOrientation(HORIZONTAL);
        addView(mBucketRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setMax(MAX_SCORE);
        addView(mProgressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setRewardAmounts(int[] amounts) {
        mRewardAmounts = amounts;
        updateBuckets();
    }

    // the score thresholds of the levels, ascending; index i belongs to reward amount i
    public void setRewardThresholds(int[] thresholds) {
        mRewardThresholds = thresholds;
        updateBuckets();
    }

    public void showRewardProgress(int score) {
        mProgressBar.setProgress(Math.max(0, Math.min(MAX_SCORE, score)));
    }

    private void updateBuckets() {
        mBucketRow.removeAllViews();
        // Built once both arrays of the same levels are known.
        if (mRewardAmounts == null || mRewardThresholds == null || mRewardAmounts.length != mRewardThresholds.length
                || mRewardThresholds.length == 0) {
            return;
        }
        Context context = getContext();
        // The scores below the first threshold earn nothing and get an empty space.
        addBucket(new View(context), mRewardThresholds[0]);
        for (int i = 0; i < mRewardThresholds.length; i++) {
            int upper = i + 1 < mRewardThresholds.length ? mRewardThresholds[i + 1] : MAX_SCORE;
            RewardBucketView bucket = new RewardBucketView(context);
            bucket.setText(NewRewardFragment.getRewardBalance(mRewardAmounts[i], context));
            addBucket(bucket, upper - mRewardThresholds[i]);
        }
    }

    private void addBucket(View view, int scoreSpan) {
        mBucketRow.addView(view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, Math.max(0, scoreSpan)));
    }
}
