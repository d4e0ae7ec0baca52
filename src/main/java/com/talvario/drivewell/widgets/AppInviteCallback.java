/*
 * Receives the result of a Facebook app invite dialog, keeping a reference to the social features
 * object it was built with. Cancel, error and success are all received and none of them changes
 * any state.
 */
package com.talvario.drivewell.widgets;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.widget.AppInviteDialog;

public class AppInviteCallback implements FacebookCallback<AppInviteDialog.Result> {

    private final SocialFeatures features;

    public AppInviteCallback(SocialFeatures socialFeatures) {
        this.features = socialFeatures;

    }

    @Override
    public void onCancel() {
        //  nothing to do here
    }

    @Override
    public void onError(FacebookException error) {
        //  nothing to do here
    }

    @Override
    public void onSuccess(AppInviteDialog.Result result) {
        //  nothing to do here
    }
}
