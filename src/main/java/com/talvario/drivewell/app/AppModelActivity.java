/*
 * Base activity for the app's screens. It provides the shared model from the application and
 * preferences through AppPrefs, which onCreate initializes. It can set, hide or show the toolbar
 * title, found as the toolbar's first child when that child is a TextView. takeViewScreenshot
 * draws a view into a bitmap. share saves that bitmap to the cache through saveScreenshot and
 * opens a chooser for an ACTION_SEND intent carrying the text and, when saved, the image URI.
 */
package com.talvario.drivewell.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import androidx.appcompat.app.AppCompatActivity;

import com.talvario.drivewell.R;
import com.talvario.sdk.CLog;
import com.talvario.sdk.Model;
import com.talvario.sdk.types.Profile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class AppModelActivity extends AppCompatActivity {

    public static final String TAG = "AppModelActivity";

    public Profile mProfile;


    static public final String PREF_SHOW_MILES = "show_miles_preference";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initializes the AppPrefs singleton. AppPrefs.get() throws until this has run, so
        // subclasses must call super.onCreate before using getSharedPreferences or
        // isMilesPreferred.
        AppPrefs.get(this);
    }

    public Model getModel() {
        return ((DwApplication)getApplication()).getModel();
    }

    public SharedPreferences getSharedPreferences() {
        return AppPrefs.get();
    }

    public boolean isMilesPreferred() {
        SharedPreferences sp = AppPrefs.get();
        // Returns false when the preference has never been written.
        boolean preferMiles = sp.getBoolean(PREF_SHOW_MILES, false);
        return preferMiles;
    }

    public void hideActionbarTitle() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            // The title is found by position. If the first child is not a TextView, this and the
            // other title methods do nothing.
            if ((toolbar.getChildCount() >= 1) && toolbar.getChildAt(0) instanceof TextView) {
                TextView actionBarTitle = (TextView) toolbar.getChildAt(0);
                if (actionBarTitle != null) {
                    actionBarTitle.setVisibility(View.GONE);
                }
            }
        }
    }

    public boolean isShareEnabled() {
        return getResources().getBoolean(R.bool.share_enabled);
    }

    public void setActionBarTitle(CharSequence text) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            if ((toolbar.getChildCount() >= 1) && toolbar.getChildAt(0) instanceof TextView) {
                TextView actionBarTitle = (TextView) toolbar.getChildAt(0);
                if (actionBarTitle != null) {
                    actionBarTitle.setText(text);
                }
            }
        }
    }

    public void share(String chooserTitle, String body, String subject, Bitmap screenshot) {
        Uri screenshotUri = saveScreenshot(screenshot);
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        // Lets the receiving app read the content URI that FileProvider creates.
        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The subject is put at the front of the text body, so "Trip" and "Great" become
        // "Trip\nGreat".
        body = subject + "\n" + body;
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        if (screenshotUri != null) {
            // The MIME type comes from the content resolver for the provider URI; when saving
            // failed, the intent carries only plain text.
            sharingIntent.setType(getContentResolver().getType(screenshotUri));
            sharingIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
        } else {
            sharingIntent.setType("text/plain");
        }
        startActivity(Intent.createChooser(sharingIntent, chooserTitle));
    }

    /**
     * Saves the screenshot in the cache directory and returns a shareable content URI,
     * or null if it could not be written.
     */
    public Uri saveScreenshot(Bitmap screenshot) {
        File downloadImageFile;
        FileOutputStream downloadOut = null;
        try {
            File screenshotDir = new File(getCacheDir(), "images");
            // The result of mkdirs is ignored; if the directory is missing, the stream below
            // throws and null is returned.
            screenshotDir.mkdirs();
            Calendar cal = Calendar.getInstance();
            // create bitmap screen capture
            downloadImageFile = new File(screenshotDir,
                    "screenshot_" + cal.get(Calendar.YEAR) + cal.get
                            (Calendar.DATE) + cal.get(Calendar.HOUR)
                            + cal.get(Calendar.MINUTE) + cal.get(Calendar.SECOND)
                            + ".png");
            downloadOut = new FileOutputStream(downloadImageFile);
            // PNG is lossless, so the quality value of 100 has no effect.
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, downloadOut);
        } catch (Exception e) {
            CLog.e(TAG, e.toString(), null);
            return null;
        } finally {
            CLog.v(TAG, "Screenshot saved");
            try {
                if (null != downloadOut) {
                    downloadOut.close();
                }

            } catch (IOException e) {
                CLog.e(TAG, e.toString(), null);
            }
        }
        // The authority is the package name plus ".sharefileprovider".
        return FileProvider.getUriForFile(this, getPackageName() + ".sharefileprovider", downloadImageFile);
    }

    public void showActionBarTitle() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            if ((toolbar.getChildCount() >= 1) && toolbar.getChildAt(0) instanceof TextView) {
                TextView actionBarTitle = (TextView) toolbar.getChildAt(0);
                if (actionBarTitle != null) {
                    actionBarTitle.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public Bitmap takeViewScreenshot(View v) {
        CLog.v(TAG, "Taking Screenshot");
        // The bitmap takes the view's current size. A view that has not been laid out has zero
        // width or height, and Bitmap.createBitmap then throws IllegalArgumentException.
        Bitmap screenshot = Bitmap.createBitmap(v.getWidth(),
                v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas ScreenshotCanvas = new Canvas(screenshot);
        v.draw(ScreenshotCanvas);
        return screenshot;
    }
}
