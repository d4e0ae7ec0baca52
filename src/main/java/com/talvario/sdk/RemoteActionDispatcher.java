package com.talvario.sdk;

import android.os.Handler;
import android.os.Looper;

import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.tuple.DeviceEventTuple;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Process-wide queue that runs server commands by name. One background thread handles them one at
 * a time, in arrival order.
 */
public class RemoteActionDispatcher {
    //Command from the server to fetch the SDK configuration file
    public static final String FETCH_CONFIG_COMMAND = "fetch_config";

    //Command from the server to send updated device settings
    public static final String SEND_UPDATE_DEVICE_SETTINGS = "send_update_device_settings";

    public static final String CRASH_APP_COMMAND = "crash_app";
    public static final String RECORD_NOTIFICATION_RECEIVED_EVENT = "record_notification_received_event";
    //Command from server to request device location for mac address
    public static final String PUSH_MESSAGE_REQUEST_LOCATION = "REQUEST_LOCATION";

    public Thread dispatchThread = null;
    public LinkedBlockingQueue<RemoteAction> actionQueue = new LinkedBlockingQueue<RemoteAction>();
    public HashMap<String, ActionHandler> handlers = new HashMap<String, ActionHandler>();
    public CoreEnv coreEnv;
    public static Object instanceLock = new Object();
    public static RemoteActionDispatcher instance = null;

    public RemoteActionDispatcher(CoreEnv env) {
        coreEnv = env;
        registerDefaultHandlers();
    }

    /**
     * The env argument is used only when the first call creates the instance; later calls ignore
     * it. setCoreEnv replaces it afterwards.
     */
    public static RemoteActionDispatcher get(CoreEnv env) {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new RemoteActionDispatcher(env);
            }
            return instance;
        }
    }

    /**
     * Starts the dispatch thread on first use. Returns true only if a handler exists for the name
     * and the action was queued. Unknown names or an interrupt give false. The handler runs later,
     * so true does not mean it has run.
     */
    public boolean processAction(RemoteAction action) {
        startDispatchThread();
        try {
            if(handlers.containsKey(action.getName())){
                actionQueue.put(action);
                return true;
            }
        } catch (InterruptedException e) {}
        return false;
    }

    public void setCoreEnv(CoreEnv env) {
        synchronized (instanceLock) {
            if (coreEnv != null) {
                CLog.w("RemoteActionDispatcher", "Replacing CoreEnv");
            }
            coreEnv = env;
        }
    }

    /**
     * Synchronized so that concurrent first calls create a single thread. The thread runs until
     * interrupted, and a slow handler delays every action queued behind it.
     */
    synchronized private void startDispatchThread() {
        if(dispatchThread == null) {
            dispatchThread = new Thread("RemoteActionDispatcher") {
                @Override
                public void run() {
                    while(true) {
                        try {
                            RemoteAction action = actionQueue.take();
                            CLog.i(RemoteActionDispatcher.class.getSimpleName(),
                                    "Started executing push notification action: " + action.getName());
                            handlers.get(action.getName()).handle(action);
                         } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
            };
            dispatchThread.start();
        }
    }

    /**
     * A second registration under the same name replaces the first. Returns this so calls can be
     * chained.
     */
    public RemoteActionDispatcher registerHandler(String name, ActionHandler handler) {
        handlers.put(name, handler);
        return this;
    }

    /**
     * Runs the task later on the main thread, not on the dispatch thread; nothing catches what it
     * throws.
     */
    public void execute(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /**
     * The result is only logged; a failed send is not retried here.
     */
    public void sendDeviceSettings() {
        Syncher.get(coreEnv.getContext()).sendDeviceSettings(new SyncCallback() {
            @Override
            public void finished(boolean failed) {
                CLog.i("RemoteActionDispatcher", "Finished sending device settings: " + !failed);
                if (!failed) {
                    CLog.i("RemoteActionDispatcher", "Succeeded in sending device settings");
                } else {
                    CLog.w("RemoteActionDispatcher", "Failed to send device settings");
                }
            }
        });
    }

    private void registerDefaultHandlers() {
        registerHandler(FETCH_CONFIG_COMMAND, new ActionHandler() {
            @Override
            public void handle(RemoteAction action) {
                AppConfiguration.fetchConfiguration(RemoteActionDispatcher.getCoreEnv(RemoteActionDispatcher.this).getContext(), false, false);
            }
        });

        registerHandler(CRASH_APP_COMMAND, new ActionHandler() {
            @Override
            public void handle(RemoteAction action) {
                // The exception is thrown inside the Runnable passed to execute, not directly by
                // this handler.
                execute(new Runnable() {
                    @Override
                    public void run() {
                        CLog.i("RemoteActionDispatcher", "Executed force crash");
                        throw new RuntimeException("Forced crash");
                    }
                });
            }
        });

        //Command from server to send updated device settings
        registerHandler(SEND_UPDATE_DEVICE_SETTINGS, new ActionHandler() {
            @Override
            public void handle(RemoteAction action) {
                sendDeviceSettings();
            }
        });

        //Request location push command
        registerHandler(PUSH_MESSAGE_REQUEST_LOCATION, new ActionHandler() {
            @Override
            public void handle(RemoteAction action) {
                //get macAddress and optional frequency and duration args and pass to LiveTracker class
                String macAddress = action.getArguments().get("request_location");
                // Missing or non-numeric "frequency" and "duration" fall back to 10 and 180.
                // macAddress is null when "request_location" is absent.
                int frequency = parseIntOrDefault(action.getArguments(), "frequency", 10);
                int duration = parseIntOrDefault(action.getArguments(), "duration", 180);
                CLog.i(RemoteActionDispatcher.class.getSimpleName(),
                        "PUSH_MESSAGE_REQUEST_LOCATION mac=" + macAddress + " frequency=" + frequency + " duration=" + duration);
                LiveTracker.get(coreEnv).onPushMessage(frequency, duration, macAddress);
            }

            public int parseIntOrDefault(Map<String, String> map, String key, int defaultValue) {
                if (map.containsKey(key)) {
                    try {
                        return Integer.parseInt(map.get(key));
                    } catch (NumberFormatException ex) {
                        CLog.w("RemoteActionDispatcher", "Failed to parse " + key);
                    }
                }
                return defaultValue;
            }
        });

        // When a push notification is received, record a device event for it
        registerHandler(RECORD_NOTIFICATION_RECEIVED_EVENT, new ActionHandler() {
            @Override
            public void handle(RemoteAction action) {
                recordNotificationReceived(action);
            }
        });
    }

    public void recordNotificationReceived(RemoteAction action) {
        DeviceEventTuple deviceEventTuple = NotificationUtils.getDeviceEventTupleFromMessageData(
                DeviceEvent.PUSH_NOTIFICATION_RECEIVED,
                action.getArguments(),
                coreEnv.getConfiguration().getDeviceID(),
                coreEnv.getUserManager().getUserID());
        // Nothing is recorded when no tuple can be built from the message data.
        if (deviceEventTuple != null) {
            coreEnv.getEventsManager().record(deviceEventTuple);
        }
    }

    public static LinkedBlockingQueue getActionQueue(RemoteActionDispatcher d) {
        return d.actionQueue;
    }

    public static HashMap getHandlers(RemoteActionDispatcher d) {
        return d.handlers;
    }

    public static CoreEnv getCoreEnv(RemoteActionDispatcher d) {
        return d.coreEnv;
    }

}
