/*
 * Finds vehicle tags by Bluetooth LE scanning and sends tag and vehicle requests to the app
 * server. startTagScan builds the list of accepted 16-byte UUIDs, creates the result set and scan
 * callback, and starts a thread that turns scanning on and off; stopTagScan interrupts that thread
 * and nulls the set and callback. Each advertisement with a matching UUID goes to postScannedTag,
 * which posts the single tag on the bus for a passive scan; for an active scan it asks the server
 * for the tag's link state, adds the tag to the shared set and posts the whole set. The vehicle
 * requests run through the model's task scheduler and start a sync on success.
 */
package com.talvario.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.NetworkCallback;
import com.talvario.sdk.types.QueuedNetworkCallback;
import com.talvario.sdk.types.ScannedTagV1;
import com.talvario.sdk.types.ScannedTagsV1;
import com.talvario.sdk.types.SetVehicleTagV1Request;
import com.talvario.sdk.types.SetVehicleTagV1Response;
import com.talvario.sdk.types.TagsLinkStateRequest;
import com.talvario.sdk.types.TagsLinkStateResponse;
import com.talvario.sdk.types.UpsertVehicleV1Request;
import com.talvario.sdk.types.UpsertVehicleV1Response;
import com.talvario.sdk.types.Vehicle;
import com.talvario.sdk.util.StringUtils;
import com.talvario.sdk.util.TagUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Scans for vehicle tags over Bluetooth LE and sends tag and vehicle requests to the server.
 */
public class VehicleTagsManagerV1 extends AbstractManager {
	private static final String TAG = "VehicleTagsManagerV1";

	/**
	 * When true, log() writes at info level instead of verbose.
	 */
	public static boolean DEBUG = false;

	public BluetoothAdapter bluetoothAdapter;
	public Thread dutyCycleThread;
	public ScanCallback2 scanCallback;
	/**
	 * Shared by the scan and network callbacks; null when no scan is running, which makes late
	 * results get dropped.
	 */
	public ScannedTagsV1 scannedTags;
	/**
	 * UUIDs accepted in addition to LINKME_UUID, rebuilt on each startTagScan.
	 */
	public List<byte[]> companyUuids;

	public VehicleTagsManagerV1(Model model) {
        super(model);
    }

	private void log(String msg) {
		if (DEBUG) {
			CLog.i(TAG, msg);
		} else {
			CLog.v(TAG, msg);
		}
	}

	class DutyCycleRunnable implements Runnable {

		@Override
		public void run() {
			Thread.currentThread().setName("BluetoothDutyCycleThread");

			// Scan for 14 s, pause for 1 s, until interrupted
			try {
				// Thread.interrupted clears the flag; an interrupt during either sleep raises
				// InterruptedException and ends the loop, possibly with scanning still on, so
				// stopTagScan stops the scan itself.
				while (!Thread.interrupted()) {
					log("BluetoothDutyCycleThread on");
					bluetoothAdapter.startLeScan(scanCallback);
					Thread.sleep(14000);
					log("BluetoothDutyCycleThread off");
					bluetoothAdapter.stopLeScan(scanCallback);
					Thread.sleep(1000);
				}
			}
			catch (InterruptedException e) {
				CLog.v(TAG, "BluetoothDutyCycleThread " + e.getMessage());
			}
		}
	}

	class ScanCallback2 implements BluetoothAdapter.LeScanCallback {

		public final boolean activeScan;
		/**
		 * Addresses already reported as not matching, so each is logged through log() once and
		 * after that only at debug level.
		 */
		public final Set<String> seenAddresses = new HashSet<>();

		public ScanCallback2(boolean activeScan) {
			this.activeScan = activeScan;
		}

		@Override
		public void onLeScan(final BluetoothDevice bluetoothDevice, int rssi, byte[] bytes) {

			// Lower-cased so one device gives one key in seenAddresses and in the scanned set.
			final String macAddress = bluetoothDevice.getAddress().toLowerCase(Locale.US);

			byte[] packettScanRecord = bytes;

			// The 16-byte UUID starts at offset 9 of the scan record
			boolean isMatchingLinkme = true;
			// Compares record bytes 9 to 24 with LINKME_UUID; the cast keeps values above 127
			// comparable with signed bytes, e.g. 160 becomes -96, which equals a record byte of
			// 0xA0.
			for (int index = 0; index < 16; index++) {
				int scanRecordIndex = index + 9;
				byte scanRecordByte = packettScanRecord[scanRecordIndex];
				int linkmeUuidByte = TagConstants.LINKME_UUID[index];
				if (scanRecordByte != (byte)linkmeUuidByte) {
					isMatchingLinkme = false;
					break;
				}
			}

			boolean isMatch = false;
			if (!isMatchingLinkme) {
				// Only tried when LINKME_UUID did not match; stops at the first company UUID whose
				// 16 bytes all match the same record range.
				for (byte[] companyUuid : companyUuids) {
					isMatch = true;
					for (int index = 0; index < 16; index++) {
						if (packettScanRecord[index + 9] != companyUuid[index]) {
							isMatch = false;
							break;
						}
					}
					if (isMatch) {
						break;
					}
				}
			}

			if (isMatch || isMatchingLinkme) {

				// A record byte at index 24 equal to 0x95 is reported as an enabling tag; any
				// other value is reported as not enabling.
				boolean isEnabling = packettScanRecord[24] == (byte) 0x95;

				log("Spotted tag " + macAddress + " with activation state " + isEnabling);

				postScannedTag(macAddress, isEnabling, activeScan);

			} else {

				if (!seenAddresses.contains(macAddress)) {
					log(macAddress + " did not match");
					seenAddresses.add(macAddress);
				} else {
					CLog.d(TAG, "Did not match");
				}
			}
		}
	}

	@Deprecated
	public boolean startTagScan(boolean activeScan) {
		CLog.i(TAG, "startTagScan");

		// Rebuilt on every call: the generic UUID first, then one UUID per configured company id,
		// then the DI UUID when the app check passes.
		companyUuids = new ArrayList<>();
		companyUuids.add(TagConstants.DRIVEWELL_GENERIC_UUID);

		List<Short> tagCompanyIds = getModel().getConfiguration().getTagCompanyIds();
		if (tagCompanyIds != null) {
			for (Short tagCompanyId : tagCompanyIds) {
				byte[] companyUuid = TagUtils.getCompanyUuid(tagCompanyId);
				companyUuids.add(companyUuid);
				CLog.i(TAG, "startScanning: tag_company_id=" + tagCompanyId + " uuid=" + StringUtils.getHex(companyUuid));
			}
		}

		if (TagUtils.isDiscoveryInsureApp(getModel().getContext())) {
			companyUuids.add(TagConstants.DI_UUID);
		}

		scannedTags = new ScannedTagsV1();
		scanCallback = new ScanCallback2(activeScan);

		bluetoothAdapter = TagUtils.getAdapter(getModel().getContext());
		// Returns false with the set and callback already created but no thread started.
		if (bluetoothAdapter == null)
			return false;

		dutyCycleThread = new Thread(new DutyCycleRunnable());
		dutyCycleThread.start();

		// The tag the service reports as connected is posted straight away as active, without
		// waiting for a scan match.
		final String connectedTagMacAddress = model.getServiceManager().getConnectedTagMacAddress();
		if (connectedTagMacAddress != null) {
			CLog.i(TAG, "posting connected tag " + connectedTagMacAddress);
			postScannedTag(connectedTagMacAddress, true, activeScan);
		}

		return true;
	}

	@Deprecated
	public void stopTagScan() {
		CLog.i(TAG, "stopTagScan");

		// Needs an earlier startTagScan that returned true, since it uses the thread and adapter
		// that call set up. Nulling scannedTags below makes later postScannedTag calls and pending
		// network responses drop their tags.
		dutyCycleThread.interrupt();
		bluetoothAdapter.stopLeScan(scanCallback);

		scanCallback = null;
		scannedTags = null;

	}

	public void postScannedTag(final String macAddress, final boolean active, final boolean activeScan) {

		// Passive scans skip the server and the set: each match is posted as its own ScannedTagV1
		// with no link or vehicle details.
		if (!activeScan) {
			final ScannedTagV1 scannedTag = new ScannedTagV1(macAddress, active, null, null, null);
			BusProvider.bus.post(scannedTag);
			return;
		}

		// Read once into a local so that the null check and contains use the same set even if
		// stopTagScan runs in between.
		final ScannedTagsV1 currentTags = scannedTags;
		if (currentTags == null) {
			log("Finished scanning, so dropping " + macAddress);
			return;
		}

		// Only tags already added after a server reply count here.
		if (currentTags.contains(macAddress)) {
			log("Scanned tag list already contains " + macAddress);
			return;
		}

		getTagsLinkState(new TagsLinkStateRequest(macAddress), new NetworkCallback<TagsLinkStateResponse>() {

			@Override
			public void post(TagsLinkStateResponse response) {
				if (response.isSuccess) {
					// Link state comes from the first entry of response.tags, and nickname and
					// registration from the VehicleDb entry for this address, or null if there is
					// none.
					final Vehicle vehicle = VehicleDb.get(VehicleTagsManagerV1.this.model.getContext()).getVehicle(macAddress);
					final ScannedTagV1 scannedTag = new ScannedTagV1(macAddress, active, response.tags.get(0).isLinked, vehicle != null ? vehicle.nickname : null, vehicle != null ? vehicle.registration : null);
					log("scannedTag=" + scannedTag);
					// The field is read again because the scan may have stopped while the request
					// was pending.
					if (scannedTags == null) {
						log("Finished scanning after network response, so dropping " + macAddress);
					} else {
						scannedTags.add(scannedTag);
						// Posts the whole set, not just the new tag.
						BusProvider.bus.post(scannedTags);
					}
				} else {
					CLog.w(NetworkCallback.TAG, "getTagsLinkState failed " + response);
				}
			}
		});

	}

	@Deprecated
	public void getTagsLinkState(TagsLinkStateRequest getTagsLinkStateRequest,
						  QueuedNetworkCallback<TagsLinkStateResponse> networkCallback) {
		final GetTagsLinkStateTask getTagsLinkStateTask = new GetTagsLinkStateTask(getTagsLinkStateRequest, networkCallback, model);
		model.getTaskScheduler().runUniqueTask(getTagsLinkStateTask, networkCallback);
	}

	class GetTagsLinkStateTask extends AppServerAsyncTask<TagsLinkStateRequest, TagsLinkStateResponse> {

		public GetTagsLinkStateTask(TagsLinkStateRequest getTagsLinkStateRequest,
							QueuedNetworkCallback<TagsLinkStateResponse> networkCallback,
                            Model model) {

			// Gson type tokens give the request and response types used for the POST body and the
			// reply.
			super(AppServerAsyncTask.HttpMethod.POST, "/mobile/v3/get_tags_link_state", getTagsLinkStateRequest,
						new com.google.gson.reflect.TypeToken<TagsLinkStateRequest>(){}.getType(),
						new com.google.gson.reflect.TypeToken<TagsLinkStateResponse>(){}.getType(),
						networkCallback, "GetTagsLinkStateTask", model);
		}
    }

	@Deprecated
	public void setVehicleTag(SetVehicleTagV1Request setVehicleTagRequest,
					   QueuedNetworkCallback<SetVehicleTagV1Response> networkCallback) {
		// Checked before queuing, unlike the other two request methods.
		checkMainThreadAndBus();
		final SetVehicleTagTask setVehicleTagTask = new SetVehicleTagTask(setVehicleTagRequest, networkCallback, model);
		model.getTaskScheduler().runUniqueTask(setVehicleTagTask, networkCallback);
	}

	class SetVehicleTagTask extends AppServerAsyncTask<SetVehicleTagV1Request, SetVehicleTagV1Response> {
		public final SetVehicleTagV1Request setVehicleTagRequest;

		public SetVehicleTagTask(SetVehicleTagV1Request setVehicleTagRequest,
								 QueuedNetworkCallback<SetVehicleTagV1Response> networkCallback,
                                 Model model) {

			super(AppServerAsyncTask.HttpMethod.POST, "/mobile/v3/set_vehicle_tag", setVehicleTagRequest,
						new com.google.gson.reflect.TypeToken<SetVehicleTagV1Request>(){}.getType(),
						new com.google.gson.reflect.TypeToken<SetVehicleTagV1Response>(){}.getType(),
						networkCallback, "SetVehicleTagTask", model);

			this.setVehicleTagRequest = setVehicleTagRequest;
		}

		@Override
		public void doInBackgroundEndCallback(SetVehicleTagV1Response response) {
			if (response.isSuccess) {
				CLog.i("SetVehicleTagTask", "SUCCESS: " + setVehicleTagRequest);
				Syncher.get(model.getContext()).sync(new SyncCallback() {

					@Override
					public void finished(boolean needsReschedule) {
						CLog.i("SetVehicleTagTask", "sync finished needsReschedule=" + needsReschedule);
					}

				});
			}
			else {
				CLog.i("SetVehicleTagTask", "FAILED: " + setVehicleTagRequest);
			}
		}
	}

	@Deprecated
	public void upsertVehicle(boolean upsertVehicle, UpsertVehicleV1Request addVehicleRequest, QueuedNetworkCallback<UpsertVehicleV1Response> networkCallback) {
		final UpsertVehicleTask upsertVehicleTask = new UpsertVehicleTask(upsertVehicle, addVehicleRequest, networkCallback, model);
		model.getTaskScheduler().runUniqueTask(upsertVehicleTask, networkCallback);
	}

	class UpsertVehicleTask extends AppServerAsyncTask<UpsertVehicleV1Request, UpsertVehicleV1Response> {
		public final UpsertVehicleV1Request addVehicleTagRequest;

		public UpsertVehicleTask(boolean upsertVehicle, UpsertVehicleV1Request addVehicleTagRequest,
							 QueuedNetworkCallback<UpsertVehicleV1Response> networkCallback,
                             Model model) {

			super(AppServerAsyncTask.HttpMethod.POST, upsertVehicle ? "/mobile/v3/update_vehicle" : "/mobile/v3/add_vehicle", addVehicleTagRequest,
						new com.google.gson.reflect.TypeToken<UpsertVehicleV1Request>(){}.getType(),
						new com.google.gson.reflect.TypeToken<UpsertVehicleV1Response>(){}.getType(),
						networkCallback, "UpsertVehicleTask", model);

			this.addVehicleTagRequest = addVehicleTagRequest;
		}

		@Override
		public void onPostExecuteCallback(UpsertVehicleV1Response response) {
			if (response.isSuccess) {
				CLog.i("UpsertVehicleTask", "SUCCESS: " + addVehicleTagRequest);

				Syncher.get(model.getContext()).sync(new SyncCallback() {

					@Override
					public void finished(boolean needsReschedule) {
						CLog.i("UpsertVehicleTask", "sync finished needsReschedule=" + needsReschedule);
					}

				});
			}
			else {
				CLog.i("UpsertVehicleTask", "FAILED: " + addVehicleTagRequest);
			}
		}
	}

}
