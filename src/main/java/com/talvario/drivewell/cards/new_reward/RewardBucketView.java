/*
 * Text view for a reward bucket label that styles itself in code: italic font, fixed text and
 * background colours, centred single line, side padding and auto-sizing. Every constructor runs
 * setup after the superclass constructor, so these settings replace matching values from XML
 * attributes or styles.
 */
package com.talvario.drivewell.cards.new_reward;

import androidx.core.content.res.ResourcesCompat;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.talvario.drivewell.R;

public class RewardBucketView extends AppCompatTextView {

    /**
     * The two shorter constructors pass the platform text view style as the default attribute, as
     * a plain TextView does.
     */
    public RewardBucketView(Context context) {
        super(context, null, android.R.attr.textViewStyle);
        setup();
    }

    public RewardBucketView(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.textViewStyle);
        setup();
    }

    public RewardBucketView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    public void setup() {
        Typeface fontFamily = ResourcesCompat.getFont(getContext(), R.font.sf_pro_text_regular_italic);
        int textStartPadding = getResources().getDimensionPixelSize(R.dimen.reward_bucket_margin_start);

        // Sets 12sp as the starting size, equal to the auto-size maximum; with one line allowed,
        // auto-size shrinks longer text to fit.
        setTextSize(12f);
        setTypeface(fontFamily);
        setGravity(Gravity.CENTER);
        setTextColor(ContextCompat.getColor(getContext(), R.color.reward_amount_text));
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.green));
        setIncludeFontPadding(false);
        setPadding(textStartPadding, 0, textStartPadding, 0);
        setMaxLines(1);
        // uniform auto-size between 8sp and 12sp in 2sp steps
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setAutoSizeTextTypeUniformWithConfiguration(8, 12, 2, 2);
        } else {
            setAutoSizeTextTypeUniformWithConfiguration(8, 12, 2, 2);
        }
    }

}
