package com.talvario.drivewell.util;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.talvario.drivewell.app.AppPrefs;
import com.talvario.drivewell.app.configuration.ClientConfigurationManager;
import com.talvario.drivewell.types.configuration.AppConfig;
import com.talvario.sdk.CLog;
import com.talvario.sdk.Model;

import io.reactivex.functions.Consumer;

import java.util.HashMap;

/**
 * Applies behaviors from the app configuration, such as forcing Bluetooth on and default settings.
 */
public class BehaviorManager {

    public static final String TAG = "BehaviorManager";

    public Context mContext;
    public Model mModel;

    public ClientConfigurationManager mConfigurationManager;

    public BluetoothWatcher mBluetoothWatcher;

    public HashMap<String, Consumer<String>> _settingProcessorMap;

    /**
     * mContext and mModel must be assigned before init. start registers the receiver with
     * mContext, and the setting processors read mModel when they run.
     */
    public BehaviorManager(Context context, Model model, ClientConfigurationManager configurationManager) {
        mContext = context;
        mModel = model;

        init();
        restart(configurationManager);


    }


    /**
     * Error handler for the config subscription; it only logs.
     */
    public Consumer<Throwable> getDefaultErrorHandler() {
        return t->CLog.e(TAG, t.toString(), t);
    }


    ////////////////////////
    // Startup and Restart
    ///////////////////////

    /**
     * Start the Bluetooth watcher and map the setting keys to their processors.
     */
    private void init() {
        mBluetoothWatcher = new BluetoothWatcher();
        mBluetoothWatcher.start();

        // map config setting keys to their setting processors
        _settingProcessorMap = new HashMap<String, Consumer<String>>() {
            {
                // Null values are ignored. Boolean.parseBoolean returns true only for "true" in
                // any letter case, so "yes" or "1" become false.
                put("prefers_miles", s -> {
                    if (s != null) {
                        // Stored in app preferences under a key different from the config key.
                        AppPrefs.get().edit().putBoolean("show_miles_preference", Boolean.parseBoolean(s)).apply();
                    }
                });

                put("notify_on_new_results", s -> {
                    if (s != null) {
                        mModel.getDeviceSettingsManager().setNotifyOnNewResults(Boolean.parseBoolean(s));
                    }
                });

                put("notify_on_new_messages", s -> {
                    if (s != null) {
                        mModel.getDeviceSettingsManager().setNotifyOnNewMessages(Boolean.parseBoolean(s));
                    }
                });

                put("notify_on_new_badges", s -> {
                    if (s != null) {
                        mModel.getDeviceSettingsManager().setNotifyOnNewBadge(Boolean.parseBoolean(s));
                    }
                });

                put("notify_on_new_friend_requests", s -> {
                    if (s != null) {
                        mModel.getDeviceSettingsManager().setNotifyOnNewFriendRequests(Boolean.parseBoolean(s));
                    }
                });
            }
        };
    }

    /**
     * Subscribes to app config updates from the given configuration manager and applies them
     * @param configurationManager source of the app config
     */
    public void restart(ClientConfigurationManager configurationManager) {
        mConfigurationManager = configurationManager;

        // Each config update reapplies forcesBluetoothOn and all defaults. this::stop is passed as
        // the last callback; it stops the watcher and drops the manager reference.
        mConfigurationManager.subscribe(AppConfig.class, appConfig -> {
            mBluetoothWatcher.forceBluetoothOn(appConfig.forcesBluetoothOn);

            for (String settingKey : appConfig.getAppDefaults().keySet()) {
                // Keys without an entry in _settingProcessorMap are skipped, because get
                // returns null for them.
                Consumer<String> processor = _settingProcessorMap.get(settingKey);
                if (processor != null) {
                    processor.accept(appConfig.getAppDefaults().get(settingKey));
                }
            }
        }, getDefaultErrorHandler(), this::stop);
    }


    /**
     * Stop the Bluetooth watcher and release the configuration manager
     */
    public void stop() {
        mBluetoothWatcher.stop();

        mConfigurationManager=null;
    }

    ///////////////
    //  Nested
    ///////////////

    public class BluetoothWatcher extends BroadcastReceiver {
        /**
         * getDefaultAdapter returns null on devices without Bluetooth, and start then never
         * registers.
         */
        public BluetoothAdapter _bAdapter = BluetoothAdapter.getDefaultAdapter();
        public boolean _forceBluetoothOn = false;

        public boolean _startedP = false;

        /**
         * Set whether we should keep Bluetooth on.
         *
         * @param forceBluetoothOn true to turn Bluetooth on and keep it on
         */
        public void forceBluetoothOn(boolean forceBluetoothOn) {
            // Synchronized on the watcher, the same lock that start and stop use.
            synchronized (this) {
                _forceBluetoothOn = forceBluetoothOn;
                if (forceBluetoothOn) {
                    turnOnBluetooth();
                }
            }
        }

        /**
         * Detect when the Bluetooth state changes, and if already there is a force on,
         * turn bluetooth back on if it has been forced by us
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            processNewState(intent);
        }

        /**
         * Only STATE_OFF re-enables Bluetooth. -1 marks a missing state, and intermediate states
         * are ignored.
         */
        public void processNewState(Intent intent) {
            if (intent != null &&
                    intent.hasExtra("android.bluetooth.adapter.extra.STATE")) {
                int state = -1;
                state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1);

                if (state == BluetoothAdapter.STATE_OFF) {
                    if (_forceBluetoothOn) {
                        turnOnBluetooth();
                    }
                }
            }
        }

        /**
         * Registers this as a listener for any changes in Bluetooth state
         */
        public void start() {
            synchronized (this) {//register receiver
                if (!_startedP) {
                    if (_bAdapter != null) {
                        try {
                            // Set before registering and reset on failure, so a failed
                            // registration can be retried by calling start again.
                            _startedP = true;
                            IntentFilter btChanged = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                            mContext.registerReceiver(this, btChanged);
                            if (_forceBluetoothOn) {
                                turnOnBluetooth();
                            }
                        } catch (Exception ex) {
                            _startedP = false;
                            CLog.e(TAG, ex.toString(), ex);
                        }
                    }
                }
            }
        }

        public void stop() {
            synchronized (this) {
                if (_startedP) {
                    // Unregister only when registered, because Android throws
                    // IllegalArgumentException for a receiver that is not registered.
                    mContext.unregisterReceiver(this);
                }
                _startedP = false;
            }
        }

        public void turnOnBluetooth() {
            if (_bAdapter != null && !_bAdapter.isEnabled()) {
                // enable() returns before the radio is on; the new state arrives later as a
                // broadcast.
                _bAdapter.enable();
            }
        }
    }
}
