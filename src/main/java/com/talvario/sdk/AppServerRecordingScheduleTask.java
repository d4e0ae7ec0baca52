/*
 * Downloads the drive recording schedule and mirrors it in shared preferences under
 * RECORDING_SCHEDULE_JSON. A schedule with standby times is stored as the raw response body. A
 * null schedule, or one without standby times, clears the stored value. Either way the result is
 * success, and failures are only logged with the HTTP code.
 */
package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.NetworkException;
import com.talvario.sdk.types.RecordingSchedule;
import com.talvario.sdk.util.Sp;
import com.google.gson.reflect.TypeToken;

public class AppServerRecordingScheduleTask extends AppServerTask<Void, RecordingSchedule> {
    @Override
    public String getTag() {
        return "AppServerRecordingScheduleTask";
    }

    @Override
    public void handleNetworkError(NetworkException ex) {
        CLog.w("AppServerRecordingScheduleTask", "failed, code=" + httpCode);
    }

    @Override
    public NetworkResultStatus handleResult(RecordingSchedule recordingSchedule) {
        SharedPreferences sp = Sp.get();
        // A null schedule, a missing list and an empty list all count as no schedule.
        if (recordingSchedule == null
                || recordingSchedule.standbyTime == null
                || recordingSchedule.standbyTime.size() == 0) {
            // The key is removed only when it is present, so an already cleared state causes no
            // write.
            if (sp.contains("RECORDING_SCHEDULE_JSON")) {
                CLog.i("AppServerRecordingScheduleTask", "clearing existing schedule");
                SharedPreferences.Editor spe = sp.edit();
                spe.remove("RECORDING_SCHEDULE_JSON");
                spe.apply();
            }
        } else {
            // The raw response text is saved rather than a re-serialized RecordingSchedule, so
            // fields the type does not declare are kept.
            String json = responseBody;
            String old = sp.getString("RECORDING_SCHEDULE_JSON", null);
            // Writes only when the text differs, so an identical schedule causes neither a write
            // nor the log line.
            if (old == null || !old.equals(json)) {
                SharedPreferences.Editor spe = sp.edit();
                spe.putString("RECORDING_SCHEDULE_JSON", json);
                spe.apply();
                CLog.i("AppServerRecordingScheduleTask", "updated recording schedule");
            }
        }
        return NetworkResultStatus.SUCCESS;
    }

    @Override
    public String getPath() {
        return "/mobile/v3/get_drive_recording_schedule";
    }

    public AppServerRecordingScheduleTask(Context context) {
        super(context,
                null, null,
                new TypeToken<RecordingSchedule>() {
                }.getType(),
                "AppServerRecordingScheduleTask");
    }
}
