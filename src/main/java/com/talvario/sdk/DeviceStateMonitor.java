/*
 * Polls Android system services for screen and lock state, call state, audio output route and
 * volume, and dock state, and records each one only when it differs from the value last seen, or
 * every time when logRedundantEvents is set. Each check keeps its own last-value field, which is
 * updated even when AppConfiguration.recordTuples is off. Screen and dock tuples go through
 * TupleWriter, while audio and call tuples are serialized with Gson and pushed to the filter
 * engine under "audio_state" and "call_state". checkAll runs all four checks, and reset clears the
 * remembered screen, call and audio values.
 */
package com.talvario.sdk;

import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.talvario.sdk.tuple.AudioTuple;
import com.talvario.sdk.tuple.DockedStateTuple;
import com.talvario.sdk.tuple.TelephoneTuple;
import com.talvario.sdk.tuple.UITuple;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.TagUtils;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class DeviceStateMonitor {

    /**
     * Process-wide instance, created lazily by getInstance.
     */
    public static DeviceStateMonitor instance;

    public UITuple.UIEvent lastUiEvent = null;
    public AudioTuple lastAudioTuple = null;
    public TelephoneTuple.TelephoneEvent lastTelephoneEvent = null;
    public DockedStateTuple lastDockedState = null;

    public final TelephonyManager telephonyManager;
    public final AudioManager audioManager;
    public final KeyguardManager keyguardManager;
    public final ScreenStateChecker screenStateReceiver;
    public final Context appContext;

    public boolean logRedundantEvents = false;

    /**
     * System services come from the given context, while appContext holds its application context
     * for receiver and filter-engine calls.
     */
    public DeviceStateMonitor(Context context) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        audioManager = (AudioManager) context.getSystemService(android.content.Context.AUDIO_SERVICE);
        keyguardManager = (KeyguardManager) context.getSystemService(android.content.Context.KEYGUARD_SERVICE);
        screenStateReceiver  = new ScreenStateChecker(context);
        appContext = context.getApplicationContext();
    }

    /**
     * Synchronized so concurrent first calls create a single instance; the context passed to any
     * later call is ignored.
     */
    public synchronized static DeviceStateMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceStateMonitor(context.getApplicationContext());
        }
        return instance;
    }

    private void checkDockState() {
        final IntentFilter ifilter = new IntentFilter(Intent.ACTION_DOCK_EVENT);
        // Registering a null receiver only returns the current sticky dock intent; it is null if
        // no dock event has been broadcast, which is treated as undocked.
        Intent dockStatus = appContext.registerReceiver(null, ifilter);
        int dockState;
        if (dockStatus == null) {
            dockState = Intent.EXTRA_DOCK_STATE_UNDOCKED;
        } else {
            dockState = dockStatus.getIntExtra(Intent.EXTRA_DOCK_STATE, -1);
        }
        // An intent without the extra yields -1, which counts as docked but not car-docked.
        boolean isDocked = dockState != Intent.EXTRA_DOCK_STATE_UNDOCKED;
        boolean isCarDocked = dockState == Intent.EXTRA_DOCK_STATE_CAR;

        DockedStateTuple t = new DockedStateTuple(isDocked, isCarDocked);
        if (logRedundantEvents || !t.equals(lastDockedState)) {
            if (AppConfiguration.recordTuples) {
                TupleWriter.pushDockedState(t);
            }
            lastDockedState = t;
        }
    }

    /**
     * Route precedence is wired headset, then speakerphone, then A2DP, then the Bluetooth headset
     * profile; with a wired headset plugged in and A2DP on, the route is HEADPHONES.
     */
    public void checkAudioRoute() {
        boolean headphonesOn = audioManager.isWiredHeadsetOn();
        boolean speakerphoneOn = audioManager.isSpeakerphoneOn();
        boolean a2dpOn = audioManager.isBluetoothA2dpOn();
        BluetoothAdapter btAdapter = TagUtils.getAdapter(appContext);
        // Any profile state other than DISCONNECTED counts, including connecting; with no adapter
        // the headset is treated as off.
        boolean headsetOn = btAdapter != null && btAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) != BluetoothProfile.STATE_DISCONNECTED;

        // Voice-call volume is reported unless music is active, in which case the music stream
        // volume replaces it.
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);

        boolean anyMusicPlaying = audioManager.isMusicActive();
        if (anyMusicPlaying) {
            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }

        AudioTuple.AudioRoute route = AudioTuple.AudioRoute.DEFAULT;
        if (headphonesOn) {
            route = AudioTuple.AudioRoute.HEADPHONES;
        } else if (speakerphoneOn) {
            route = AudioTuple.AudioRoute.SPEAKERPHONE;
        } else if (a2dpOn) {
            route = AudioTuple.AudioRoute.BLUETOOTHA_2DP;
        } else if (headsetOn) {
            route = AudioTuple.AudioRoute.BLUETOOTH_HEADSET;
        }

        AudioTuple t = new AudioTuple(route, currentVolume, anyMusicPlaying);
        if (logRedundantEvents || !t.equals(lastAudioTuple)) {
            // Stored before recording, so the redundancy test still suppresses repeats when
            // recordTuples is off.
            lastAudioTuple = t;

            // The TypeToken gives Gson the exact type to serialize.
            final Type listType = new TypeToken<AudioTuple>() {}.getType();
            final String json = GsonHelper.getGson().toJson(t, listType);

            if (AppConfiguration.recordTuples) {
                FilterEngineManager.getFilterEngine(appContext).pushJSONListEntry("audio_state", json);
            }
        }
    }

    /**
     * Combines keyguard lock and interactive state into one of four events.
     */
    public void checkScreenState() {
        boolean locked = keyguardManager.isKeyguardLocked();
        boolean screenOn = screenStateReceiver.isDeviceInteractive();

        UITuple.UIEvent event;
        if (screenOn) {
            if (locked) {
                event = UITuple.UIEvent.SCREEN_ON_LOCKED;
            } else {
                event = UITuple.UIEvent.SCREEN_ON_UNLOCKED;
            }
        } else {
            if (locked) {
                event = UITuple.UIEvent.SCREEN_OFF_LOCKED;
            } else {
                event = UITuple.UIEvent.SCREEN_OFF_UNLOCKED;
            }
        }
        // Enum identity comparison; a null last event, as after reset, always records.
        if (logRedundantEvents || lastUiEvent != event) {
            if (AppConfiguration.recordTuples) {
                TupleWriter.pushUi(new UITuple(event));
            }
            lastUiEvent = event;
        }
    }

    public void checkCallState() {
        // Stays UNAVAILABLE if getCallState returns a value none of the cases match.
        TelephoneTuple.TelephoneEvent event = TelephoneTuple.TelephoneEvent.CALL_STATE_UNAVAILABLE;
        switch (telephonyManager.getCallState()) {
            case TelephonyManager.CALL_STATE_IDLE:
                event = TelephoneTuple.TelephoneEvent.CALL_STATE_IDLE;
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                event = TelephoneTuple.TelephoneEvent.CALL_STATE_OFFHOOK;
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                event = TelephoneTuple.TelephoneEvent.CALL_STATE_RINGING;
                break;
        }

        if (logRedundantEvents || event != lastTelephoneEvent) { // notice redundancy test
            lastTelephoneEvent = event;

            TelephoneTuple t = new TelephoneTuple(event);
            final Type listType = new TypeToken<TelephoneTuple>() {}.getType();
            final String json = GsonHelper.getGson().toJson(t, listType);
            if (AppConfiguration.recordTuples) {
                FilterEngineManager.getFilterEngine(appContext).pushJSONListEntry("call_state", json);
            }
        }
    }

    /**
     * Clearing the last values makes the next screen, call and audio checks record even unchanged
     * states; logRedundantEvents is reread from InternalConfiguration.
     */
    public void reset(boolean fromFilterPhoneStateService) {
        lastUiEvent = null;
        lastTelephoneEvent = null;
        lastAudioTuple = null;
        logRedundantEvents = InternalConfiguration.get(appContext).isLoggingRedundantDistractionEvents();
    }

    /**
     * Runs the screen, call, audio and dock checks in turn, each recording only its own change.
     */
    public void checkAll() {
        checkScreenState();
        checkCallState();
        checkAudioRoute();
        checkDockState();
    }
}
