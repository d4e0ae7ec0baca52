/*
 * A profile card laid out from small_profile_card that hides its avatar and points views when
 * those branding features are off. showBackground builds an image URL from the brand marketing
 * material and the profile's brand image path, and loads it through Picasso into a Target. That
 * target cuts the bitmap into a card background and a toolbar strip just above it. It then samples
 * one pixel's luminance to set isDarkBackground and to tint the toolbar and divider white or
 * black. hideBackground undoes this: it cancels Picasso requests on both image views, collapses
 * and hides the app bar, and restores the plain toolbar colors. onBitmapFailed calls
 * hideBackground, so a failed load ends in the same state.
 */
package com.talvario.drivewell.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.AppModelActivity;
import com.talvario.drivewell.app.MarketingMaterialsManager;
import com.talvario.drivewell.types.BrandingFeatures;
import com.talvario.drivewell.types.MarketingMaterial;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.sdk.types.Profile;
import com.google.android.material.appbar.AppBarLayout;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

public class ProfileCard extends ConstraintLayout {
    public static final String TAG = "ProfileCard";
    /**
     * Key under which the marketing material holding the base image URL is resolved.
     */
    public static final String BRAND_IMAGE_KEY = "brand_image_root";

    /**
     * Rewritten by each loaded background. Starts true, which matches the white toolbar tint set
     * by resetToolbarColor.
     */
    public boolean isDarkBackground = true;
    public Picasso picasso;

    public ProfileCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ProfileCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProfileCard(Context context) {
        super(context);
        init();
    }

    private String getBackgroundUrl(AppModelActivity activity, Profile profile) {
        MarketingMaterial brandMaterial = MarketingMaterialsManager.get(activity).resolve(BRAND_IMAGE_KEY);
        String imagePath = ConfigUtils.getBrandImagePath(activity, profile);
        String placeholderString = activity.getString(R.string.brand_image_url_placeholder);

        // The path counts only when it is non-empty and does not contain the placeholder string.
        // An empty placeholder resource turns that second check off.
        boolean isValidPath = !TextUtils.isEmpty(imagePath) &&
                (TextUtils.isEmpty(placeholderString) || !imagePath.contains(placeholderString));

        // Returns the material's base URL with the path appended as is, so the base must already
        // end with any separator. Returns null when the path or the base URL is missing.
        if (isValidPath && brandMaterial != null && !TextUtils.isEmpty(brandMaterial.url)) {
            return brandMaterial.url + imagePath;
        } else {
            return null;
        }
    }

    private void init() {
        // Inflating with this card as the root adds the children to it, and this must happen
        // before setupViews looks them up.
        inflate(getContext(), R.layout.small_profile_card, this);
        picasso = Picasso.with(getContext());
        picasso.setIndicatorsEnabled(false);
        setupViews();
    }

    private void setDividerColor(Activity activity, int colorResId) {
        View divider = activity.findViewById(R.id.divider);

        if (divider != null) {
            divider.setBackgroundColor(activity.getResources().getColor(colorResId));
        }
    }

    private void setToolbarColors(Activity activity, Toolbar toolbar, int colorResId) {
        // The overflow icon is tinted directly. Other image buttons get a multiply filter below,
        // which keeps a drawable's own colors under white and turns it black under black.
        Drawable overflowMenuDrawable = toolbar.getOverflowIcon();
        if (overflowMenuDrawable != null) {
            overflowMenuDrawable.setTint(ContextCompat.getColor(activity, colorResId));
        }
        int color = activity.getResources().getColor(colorResId);

        TextView toolbarTitle = toolbar.findViewById(R.id.title);
        if (toolbarTitle != null) {
            toolbarTitle.setTextColor(color);
        }

        ColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
        // Only direct children of the toolbar that are ImageButtons are filtered, such as its
        // navigation button.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View v = toolbar.getChildAt(i);
            if (v instanceof ImageButton) {
                ((ImageButton) v).getDrawable().setColorFilter(colorFilter);
            }
        }
    }

    private void setupViews() {

        boolean isAvatarRenderingFeatureEnabled = ConfigUtils.isBrandingFeatureEnabled(getContext(), BrandingFeatures.AVATAR_RENDERING);
        // Views are hidden here only once, at construction, and nothing in this class shows them
        // again.
        if (!isAvatarRenderingFeatureEnabled) {
            View avatarContainer = findViewById(R.id.avatar_container);
            ImageView frame = findViewById(R.id.frame);

            avatarContainer.setVisibility(GONE);
            frame.setVisibility(GONE);
        }

        boolean isPointsFeatureEnabled = ConfigUtils.isBrandingFeatureEnabled(getContext(), BrandingFeatures.STAR_BALANCE);
        if (!isPointsFeatureEnabled) {
            findViewById(R.id.point_card_view).setVisibility(GONE);
        }
    }

    public void hideBackground(AppModelActivity activity) {
        ImageView toolbarBackgroundImageView = activity.findViewById(R.id.toolbar_background);
        if (toolbarBackgroundImageView != null) {
            toolbarBackgroundImageView.setVisibility(View.GONE);
            // Stops any Picasso request bound to this image view after hiding it.
            picasso.cancelRequest(toolbarBackgroundImageView);
        }

        ImageView profileCardBackgroundImageView = activity.findViewById(R.id.background);
        if (profileCardBackgroundImageView != null) {
            picasso.cancelRequest(profileCardBackgroundImageView);
        }

        AppBarLayout profileCardContainer = activity.findViewById(R.id.profile_card_container);
        FrameLayout container = activity.findViewById(R.id.container);

        if (profileCardContainer != null && container != null) {
            // The container's layout params must be CoordinatorLayout params. Clearing the
            // behavior unlinks the container from the app bar that is collapsed and hidden next.
            CoordinatorLayout.LayoutParams containerLayoutParams =
                    (CoordinatorLayout.LayoutParams) container.getLayoutParams();
            containerLayoutParams.setBehavior(null);

            profileCardContainer.setExpanded(false);
            profileCardContainer.setVisibility(View.GONE);
        }

        resetToolbarColor(activity);
    }

    public boolean isDarkBackground() {
        return isDarkBackground;
    }

    /**
     * Opaque toolbar with white title, icons and divider. Nothing happens when the activity has no
     * toolbar.
     */
    public void resetToolbarColor(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.tool_bar));
            setToolbarColors(activity, toolbar, R.color.white);
            setDividerColor(activity, R.color.white);
        }
    }

    public void showBackground(AppModelActivity activity, Profile profile) {
        final String backgroundUrl = getBackgroundUrl(activity, profile);

        if (backgroundUrl == null || backgroundUrl.isEmpty()) { return; } // We check for the placeholder, which is not valid

        Toolbar toolbar = activity.findViewById(R.id.toolbar);

        if (toolbar != null) {
            // A transparent toolbar lets the toolbar_background image show behind it.
            toolbar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
        }

        final ImageView toolbarBackgroundImageView = activity.findViewById(R.id.toolbar_background);
        toolbarBackgroundImageView.setVisibility(View.VISIBLE);

        final ImageView backgroundImageView;
        backgroundImageView = findViewById(R.id.background);

        // A temporary target to get the colors from a bitmap
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // The card background is cut from the bottom of the bitmap (the lower half if its height is unknown)
                int sourceHeight = bitmap.getHeight() / 2;
                int cutFromHeight = bitmap.getHeight() / 2;
                // Example: a 1080-pixel-tall bitmap and a 400-pixel card give sourceHeight 400 and
                // cutFromHeight 680, so rows 680 to 1079. A card taller than the bitmap takes the
                // whole bitmap from row 0.
                if (backgroundImageView.getHeight() > 0) {
                    sourceHeight = Math.min(backgroundImageView.getHeight(), bitmap.getHeight());
                    cutFromHeight = bitmap.getHeight() - sourceHeight;
                }

                Bitmap srcBackgroundBitmap = Bitmap.createBitmap(
                        bitmap, 0, cutFromHeight, bitmap.getWidth(), sourceHeight);
                backgroundImageView.setImageBitmap(srcBackgroundBitmap);

                // The toolbar background is the strip right above the card background (the top half if its height is unknown)
                sourceHeight = bitmap.getHeight() / 2;
                // Continuing the example, a 200-pixel toolbar gives cutFromHeight max(680 - 200,
                // 0) = 480, so rows 480 to 679. When the card takes up most of the bitmap, the
                // clamp to 0 makes the strip overlap the card's part.
                if (toolbarBackgroundImageView.getHeight() > 0) {
                    sourceHeight = toolbarBackgroundImageView.getHeight();
                    cutFromHeight = Math.max(cutFromHeight - sourceHeight, 0);
                } else {
                    cutFromHeight = 0;
                }

                Bitmap srcToolbarBitmap = Bitmap.createBitmap(bitmap, 0, cutFromHeight, bitmap.getWidth(), sourceHeight);
                toolbarBackgroundImageView.setImageBitmap(srcToolbarBitmap);

                // The brightness decision rests on this single pixel near the top-left corner.
                int colorInt = bitmap.getPixel(1, 1);
                double[] outXyz = new double[3];

                int rgb = colorInt;
                int red = Color.red(rgb);
                int green = Color.green(rgb);
                int blue = Color.blue(rgb);

                if (outXyz.length != 3) {
                    throw new IllegalArgumentException("outXyz must have a length of 3.");
                }
                // Each channel is converted from sRGB to linear light, then mixed into CIE XYZ.
                // The Y row gives relative luminance on a 0 to 100 scale.
                double sr = (double) red / 255;
                sr = sr < 0.04045 ? (sr / 12.92) : Math.pow((sr + 0.055) / 1.055, 2.4);
                double sg = (double) green / 255;
                sg = sg < 0.04045 ? (sg / 12.92) : Math.pow((sg + 0.055) / 1.055, 2.4);
                double sb = (double) blue / 255;
                sb = sb < 0.04045 ? (sb / 12.92) : Math.pow((sb + 0.055) / 1.055, 2.4);
                double x = 100 * (sr * 0.4124 + sg * 0.3576 + sb * 0.1805);
                double y = 100 * (sr * 0.2126 + sg * 0.7152 + sb * 0.0722);
                double z = 100 * (sr * 0.0193 + sg * 0.1192 + sb * 0.9505);
                outXyz[0] = x;
                outXyz[1] = y;
                outXyz[2] = z;

                double luminance = outXyz[1] / 100.0;
                // Example: mid grey (128, 128, 128) gives linear values of about 0.216 each, so
                // luminance is about 0.216 and the background counts as dark. Pure white gives 1.0
                // and counts as light.
                isDarkBackground = luminance < 0.5;

                // Dark backgrounds get white toolbar content and light ones get black. The divider
                // follows the same choice.
                setToolbarColors(activity, toolbar, isDarkBackground ? R.color.white : R.color.app_black);
                setDividerColor(activity, !isDarkBackground ? R.color.app_black : R.color.white);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                hideBackground(activity);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        // The anonymous target is tagged on both views to keep a strong reference to it, because
        // Picasso holds targets only weakly and would otherwise let the load be collected.
        backgroundImageView.setTag(target);
        toolbarBackgroundImageView.setTag(target);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int displayWidth = displaymetrics.widthPixels;

        RequestCreator r;
        if (!backgroundUrl.isEmpty()) {
            r = picasso.load(backgroundUrl);
        } else {
            r = picasso.load(R.drawable.header_background);
        }
        // A height of 0 in resize makes Picasso scale to the display width while keeping the
        // aspect ratio, so the cut arithmetic works in screen-width pixels.
        r.noFade()
                .noPlaceholder()
                .resize(displayWidth, 0)
                .into(target);
    }
}
