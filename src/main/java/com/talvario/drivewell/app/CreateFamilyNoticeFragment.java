/*
 * Shows a notice that offers to create a family, with a button that creates one and a control that
 * declines. Pressing create asks the group manager to create the family and passes it one
 * observer. On success, that observer announces the group status change and opens family
 * management. On failure, it shows a long toast whose reason depends on the error type. Declining
 * pops the back stack. The layout and title are set in the constructor, before the base fragment
 * needs them.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.talvario.drivewell.R;
import com.talvario.drivewell.groups.GroupManager;
import com.talvario.drivewell.types.groups.Group;
import com.talvario.sdk.CLog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.net.UnknownHostException;

public class CreateFamilyNoticeFragment extends DwFragment {
    public static final String TAG = "CreateFamilyNoticeFragment";

    public CreateFamilyNoticeFragment() {
        mLayoutResId = R.layout.fragment_create_family_notice;
        mTitleResId = R.string.create_family_notice_fragment_title;
    }

    public static CreateFamilyNoticeFragment newInstance() {
        return new CreateFamilyNoticeFragment();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // updateUI looks up views in mFragmentView, so it runs here, after the fragment view
        // exists.
        updateUI(savedInstanceState);
    }

    public void updateUI(@Nullable Bundle savedInstanceState) {
        Button accept_button = (Button) mFragmentView.findViewById(R.id.but_create_family);

        // Built once per updateUI call and reused by every click on the create button.
        final Observer<Group> onFamilyCreated = new Observer<Group>() {

            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(Group group) {
                GroupManager.get().notifyGroupStatusChanged();
                mActivity.showFragment("FamilyManagementFragment");
            }

            @Override
            public void onError(Throwable e) {
                CLog.e(TAG, e.toString(), null);


                String error;
                // An UnknownHostException is taken as no network; every other error gets the
                // generic system reason.
                if (e instanceof UnknownHostException) {
                    error = mActivity.getResources().getString(R.string.family_error_no_network);
                } else {
                    error = mActivity.getResources().getString(R.string.family_error_generic_system);
                }
                // The chosen reason is inserted as the format argument of the cannot-create
                // message.
                String message = mActivity.getResources().getString(R.string.family_error_cannot_create_family, error);
                mActivity.toast(TAG, message, Toast.LENGTH_LONG);
            }

            @Override
            public void onComplete() {
            }
        };

        // when the Create family button is pressed, a family is created.
        accept_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GroupManager.get().createAFamily(onFamilyCreated);
            }
        });

        // when the Do not create button is pressed the user is taken back to the previous fragment.
        TextView not_accept_button = (TextView) mFragmentView.findViewById(R.id.but_not_create_button);
        not_accept_button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Acting only on ACTION_DOWN pops the back stack once per touch rather than again
                // on move or up events.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mActivity.getSupportFragmentManager().popBackStack();
                }
                // Returning true consumes every event of the gesture, including those that are not
                // ACTION_DOWN.
                return true;
            }
        });
    }
}
