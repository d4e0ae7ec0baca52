/*
 * Shows HTML content in a dialog and routes link taps from it. buildWebView inflates the dialog
 * layout, setHtml rewrites image sources and loads the HTML with this client attached, and
 * showWebView wraps the view in a new Dialog kept in mDialog. For one target view and one package,
 * showWebView also wires an email form that pushes the address to the shared profile. Close
 * buttons, link taps and resetDialog all act on mDialog, so showWebView must run before any of
 * them. When a page finishes loading, a dashboard message WebView is shrunk to a configured
 * maximum height.
 */
package com.talvario.drivewell.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.drivewell.app.DwApplication;
import com.talvario.drivewell.app.configuration.ClientConfigurationManager;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.NetworkCallback;
import com.talvario.sdk.types.Profile;
import com.talvario.sdk.util.EmailUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Custom WebViewClient for displaying HTML dialogs. Loads up the HTML and opens
 * tapped links either inside the app or externally. Uses the DW custom
 * button style
 */
public class DwWebViewClient extends WebViewClient {
    /**
     * Log tag used by adjustHeight when the dashboard settings JSON cannot be read.
     */
    public String TAG = "DwWebViewClient";
    public static final String IMAGE_TAG = "img";
    public static final String SRC_TAG = "src";
    public DwApp mApp;
    /**
     * Replaced by a new Dialog on every showWebView call. resetDialog checks it for null, but the
     * close-button listeners do not.
     */
    public Dialog mDialog;
    /**
     * Created only by handleLmPromo, so resetDialog does nothing unless the promo email form was
     * set up.
     */
    public StandardButtonHelper emailButton;
    /**
     * Set in buildWebView, and handleLmPromo sets its listener again, so buildWebView has to run
     * first.
     */
    public Button mCloseButton;

    public DwWebViewClient(DwApp app) {
        this.mApp = app;
    }

    /**
     * Every link tap closes the dialog and returns true, so the WebView never navigates by itself.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (mDialog != null) {
            mDialog.dismiss();
        }

        String httpTarget = "http://" + mApp.getString(R.string.drivewell_url_scheme).toLowerCase();

        if (url.startsWith(httpTarget)) {
            url = url.replace(httpTarget, mApp.getString(R.string.drivewell_url_scheme).toLowerCase() + "://");
        }

        // This is only a prefix test on the scheme text. Matching URLs go to the app's own link
        // handler.
        if (url.startsWith(mApp.getString(R.string.drivewell_url_scheme).toLowerCase())) {
            mApp.handleLink(Uri.parse(url));
            return true;
        } else {
            // Every other URL, including ordinary http ones, is handed to whichever external
            // activity handles ACTION_VIEW.
            mApp.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // The height is checked here because the content height is only known once the page has
        // loaded.
        adjustHeight(view);
    }

    /**
     * Caps the height of the dashboard notification view at the configured
     * maximum height
     */
    private void adjustHeight(WebView view) {
        //safe guard
        if (view == null || view.getContext() == null)
            return;

        //currently just implementing max height change for dashboard notifications
        if(view.getId() == R.id.dash_message_webview) {
            Context context = view.getContext();
            // This is the default cap, already in pixels. It is used unless the remote config
            // supplies a value.
            int maxHeight = context.getResources().getDimensionPixelSize(R.dimen.dash_note_max_height);
            ClientConfigurationManager clientConfigurationManager = DwApplication.mClientConfigManager;
            // The configured value is used only when the config manager exists and holds the
            // dashboard notes settings key.
            if (clientConfigurationManager != null && clientConfigurationManager.hasKey(context.getString(R.string.mobile_config_key_dashboard_notes_settings))) {
                try {
                    // The setting is a JSON object stored as a string. Its max-height entry is in
                    // dp and is scaled by screen density, so 150 at density 2.0 gives 300 px and
                    // at density 1.5 gives 225 px.
                    JSONObject dashboardNotesSettings = new JSONObject(DwApplication.mClientConfigManager.getString(context.getString(R.string.mobile_config_key_dashboard_notes_settings)));
                    if (dashboardNotesSettings.has(context.getString(R.string.mobile_sub_config_max_height))) {
                        maxHeight = dashboardNotesSettings.getInt(context.getString(R.string.mobile_sub_config_max_height));
                        float scale = context.getResources().getDisplayMetrics().density;
                        maxHeight = Math.round(maxHeight * scale);
                    }
                } catch (JSONException e) {
                    // If the string is not valid JSON or the entry is not an int, maxHeight keeps
                    // the resource default.
                    CLog.e(TAG, " Unable to get max height from dashboard notes settings. Using default values.", e);
                }
            }
            // The cap only ever shrinks the view; content at or below the limit leaves the layout
            // untouched.
            if (view.getContentHeight() <= maxHeight) {
                return; //we've changed nothing!
            }
            //manually adjust the height if we've made it too large
            if (view.getLayoutParams() != null) {
                android.view.ViewGroup.LayoutParams params = view.getLayoutParams();
                // The cap is set in pixels. Setting the params again makes the view lay itself out
                // again.
                params.height = maxHeight;
                view.setLayoutParams(params);
            }
        }
    }

    /**
     * Sets up the given html, as well as a close button for dismissing the WebView
     */
    public View buildWebView(String html) {
        LayoutInflater inflater = (LayoutInflater) mApp
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent. showWebView later gives it to the dialog as content.
        View qfe = inflater.inflate(R.layout.fragment_dialog_web_view, null);
        // The HTML is loaded before the close button is wired. The layout must contain both the
        // WebView and the close button.
        setHtml(qfe, html);
        mCloseButton = (Button) qfe.findViewById(R.id.dialogCloseButton);
        mCloseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mDialog.dismiss();

            }
        });
        return qfe;

    }

    /**
     * Sets up the behavior of the email input field and associated button
     */
    public void handleLmPromo(View view) {

        // Asks for the profile to be loaded, because the submit handler below only pushes when
        // mApp.mProfile is non-null.
        mApp.getModel().getAccountManager().loadProfile();

        final EditText emailView;
        final LinearLayout emailInput = (LinearLayout) view.findViewById(R.id.lm_email_input);
        emailView = (EditText) view.findViewById(R.id.dialogEmailEditText);
        emailButton = new StandardButtonHelper(view,
                R.id.lm_email_button,
                R.id.standardButtonText,
                R.id.standardButtonLoading);

        // The email field is shown only while the preference flag is unset. A missing flag counts
        // as false, so the field shows.
        boolean userSetEmail = mApp.getSharedPreferences().getBoolean("PREF_USER_SET_EMAIL", false);

        if (!userSetEmail) {
            emailInput.setVisibility(View.VISIBLE);
        } else {
            emailInput.setVisibility(View.GONE);
        }

        emailButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Loading is switched on before validation. It is cleared here when the email
                // cannot be sent or the push fails; otherwise resetDialog clears it.
                emailButton.setLoading(true);

                // The text is taken as typed, without trimming, so any surrounding spaces reach
                // the validator.
                String emailMessage = emailView.getText().toString();

                if (!EmailUtils.isValidEmail(emailMessage)) {
                    emailView.setError(mApp.getString(R.string.dash_email_dialog_invalid));
                    emailButton.setLoading(false);
                } else if (mApp.mProfile != null) {
                    // The shared profile is changed in place before the push and gets the old
                    // email back if the push fails.
                    final String oldEmail = mApp.mProfile.email;
                    mApp.mProfile.email = emailMessage;
                    // The callback handles only failure. The old email is restored, and an HTTP
                    // 400 shows the invalid-address error while any other failure shows the
                    // general failure message.
                    mApp.getModel().getAccountManager().pushProfile(mApp.mProfile, new NetworkCallback<Profile>(){

                        @Override
                        public void post(Profile profile) {
                            if (!profile.isSuccess) {
                                if (mApp.mProfile != null) {
                                    mApp.mProfile.email = oldEmail;
                                }
                                emailButton.setLoading(false);
                                if (profile.httpCode == 400) {
                                    emailView.setError(mApp.getString(R.string.dash_email_dialog_invalid));
                                } else {
                                    emailView.setError(mApp.getString(R.string.dash_email_dialog_failure));
                                }
                            }
                        }

                    });
                } else {
                    // With no loaded profile, the spinner is cleared and nothing is sent or shown.
                    emailButton.setLoading(false);
                }
            }
        });

        // Sets the same dismiss behaviour again on the close button that buildWebView already
        // wired.
        mCloseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mDialog.dismiss();

            }
        });
    }

    /**
     * Loads the given HTML into the view's WebView, prefixing image sources with the
     * assets folder, and lets this client handle the links
     */
    public void setHtml(View qfe, String html) {
        // The given view must contain dialogWebView, or the calls below fail on null.
        WebView webMessageView = (WebView) qfe.findViewById(R.id.dialogWebView);
        webMessageView.setVerticalScrollBarEnabled(false);
        webMessageView.setHorizontalScrollBarEnabled(false);
        // Whether JavaScript runs depends on a boolean resource.
        webMessageView.getSettings().setJavaScriptEnabled(mApp.getResources().getBoolean(R.bool.javaScriptEnabled));
        // Attaching this client sends the page's link taps through shouldOverrideUrlLoading.
        webMessageView.setWebViewClient(this);
        // With null HTML the WebView is left without content.
        if (html != null) {
            Document doc = Jsoup.parse(html);
            List<Element> images = doc.select(IMAGE_TAG);
            // Every img with a src gets the assets folder string put in front of it, with no
            // check. With folder P and src "logo.png", the new src is P + "logo.png".
            for (Element image : images) {
                if (image.hasAttr(SRC_TAG)) {
                    String current = image.attr(SRC_TAG);
                    String newSource = mApp.getString(R.string.webview_assets_folder) + current;
                    image.attr(SRC_TAG, newSource);
                }
            }

            // The parsed document is written back out by Jsoup, which includes the html, head and
            // body wrappers it adds. Both the base URL and the history URL are empty.
            webMessageView.loadDataWithBaseURL("", doc.outerHtml(), "text/html; charset=utf-8", "UTF-8", "");

        }
    }

    /**
     * Displays the given view within a dialog
     */
    public void showWebView(View qfe, String targetView) {
        // A view can have only one parent, so it is removed from any earlier parent before the new
        // dialog takes it as content.
        if (qfe.getParent() != null) {
            ((ViewGroup) qfe.getParent()).removeView(qfe);
        }
        mDialog = new Dialog(mApp);

        // The email form is wired only for the promo-code target and one exact package name.
        if (targetView != null &&
                targetView.equals("TARGET_VIEW_PROMO_CODE") &&
                mApp.getPackageName().equals("com.example.auto.tbyb")) {
            handleLmPromo(qfe);
        }

        // A window feature must be requested before content is set, so this line has to come
        // before setContentView.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(qfe);
        // The transparent window background lets only the layout's own shapes show.
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        mDialog.show();
    }

    /**
     * If the email dialog is open, resets the button, closes the dialog and shows the promo code view again
     */
    public void resetDialog() {
        // The dialog is closed and the promo-code view reopened only when a dialog is showing and
        // the promo email button exists. cancel() is used here rather than dismiss().
        if (mDialog != null && mDialog.isShowing()) {
            if (emailButton != null) {
                emailButton.setLoading(false);
                mDialog.cancel();
                mApp.showTargetView("TARGET_VIEW_PROMO_CODE");
            }
        }
    }
}
