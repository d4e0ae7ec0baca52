/*
 * Shows the first invitation from a list passed in the fragment arguments and drives the join or
 * ignore flow through a chain of RxJava observers. Joining first syncs invitations through
 * GroupManager. If the user has no family group, the invitation is accepted directly. Otherwise
 * the user confirms, the target group is checked, the current group is left, and then the
 * invitation is accepted. Ignoring calls reject on the invitation. Each observer stores its
 * Disposable in mOnCloseDisposable so onPause can cancel the request in flight. When the dialog is
 * dismissed, onDismiss hands the invitations not yet shown back to the activity unless a group was
 * joined or an error occurred.
 */
package com.talvario.drivewell.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;


import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.talvario.drivewell.R;
import com.talvario.drivewell.groups.GroupException;
import com.talvario.drivewell.groups.GroupManager;
import com.talvario.drivewell.groups.Invitation;
import com.talvario.drivewell.types.groups.Group;
import com.talvario.drivewell.types.groups.Relationship;
import com.talvario.drivewell.widgets.RoundedImageView;
import com.talvario.sdk.CLog;
import com.talvario.sdk.Model;
import com.talvario.sdk.util.StringUtils;
import com.squareup.picasso.Picasso;

import com.squareup.picasso.RequestCreator;

import io.reactivex.Observer;

import io.reactivex.disposables.Disposable;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * DialogFragment that shows a pending invitation and lets the user join the group or ignore the invitation.
 * The remaining invitations of the argument list are shown again after this dialog is dismissed.
 */
public class InvitationsDialogFragment extends AppCompatDialogFragment implements DialogInterface.OnDismissListener {

    /**
     * Key under which createInvitationArgument stores the list and onActivityCreated reads it
     * back.
     */
    public final static String INVITATIONS_BUNDLE_KEY = "INVITATIONS";
    /**
     * Used as the log tag, as the toast tag and as the fragment tag when onDismiss asks the
     * activity to show the remaining invitations.
     */
    public final static String TAG = "InvitationsDialogFragment";
    /**
     * Invitations still waiting after the current one. onActivityCreated fills it from the
     * arguments minus the first entry; the accept sync later replaces it with a list filtered from
     * the server result.
     */
    public ArrayList<Invitation> mInvitationRelationships = null;
    public DwApp mActivity;
    public Model mModel;
    /**
     * The invitation on screen; every observer reads its inviter name, group name or target group
     * when building messages or requests.
     */
    public Invitation mCurrentInvitation;
    /**
     * Style 0 and the alert theme are passed to setStyle in the constructor.
     */
    public int mStyle = 0;
    public int mTheme = R.style.Base_Theme_AppCompat_Light_Dialog_Alert;
    /**
     * Root view inflated in onCreateView; onActivityCreated looks up its child views, so it relies
     * on onCreateView having run first.
     */
    public ViewGroup mFragmentLayout;
    public int mFragmentTitle = 0;
    public int mLayoutId = 0;
    /**
     * Handle of the request currently in flight. Every observer's onSubscribe overwrites it, and
     * the terminal callbacks clear it.
     */
    public Disposable mOnCloseDisposable = null;
    /**
     * Set only by closeWithError; together with mJoinedGroupP it stops onDismiss from showing the
     * next invitation.
     */
    public boolean mWasErrorP = false;
    public boolean mJoinedGroupP = false;

    /**
     * Wraps the list as a parcelable array list under INVITATIONS_BUNDLE_KEY, in the shape
     * onActivityCreated expects to find in getArguments().
     */
    public static Bundle createInvitationArgument(ArrayList<Invitation> invitations) {

        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(INVITATIONS_BUNDLE_KEY, invitations);

        return bundle;
    }

    /**
     * Title and layout ids are assigned before setStyle; onCreateView later inflates mLayoutId and
     * onActivityCreated sets mFragmentTitle.
     */
    public InvitationsDialogFragment() {
        mFragmentTitle = R.string.family_invitations_fragment_title;
        mLayoutId = R.layout.fragment_family_invitation;

        setStyle(mStyle, mTheme);
    }

    public static InvitationsDialogFragment newInstance() {

        return new InvitationsDialogFragment();

    }

    /**
     * Adds no handling on cancel; a cancelled dialog still dismisses, so onDismiss runs through
     * the listener registered in onActivityCreated.
     */
    @Override
    public void onCancel(DialogInterface dialog) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // The arguments must hold a non-empty invitation list under the key; a missing key or an
        // empty or null list throws IllegalStateException.
        Bundle savedState = getArguments();
        mInvitationRelationships = new ArrayList<>();
        if (savedState.containsKey(INVITATIONS_BUNDLE_KEY) == false) {
            throw new IllegalStateException("Can't display Invitation dialog with no data");
        }
        mInvitationRelationships = savedState.getParcelableArrayList(INVITATIONS_BUNDLE_KEY);
        if (mInvitationRelationships == null || mInvitationRelationships.size() == 0) {
            throw new IllegalStateException("Can't display Invitation dialog with no data");
        }

        // The first entry becomes the shown invitation and is removed from the list. For example,
        // with three invitations the first is shown and two remain for onDismiss to pass on.
        mCurrentInvitation = mInvitationRelationships.get(0);
        mInvitationRelationships.remove(0);

        // The cast requires the hosting activity to be a DwApp, which provides the model, toast
        // and showFragment used throughout.
        mActivity = (DwApp) getActivity();
        mModel = mActivity.getModel();

        Dialog fragmentDialog = getDialog();
        fragmentDialog.setTitle(mFragmentTitle);
        // Registering this fragment as the dismiss listener is what makes onDismiss run after
        // every close path below.
        fragmentDialog.setOnDismissListener(this);

        /*
            Setup the variable layout elements
         */
        RoundedImageView profilePhoto = (RoundedImageView) mFragmentLayout.findViewById(R.id.rimg_profile_photo);
        TextView memberAbv = (TextView) mFragmentLayout.findViewById(R.id.txt_member_name_abv);


        // With a photo URL the image view is shown and the initials hidden; without one, the
        // inviter's initials from GroupManager are shown instead.
        if (mCurrentInvitation.getPhotoUrl() != null) {

            profilePhoto.setVisibility(View.VISIBLE);
            memberAbv.setVisibility(View.GONE);

            // Picasso loads the image asynchronously and shows the default photo until it arrives;
            // no completion callback is attached.
            RequestCreator pic = Picasso.with(mActivity).load(mCurrentInvitation.getPhotoUrl());
            pic.placeholder(R.drawable.photo_default);

            pic.into(profilePhoto, null);

        } else {

            profilePhoto.setVisibility(View.GONE);
            memberAbv.setVisibility(View.VISIBLE);

            memberAbv.setText(GroupManager.getMemberAbv(mCurrentInvitation.getInviterProfile()));

        }

        TextView view = (TextView) mFragmentLayout.findViewById(R.id.txt_invitation_greeting);

        int color;
        // From API level N the color is read through the context; older levels use the Resources
        // method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            color = mActivity.getColor(R.color.family_invitations_inviter_highlight_color);
        } else {
            color = mActivity.getResources().getColor(R.color.family_invitations_inviter_highlight_color);
        }
        // The color is turned into a hex string and passed as the first format argument, ahead of
        // the inviter name and group name, so the greeting resource can use it for an HTML
        // highlight.
        String colorString = StringUtils.getColorHEXString(color, false);
        String text = mActivity.getResources().getString(R.string.family_invitations_greeting, colorString, mCurrentInvitation.getInviterName(), mCurrentInvitation.getNameOfGroup());
        // FROM_HTML_MODE_LEGACY is passed on API level N and above; older levels use the
        // single-argument fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            view.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
        } else {
            view.setText(Html.fromHtml(text));
        }

        // Joining starts with an invitation sync, so the decision is made against fresh server
        // data in getOnAcceptSynchObserver.
        Button button = (Button) mFragmentLayout.findViewById(R.id.but_join_group);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GroupManager.get().synch(GroupManager.SynchType.INVITATIONS, getOnAcceptSynchObserver());
            }
        });


        // Observer for rejecting the current invitation, started by the ignore control below.
        final Observer<Integer> deleteObserver = new Observer<Integer>() {

            @Override
            public void onSubscribe(Disposable disposable) {
                mOnCloseDisposable = disposable;
            }

            @Override
            public void onNext(Integer status) {
                mOnCloseDisposable = null;
            }

            @Override
            public void onError(Throwable error) {

                mOnCloseDisposable = null;

                String reason;
                if (error instanceof UnknownHostException) {
                    reason = mActivity.getResources().getString(R.string.family_error_no_network);
                } else if (error instanceof GroupException && ((GroupException) error).getResponseCode() == GroupManager.OBJECT_NOT_EXISTS_ERROR) {
                    // The invitation no longer exists
                    String message = mActivity.getResources().getString(R.string.family_invitations_reject_non_existent_invitation);
                    mActivity.toast(TAG, message, Toast.LENGTH_LONG);
                    dismiss();
                    return;
                } else {
                    reason = mActivity.getResources().getString(R.string.family_error_generic_system);
                }

                String message = mActivity.getResources().getString(R.string.family_invitations_error_reject_invitation, reason);

                closeWithError(error, message);
            }

            // A completed reject closes with a success toast and tells GroupManager that the group
            // status changed.
            @Override
            public void onComplete() {
                String message = mActivity.getString(R.string.family_invitations_reject_invitation, mCurrentInvitation.getInviterName());
                closeWithSuccess(message);

                final GroupManager model = GroupManager.get();
                model.notifyGroupStatusChanged();
            }
        };

        TextView closeButton = (TextView) mFragmentLayout.findViewById(R.id.but_txt_ignore_invitation);
        // The reject request fires on ACTION_DOWN. Returning true for every event consumes the
        // whole gesture, so no click handling follows it.
        closeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    mCurrentInvitation.reject(deleteObserver);

                }
                return true;
            }
        });

    }

    /**
     * Does not touch mWasErrorP. After a reject, mJoinedGroupP is also still false, so onDismiss
     * shows the remaining invitations.
     */
    public void closeWithSuccess(String message) {
        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
        mOnCloseDisposable = null;
        dismiss();
    }

    /**
     * A Throwable that is not an Exception is logged by its text only, because the logging call
     * takes an Exception.
     */
    public void closeWithError(Throwable error, String message) {

        if (error instanceof Exception) {
            CLog.e(TAG, error.toString(), (Exception) error);
        } else {
            CLog.e(TAG, error.toString(), null);
        }

        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();

        // The error flag is set before dismiss so that onDismiss, which runs from it, skips
        // showing the next invitation.
        mWasErrorP = true;
        mOnCloseDisposable = null;
        dismiss();
    }

    /**
     * Runs after the user confirms leaving the current group. groupToLeaveIfTargetExists is
     * carried through to the leave observer for logging.
     */
    private Observer<Boolean> getCheckTargetGroupExistsObserver(final Group groupToLeaveIfTargetExists) {

        return new Observer<Boolean>() {

            @Override
            public void onSubscribe(Disposable disposable) {
                mOnCloseDisposable = disposable;
            }

            @Override
            public void onNext(Boolean targetGroupExists) {
                // Only when the target group still exists does the flow leave the current group;
                // the invitation is accepted after the leave completes.
                mOnCloseDisposable = null;
                // Make sure that the group that is being added to exists.
                if (targetGroupExists) {
                    GroupManager.get().leaveCurrentGroup(getOnLeaveGroupObserver(groupToLeaveIfTargetExists));
                } else {
                    // The target group doesn't exist anymore.

                    String message = mActivity.getResources().getString(R.string.family_error_join_non_existent_group, mCurrentInvitation.getInviterName());
                    mActivity.toast(TAG, message, Toast.LENGTH_LONG);
                    // Closes without the error flag, so remaining invitations are still offered on
                    // dismiss.
                    dismiss();
                }
            }

            @Override
            public void onError(Throwable error) {
                mOnCloseDisposable = null;

                String reason;
                if (error instanceof UnknownHostException) {
                    reason = mActivity.getResources().getString(R.string.family_error_no_network);
                } else {
                    reason = mActivity.getResources().getString(R.string.family_error_generic_system);
                }

                String message = mActivity.getResources().getString(R.string.family_error_accepting_invitation, reason, mCurrentInvitation.getNameOfGroup());

                closeWithError(error, message);
            }

            // The result is handled entirely in onNext.
            @Override
            public void onComplete() {
            }
        };
    }

    /**
     * Handles the sync started by the join button and decides between accepting directly, asking
     * for confirmation, or closing because the group is gone.
     */
    private Observer<GroupManager> getOnAcceptSynchObserver() {

        return new Observer<GroupManager>() {

            @Override
            public void onSubscribe(Disposable disposable) {
                mOnCloseDisposable = disposable;
            }

            @Override
            public void onNext(GroupManager groupManager) {
                mOnCloseDisposable = null;

                // The loop rebuilds the remaining list from the synced invitations and detects
                // whether the target group is still among them. For example, with synced group ids
                // 4, 7 and 9 and a current group id of 7, the remaining list becomes [9] and
                // targetGroupExists is true.
                int groupId = mCurrentInvitation.getGroupToJoin().getId();
                mInvitationRelationships = new ArrayList<>();

                boolean targetGroupExists = false;

                List<Invitation> invitations = groupManager.getInvitations();
                for (Invitation invitation : invitations) {

                    if (invitation.getGroupToJoin().getId() > groupId) {
                        mInvitationRelationships.add(invitation);
                    }

                    if (invitation.getGroupToJoin().getId() == groupId) {
                        targetGroupExists = true;
                    }

                }

                // A user already in a family group must confirm first, because joining requires
                // leaving that group.
                if (targetGroupExists) {

                    Group group = groupManager.getFamilyGroup();
                    if (group != null) {
                        showDeleteConfirmationDialog(group);
                    } else {
                        // Not in a family group, accept directly
                        mCurrentInvitation.accept(getOnAcceptInvitationObserver());
                    }

                } else {
                    // The target group doesn't exist anymore.

                    String message = mActivity.getResources().getString(R.string.family_error_join_non_existent_group, mCurrentInvitation.getInviterName());
                    mActivity.toast(TAG, message, Toast.LENGTH_LONG);
                    dismiss();
                }

            }

            @Override
            public void onError(Throwable error) {

                mOnCloseDisposable = null;

                String reason;
                if (error instanceof UnknownHostException) {
                    reason = mActivity.getResources().getString(R.string.family_error_no_network);
                } else {
                    reason = mActivity.getResources().getString(R.string.family_error_generic_system);
                }

                String message = mActivity.getResources().getString(R.string.family_error_accepting_invitation, reason, mCurrentInvitation.getNameOfGroup());

                closeWithError(error, message);
            }

            @Override
            public void onComplete() {
            }
        };
    }

    /**
     * Used after the target group is confirmed to exist. onNext is ignored; success is signalled
     * by onComplete, which chains the accept request.
     */
    public Observer<Boolean> getOnLeaveGroupObserver(final Group groupToLeave) {

        return new Observer<Boolean>() {

            @Override
            public void onSubscribe(Disposable disposable) {
                mOnCloseDisposable = disposable;
            }

            @Override
            public void onNext(Boolean groupLeft) {

            }

            @Override
            public void onError(Throwable error) {

                mOnCloseDisposable = null;

                String reason;
                if (error instanceof UnknownHostException) {
                    reason = mActivity.getResources().getString(R.string.family_error_no_network);
                } else {
                    reason = mActivity.getResources().getString(R.string.family_error_generic_system);
                }

                String message;
                // Administrators get the delete-group message, and other members get the
                // leave-group message naming the inviter.
                if (GroupManager.get().isAdministratorP() == true) {
                    message = mActivity.getResources().getString(R.string.family_error_delete_group, reason);
                } else {
                    message = mActivity.getResources().getString(R.string.family_error_leave_group, reason, mCurrentInvitation.getInviterName());
                }

                if (error instanceof Exception) {
                    CLog.e(TAG, "Failed to leave group, " + groupToLeave, (Exception) error);
                } else {
                    CLog.e(TAG, "Failed to leave group, " + groupToLeave + ": " + error.toString(), null);
                }

                closeWithError(error, message);

            }

            @Override
            public void onComplete() {

                mOnCloseDisposable = null;

                CLog.i(TAG, "Left group: " + groupToLeave);
                // The accept request is only sent once leaving the old group has completed, so a
                // failed leave never leads to an accept.
                mCurrentInvitation.accept(getOnAcceptInvitationObserver());
            }
        };
    }

    /**
     * Final step of every join path. Success sets mJoinedGroupP, shows the family card and closes
     * the dialog.
     */
    public Observer<Relationship> getOnAcceptInvitationObserver() {

        return new Observer<Relationship>() {

            @Override
            public void onSubscribe(Disposable disposable) {

                mOnCloseDisposable = disposable;
            }

            @Override
            public void onNext(Relationship relationship) {

            }

            @Override
            public void onError(Throwable error) {
                mOnCloseDisposable = null;

                String reason;
                if (error instanceof UnknownHostException) {
                    reason = mActivity.getResources().getString(R.string.family_error_no_network);
                } else {
                    reason = mActivity.getResources().getString(R.string.family_error_generic_system);
                }
                String message = mActivity.getResources().getString(R.string.family_error_accepting_invitation, reason, mCurrentInvitation.getNameOfGroup());
                closeWithError(error, message);
            }

            @Override
            public void onComplete() {

                mOnCloseDisposable = null;

                // Set before closeWithSuccess dismisses the dialog, so onDismiss sees it and does
                // not show further invitations after a join.
                mJoinedGroupP = true;

                final GroupManager model = GroupManager.get();
                model.setShouldShowFamilyCard(true);
                model.notifyGroupStatusChanged();



                String message = mActivity.getString(R.string.family_invitations_successfully_join, mCurrentInvitation.getNameOfGroup());
                closeWithSuccess(message);
            }
        };
    }

    /**
     * Confirmation shown before joining while already in a group. The message varies for
     * administrators.
     */
    private void showDeleteConfirmationDialog(final Group group) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        // Dialog title
        builder.setTitle(R.string.family_invitations_join_group_confirmation_dialog_title);
        if (GroupManager.get().isAdministratorP() == true) {
            builder.setMessage(R.string.family_invitations_join_group_confirmation_dialog_message_admin);
        } else {
            builder.setMessage(R.string.family_invitations_join_group_confirmation_dialog_message);
        }

        builder.setPositiveButton(R.string.family_invitations_join_group_confirmation_dialog_positive, new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The positive button checks that the target group exists before anything is left.
                GroupManager.get().testGroupExists(mCurrentInvitation.getGroupToJoin().getId(), getCheckTargetGroupExistsObserver(group));
            }
        });
        // The negative button closes only this confirmation dialog; the invitation dialog stays
        // open for another choice.
        builder.setNegativeButton(R.string.family_invitations_join_group_confirmation_dialog_negative, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.create().show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is inflated without attaching it to the container, and the same root is kept
        // in mFragmentLayout for the lookups in onActivityCreated.
        mFragmentLayout = (ViewGroup) inflater.inflate(mLayoutId, container, false);
        return mFragmentLayout;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        // The superclass dismisses the fragment only while its view has not been destroyed.
        super.onDismiss(dialog);

        // The next invitation is shown only when some remain and this dialog ended without a join
        // and without an error.
        if (mInvitationRelationships.size() > 0 && mJoinedGroupP == false && mWasErrorP == false) {
            mActivity.showFragment(TAG, createInvitationArgument(mInvitationRelationships));
        }
    }

    @Override
    public void onPause() {
        // Disposing the request in flight stops its callbacks. A join or reject interrupted by
        // pausing therefore ends silently, with no toast or dismiss.
        if (mOnCloseDisposable != null) {
            mOnCloseDisposable.dispose();
        }
        mOnCloseDisposable = null;
        super.onPause();
    }

    @Override
    public void onResume() {
        // Nothing is restarted here, so a request disposed in onPause has to be triggered again by
        // the user.
        super.onResume();
    }
}
