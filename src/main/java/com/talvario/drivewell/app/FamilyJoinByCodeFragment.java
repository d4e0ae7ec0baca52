/*
 * Lets the user join a family by typing an invitation code. The join button is enabled only for
 * non-blank text while mJoinPossibleP holds. A click calls synchFamily. If the manager already has
 * a family group, it shows an error and turns joining off for good; otherwise it sends the code to
 * joinGroupByInvitation and, on success, shows the family management screen.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.talvario.drivewell.R;
import com.talvario.drivewell.groups.GroupException;

/**
 * class to manage join family by invitation code
 */
public class FamilyJoinByCodeFragment extends DwRxFragment {
    public static final String TAG = "FamilyJoinByCodeFragment";
    /**
     * Becomes false once a family group is found, and after that no text change can re-enable the
     * button.
     */
    public boolean mJoinPossibleP = true;

    public FamilyJoinByCodeFragment() {
        this.mLayoutResId = R.layout.fragment_join_by_code;
        this.mTitleResId = R.string.family_join_with_code_fragment_title;
    }

    public static FamilyJoinByCodeFragment newInstance() {
        return new FamilyJoinByCodeFragment();
    }

    @Override
    public void configureUI() {
        final EditText text = (EditText) mFragmentView.findViewById(R.id.edit_invitation_code);
        final Button joinWithCode = (Button) mFragmentView.findViewById(R.id.but_join_group);
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // For example, "  " disables the button, while " X1 " enables it as long as
                // joining is still possible.
                joinWithCode.setEnabled(mJoinPossibleP && s.toString().trim().length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Starts disabled because the field is empty until the watcher sees text.
        joinWithCode.setEnabled(false);
        joinWithCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FamilyJoinByCodeFragment.this.synchFamily(manager -> {
                    if (manager.getFamilyGroup() != null) {
                        FamilyJoinByCodeFragment.this.acknowledgeDialog(R.string.family_generic_error_dialog_title, R.string.family_create_join_multiple_group_error);
                        mJoinPossibleP = false;
                        joinWithCode.setEnabled(false);
                    } else {
                        FamilyJoinByCodeFragment.this.backgroundResult(() -> {
                                    try {
                                        // The code is sent untrimmed, exactly as typed.
                                        return manager.joinGroupByInvitation(text.getText().toString());
                                    } catch (Exception e){
                                        // A GroupException is rethrown unchanged so
                                        // groupErrorAcknowledgeDialog receives it as is; any other
                                        // exception is wrapped in a RuntimeException.
                                        if (e instanceof GroupException){
                                            throw (GroupException) e;
                                        }
                                        throw new RuntimeException(e);
                                    }
                                },
                        group -> {
                            mActivity.showFragment("FamilyManagementFragment");
                        },
                                e -> FamilyJoinByCodeFragment.this.groupErrorAcknowledgeDialog(e));
                    }
                });
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // configureUI runs once the activity is created, as in the other family screens.
        configureUI();
    }
}
