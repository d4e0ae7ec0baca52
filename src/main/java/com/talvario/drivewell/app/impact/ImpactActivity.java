package com.talvario.drivewell.app.impact;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.talvario.drivewell.R;
import com.talvario.drivewell.api.impact.Impact;
import com.talvario.drivewell.api.impact.ImpactManager;
import com.talvario.sdk.CLog;

/**
 * Asks the driver whether the detected impact was a crash and hands the answer to
 * ImpactManager.verifyImpact. It shows the pending impact; opened from the More menu (extra
 * FROM_MORE_MENU) it falls back to the impact waiting for a retry. The question must be answered,
 * so the dialog cannot be cancelled.
 */
public class ImpactActivity extends AppCompatActivity {

    public static final String TAG = "ImpactActivity";
    public static final String EXTRA_FROM_MORE_MENU = "FROM_MORE_MENU";

    public ImpactManager mImpactManager;
    public Impact mImpact;
    public AlertDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImpactManager = ImpactManager.getInstance(getApplicationContext());
        mImpact = mImpactManager.getPriorityImpact();
        if (mImpact == null && (getIntent().getBooleanExtra(EXTRA_FROM_MORE_MENU, false) || mImpactManager.hasRetryImpact())) {
            // Moves the retry impact back into the queue of impacts waiting for an answer.
            mImpact = mImpactManager.retryImpact();
        }
        if (mImpact == null || mImpactManager.isExpiredImpact(mImpact)) {
            CLog.i(TAG, "no impact to confirm");
            finish();
            return;
        }
        showConfirmation();
    }

    @Override
    protected void onDestroy() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        super.onDestroy();
    }

    public void showConfirmation() {
        StringBuilder message = new StringBuilder(getString(R.string.impact_confirm_question));
        if (mImpactManager.showImpactId()) {
            message.append(" ").append(getString(R.string.impact_id, mImpact.getId()));
        }
        mDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.menu_impact_detected)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, (dialog, which) -> answer(true))
                .setNegativeButton(R.string.no, (dialog, which) -> answer(false))
                .create();
        mDialog.show();
    }

    /**
     * Sends the answer (true: it was a crash) and stops the reminders for this impact.
     */
    public void answer(boolean isVerified) {
        CLog.i(TAG, "impact " + mImpact.getId() + " verified=" + isVerified);
        mImpactManager.verifyImpact(mImpact, isVerified);
        ImpactReceiver.cancelRetryNotification(this);
        mImpactManager.resetRetries();
        finish();
    }
}
