/*
 * Builds one TextView row for the header or footer of the registration layout. It inflates the
 * row, sets its label from a resource id or a string, and then styles and wires it according to a
 * field type name. That name selects a click behaviour: a help dialog, opening a URL, opening the
 * PIN login screen with the typed email, clickable links in the text, or no click at all. Two of
 * these behaviours can set a flag that keeps the row out of the layout, and the constructor reads
 * that flag only after the switch, so it must run last.
 */
package com.talvario.drivewell.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.registrationFields.EmailField;
import com.talvario.drivewell.types.MarketingMaterial;
import com.talvario.sdk.types.Profile;

public class ClickableTv {
    public enum FieldType {
            /**
             * The constructor passes the field type string to valueOf, so it must match one of
             * these names exactly, including case; any other string throws
             * IllegalArgumentException.
             */
            whyEmail, webLink, nonClickable, returningUser, termsAndConditions
    }
    public TextView mTv;
    public String mUrl;
    public Typeface mDefaultTypeface;
    public Context mContext;
    /**
     * Set only by whyEmailClick and returningUserClick; when true the constructor does not add the
     * row to the header or footer.
     */
    public boolean mShouldHideWithFaceook = false;
    /**
     * The caller's request to hide the row; it has an effect only through the whyEmail and
     * returningUser cases.
     */
    public boolean mHideWithFacebook;
    public Profile p;
    public MarketingMaterial mWhyEmailMaterial;
    public RegistrationFragment mRegistrationFragment;
    public EmailField mEmailField;

    /**
     * General class for clickable or unclickable views which are added to the header or footer
     * of the registration layout.
     */
    public ClickableTv(String fieldTypeStr, int labelId, String labelStr, String url, boolean useFooter, boolean hideWithFacebook, Context context, RegistrationFragment registrationFragment, EmailField emailField, LayoutInflater inflater, View v) {

        mContext = context;
        mRegistrationFragment = registrationFragment;
        mEmailField = emailField;
        mUrl = url;
        mHideWithFacebook = hideWithFacebook;
        p = mRegistrationFragment.registrationHelper.p;
        // Resolved for every instance, although only the whyEmail case uses it.
        mWhyEmailMaterial = MarketingMaterialsManager.get(context).resolve("REGISTER_EMAIL_INFO_POPUP");
        mDefaultTypeface = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.default_font));
        // Inflated without a parent, so the row stays detached until it is added to the header or
        // footer below.
        RelativeLayout fragment = (RelativeLayout) inflater.inflate(R.layout.clickable_tv, null, false);
        mTv = (TextView) fragment.findViewById(R.id.tvClickable);

        // A label id of 0 means no resource, in which case the plain string is used.
        if (labelId != 0) {
            mTv.setText(labelId);
        } else {
            mTv.setText(labelStr);
        }


        switch (ClickableTv.FieldType.valueOf(fieldTypeStr)) {
            case whyEmail:
                whyEmailClick();
                break;
            case webLink:
                webLinkClick();
                break;
            case nonClickable:
                nonClickableLink();
                break;
            case returningUser:
                returningUserClick();
                break;
            case termsAndConditions:
                termsAndConditionsClick();
                break;
        }

        LinearLayout header = (LinearLayout) v.findViewById(R.id.register_button_header);
        LinearLayout footer = (LinearLayout) v.findViewById(R.id.register_button_footer);

        // Rows that are not hidden go to the footer when useFooter is true and to the header
        // otherwise.
        if (!mShouldHideWithFaceook) {
            if (useFooter) {
                footer.addView(fragment);
            } else {
                header.addView(fragment);
            }
        }

    }

    private void whyEmailClick() {
        // setTextAppearance(int) exists only from API 23; older versions need the overload that
        // takes a Context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mTv.setTextAppearance(R.style.whyEmailTv);
        } else {
            mTv.setTextAppearance(mContext, R.style.whyEmailTv);
        }
        if (mDefaultTypeface != null) {
            mTv.setTypeface(mDefaultTypeface);
        }
        //If we couldn't find the material don't add the click listener
        if ((mWhyEmailMaterial != null) && (mWhyEmailMaterial.text != null)) {
            mTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mRegistrationFragment.mActivity.showDialog(mRegistrationFragment.getString(R.string.registerHelpTitle), mWhyEmailMaterial.text, true, false);
                }
            });
        }
        // Hides the row when the profile already has a non-empty email and the caller asked for
        // hiding.
        if ((p != null) && (p.email != null) && (!p.email.toString().equals(""))
                && mHideWithFacebook) {
            mShouldHideWithFaceook = true;
        }
    }

    private void webLinkClick() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mTv.setTextAppearance(R.style.webLinkTv);
        } else {
            mTv.setTextAppearance(mContext, R.style.webLinkTv);
        }
        if (mDefaultTypeface != null) {
            mTv.setTypeface(mDefaultTypeface);
        }
        mTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null or empty URL makes the click do nothing.
                if ((mUrl != null) && (!mUrl.equals(""))) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(mUrl));
                    mContext.startActivity(i);
                }
            }
        });
    }

    private void nonClickableLink() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mTv.setTextAppearance(R.style.nonClickableTv);
        } else {
            mTv.setTextAppearance(mContext, R.style.nonClickableTv);
        }
        if (mDefaultTypeface != null) {
            mTv.setTypeface(mDefaultTypeface);
        }
    }

    private void returningUserClick() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mTv.setTextAppearance(R.style.returningUserTv);
        } else {
            mTv.setTextAppearance(mContext, R.style.returningUserTv);
        }
        if (mDefaultTypeface != null) {
            mTv.setTypeface(mDefaultTypeface);
        }

        mTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the PIN login screen, passing the trimmed text of the email field when
                // there is one.
                if (mEmailField == null) {
                    mRegistrationFragment.mActivity.showFragment("LoginRequestPinFragment", LoginRequestPinFragment.newInstance());
                } else {
                    mRegistrationFragment.mActivity.showFragment("LoginRequestPinFragment", LoginRequestPinFragment.newInstance(mEmailField.mEmailEditText.getText().toString().trim()));
                }
            }
        });
        // With a Facebook token the caller's hide request is copied as is; without one the row
        // stays visible.
        if (p.facebookToken != null) {
            mShouldHideWithFaceook = mHideWithFacebook;
        }

    }


    private void termsAndConditionsClick() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mTv.setTextAppearance(R.style.termsAndConditionsTv);
        } else {
            mTv.setTextAppearance(mContext, R.style.termsAndConditionsTv);

        }
        if (mDefaultTypeface != null) {
            mTv.setTypeface(mDefaultTypeface);
        }

        // LinkMovementMethod makes link spans inside the label text respond to taps; the row
        // itself gets no click listener.
        mTv.setMovementMethod(LinkMovementMethod.getInstance());

    }

    public TextView getTv() {
        return mTv;
    }
}
