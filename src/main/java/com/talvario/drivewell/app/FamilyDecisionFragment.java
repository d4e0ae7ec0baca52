/*
 * Offers the user two ways into a family: create one, or join one with a code. Each button first
 * calls synchFamily and acts on the manager it hands back. If that manager has no family group,
 * the create button creates a family and then shows the management screen, while the join button
 * opens the join-by-code screen.
 */
package com.talvario.drivewell.app;

import android.widget.Button;

import com.talvario.drivewell.R;

/**
 * Fragment presents option to either join family with code or make a new one
 */
public class FamilyDecisionFragment extends DwRxFragment {
    public static final String TAG = "FamilyDecisionFragment";

    public FamilyDecisionFragment() {
        this.mLayoutResId = R.layout.fragment_family_decision;
        this.mTitleResId = R.string.family_decision_fragment_title;
    }

    public static FamilyDecisionFragment newInstance() {
        return new FamilyDecisionFragment();
    }

    @Override
    public void configureUI() {
        final Button joinButton = (Button) mFragmentView.findViewById(R.id.but_join_group);
        final Button createButton = (Button) mFragmentView.findViewById(R.id.but_create_family);
        // When the user already belongs to a family, this check shows a dialog and disables both
        // buttons, so no second group can be created or joined from this screen.
        createButton.setOnClickListener(v -> this.synchFamily(manager -> {
            if (manager.getFamilyGroup() != null) {
                this.acknowledgeDialog(R.string.family_generic_error_dialog_title, R.string.family_create_join_multiple_group_error);
                // Remove the ability to do this
                createButton.setEnabled(false);
                joinButton.setEnabled(false);
            } else {
                // createAFamily runs through backgroundResult. The returned group is not used;
                // only success triggers the switch to the management screen, and a failure shows
                // the create error dialog.
                this.backgroundResult(manager::createAFamily,
                        group -> {
                            mActivity.showFragment("FamilyManagementFragment");
                        },
                        e -> this.errorAcknowledgeDialog(e, R.string.family_error_cannot_create_family));
            }
        }));

        joinButton.setOnClickListener(v -> this.synchFamily(manager -> {
            if (manager.getFamilyGroup() != null) {
                this.acknowledgeDialog(R.string.family_generic_error_dialog_title, R.string.family_create_join_multiple_group_error);
                // Remove the ability to do this
                createButton.setEnabled(false);
                joinButton.setEnabled(false);
            } else {
                mActivity.showFragment(FamilyJoinByCodeFragment.TAG);
            }
        }));
    }
}
