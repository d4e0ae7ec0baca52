/*
 * Hosts the drive monitor as an Android service whose notification and state handling come from a
 * subclass-supplied listener. onCreate marks the service running, initialises the SDK, creates the
 * listener before the TelematicsManager that is given it, and publishes the listener's channel id
 * in a static field. onStartCommand sets the initial service state from the intent only while the
 * listener has none, then forwards to the drive monitor. Static fields let other code query
 * running state, start method and channel id; the static methods lock the same class monitor that
 * onCreate and onDestroy use.
 */
package com.talvario.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.types.DriveStartStopMethod;
import com.talvario.sdk.types.ServiceState;
import com.talvario.sdk.util.DebugUtils;

public abstract class CmtService extends Service {
    /**
     * Guarded by CmtService.class, the monitor that the synchronized static accessors also hold.
     */
    public static boolean sRunning;
    public static DriveStartStopMethod sStartMethod;
    public static String sListenerNotificationChannelId;

    public CmtServiceListener listener;
    public final IBinder binder = new LocalBinder();
    public TelematicsManager driveMonitor;

    public abstract CmtServiceListener createListener(CmtService service);

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (CmtService.class) {
            sRunning = true;
        }

        Sdk.init(this, "CmtService", "onCreate");
        DebugUtils.toast(this, "CmtService", "Started driving monitor", false);
        // The listener must exist before TelematicsManager.create, which receives it, and before
        // the channel id is read from it.
        listener = createListener(this);
        driveMonitor = TelematicsManager.create(this, listener);
        String channelId = listener.getNotificationChannelId(this);
        synchronized (CmtService.class) {
            sListenerNotificationChannelId = channelId;
        }
        DeviceEventsManager.getInstance(this).record(DeviceEvent.FOREGROUND_SERVICE_START);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugUtils.toast(this, "CmtService", "Stopping foreground service", false);
        // Torn down before the listener, which then records ON_DESTROY as its last state.
        driveMonitor.destroy();
        listener.onDestroy();
        synchronized (CmtService.class) {
            sRunning = false;
        }
        DeviceEventsManager.getInstance(this).record(DeviceEvent.FOREGROUND_SERVICE_STOP);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Only the first start command of this listener sets a state; afterwards, start commands
        // leave the service state unchanged here.
        if (listener.getServiceState() == null) {
            ServiceState serviceState = stateFromIntent(intent);
            listener.onStateChanged(serviceState);
        }
        driveMonitor.handleStartCommand(intent, flags, startId);
        // START_STICKY has Android recreate the service after it is killed, delivering a null
        // intent, which stateFromIntent maps to ACTIVE_IDLE.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
    }

    @Override
    public void onTrimMemory(int level) {
        driveMonitor.onTrimMemory(level);
    }

    /**
     * Only a trip-start-detected action changes the default ACTIVE_IDLE; for it, belief 0 gives
     * ACTIVE_RECORDING and belief 1 gives ACTIVE_SEARCHING.
     */
    public ServiceState stateFromIntent(Intent intent) {
        ServiceState serviceState = ServiceState.ACTIVE_IDLE;

        if (intent != null && "com.talvario.action.ACTION_TRIP_START_DETECTED".equals(intent.getAction())) {
            // A missing extra counts as belief 1; any value other than 0 or 1 leaves ACTIVE_IDLE.
            int belief = intent.getIntExtra("com.talvario.EXTRA_TRIP_START_DETECTED_BELIEF", 1);
            if (belief == 0) {
                serviceState = ServiceState.ACTIVE_RECORDING;
            } else if (belief == 1) {
                serviceState = ServiceState.ACTIVE_SEARCHING;
            }
        }

        return serviceState;
    }

    class LocalBinder extends Binder {
        public LocalBinder() {
        }
    }

    public synchronized static boolean isRunning() {
        return sRunning;
    }

    public synchronized static DriveStartStopMethod getStartMethod() {
        return sStartMethod;
    }

    public synchronized static void setStartMethod(DriveStartStopMethod startMethod) {
        sStartMethod = startMethod;
    }

    public synchronized static void clearStartMethod() {
        sStartMethod = null;
    }

    /**
     * A drive counts as running exactly while a start method is set; clearStartMethod ends it.
     */
    public synchronized static boolean isInDrive() {
        DriveStartStopMethod startMethod = sStartMethod;
        return startMethod != null;
    }

    public synchronized static String getListenerNotificationChannelId() {
        return sListenerNotificationChannelId;
    }

    public CmtServiceListener getListener() {
        return listener;
    }

    private void notifyStateFromIntent(Intent intent) {
        ServiceState serviceState = stateFromIntent(intent);
        listener.onStateChanged(serviceState);
    }
}
