/*
 * Shows the result screen after a tag has been linked. It wires one button to the dashboard and
 * another to the vehicles list, and loads a confirmation image into a WebView. On every resume it
 * asks the vehicle tags manager to pull vehicles at once and logs screen analytics; pause logs
 * leaving. Back navigation always goes to the dashboard.
 */
package com.talvario.drivewell.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import app.helpers.Helpers;

import com.talvario.drivewell.R;
import com.talvario.drivewell.types.AppAnalyticsScreenDw;
import com.talvario.drivewell.types.MarketingMaterial;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.AppAnalyticsScreen;
import com.talvario.sdk.types.Delay;

public class LinkTagSuccessFragment extends DwFragment {
	public static final String TAG = "LinkTagSuccessFragment";

	/**
	 * Logged as entered in onResume and as left in onPause.
	 */
	public AppAnalyticsScreen SCREEN = AppAnalyticsScreenDw.LINK_TAG_SUCCESS;

    public LinkTagSuccessFragment() {}

	public static LinkTagSuccessFragment newInstance() {
		LinkTagSuccessFragment linkTagSuccessFragment = new LinkTagSuccessFragment();

		CLog.v(TAG,"LinkTagSuccessFragment newInstance");

		return linkTagSuccessFragment;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mFragmentView.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mActivity.showFragment("DashboardFragment");
            }
        });
        mFragmentView.findViewById(R.id.another).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mActivity.showFragment("VehiclesFragment");
            }
        });
		displaySuccessImage();
		adjustUI();
    }

    public void adjustUI() {
    }

    @Override
    public boolean onBackPressed() {
		CLog.v(TAG,"onBackPressed");
        mActivity.showFragment("DashboardFragment");
        return true;
    }
    
    @SuppressLint("SetJavaScriptEnabled")
	public void displaySuccessImage() {
		WebView webLoading = (WebView) mFragmentView.findViewById(R.id.link_tag_success);
		webLoading.setBackgroundColor(mActivity.getResources().getColor(R.color.tag_link_success_image_bg));
		if (!getResources().getBoolean(R.bool.useLocalTagLinkingImage)) {
			MarketingMaterial tagConfirmation = mMarketing.resolve("TAG_INSTALLATION_GIF_LINK");
            if (tagConfirmation != null && tagConfirmation.url!=null) {
                webLoading.loadUrl(tagConfirmation.url);
                return;
            }

            CLog.e(TAG, "Missing TAG_INSTALLATION_GIF_LINK", null);
		} else {
			Context context = getContext();
			if (context == null) {
				return;
			}
			String baseUrl = context.getResources().getString(R.string.activation_tag_image_location);
			String filePath = context.getResources().getString(R.string.link_tag_image_url);
			String gd = Helpers.concatThree("<html><center><img src=\"" , filePath , "\"></html>");
			webLoading.setBackgroundColor(Color.TRANSPARENT);
			webLoading.loadDataWithBaseURL(baseUrl, gd, "text/html", "utf-8", "");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLayoutResId = R.layout.fragment_link_tag_success;
		mTitleResId = R.string.menu_link_tag;
	}

    @Override
    public void onResume() {
        super.onResume();
        // The vehicles are pulled with no delay and a null callback on every resume, not only the
        // first.
        mModel.getVehicleTagsManager().pullVehicles(Delay.NONE, null);
        analyticsLogger.logAnalytics(SCREEN, true);
    }

    @Override
    public void onPause() {
        super.onPause();
        analyticsLogger.logAnalytics(SCREEN, false);
    }
}
