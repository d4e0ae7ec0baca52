/*
 * Keeps a "datasets" table in the DriveDb SQLite database in step with the private "fil" and
 * "uploads" directories, mapping dataset names to drive ids with an insert timestamp. addDataset
 * inserts rows, getLastDriveId reads the newest row, syncDatasetsTable drops rows whose name
 * matches no file stem in either directory, and renameDatasets points rows at bulk-compressed file
 * names. Database work is synchronized on the instance, and getInstance hands out one lazily
 * created shared instance. notifyBackend runs an upload-notification request and reports failure
 * as true.
 */
package com.talvario.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.util.StringUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the datasets table consistent with the fil and uploads dirs
 * and notifies the backend of uploaded data.
 */
public class BackendDatasetNotifier {
	private static final String TAG = "TickBackendNotifier";
	/**
	 * Order matters: cursor reads use index 0 for dataset and 1 for drive_id.
	 */
	public static final String[] columns = new String[] {"dataset", "drive_id", "is_sent", "ts"};
	public final File filesDir;
	public final File uploadsDir;
	public final Context appContext;
	public static BackendDatasetNotifier instance;

	/**
	 * Only the first call's context is used; later calls return the same instance and ignore their
	 * argument.
	 */
	public static synchronized BackendDatasetNotifier getInstance(Context context) {
		if (instance == null) {
			instance = new BackendDatasetNotifier(context);
		}
		return instance;
	}

	public BackendDatasetNotifier(Context context) {
		filesDir = context.getDir("fil", Context.MODE_PRIVATE);
		uploadsDir = context.getDir("uploads", Context.MODE_PRIVATE);
		DriveDb.get(context);
		this.appContext = context.getApplicationContext();
	}

	/**
	 *
	 * @return the most recent dataset in the datasets table, or null on any database error.
	 */
	public synchronized String getLastDriveId() {
		Cursor cursor = null;
		try {
			// Sorting by "ts desc" with limit "1" yields at most the newest inserted row.
			cursor = getDb().query("datasets", columns, null, null, null, null, "ts desc", "1");
			if (cursor.getCount() != 0) {
				cursor.moveToNext();
				// Column 0 is "dataset", so this returns the dataset name of the newest row, which
				// LogCompressor compares against file names.
				String driveId = cursor.getString(0);
				CLog.di(TAG,"getLastDriveDataset","driveId="+StringUtils.getShortenedString(driveId));
				return driveId;
			} else {
				CLog.di(TAG,"getLastDriveDataset","no trips");
				return null;
			}
		} catch (Exception ex) {
			CLog.e(TAG, "getLastDriveDataset", ex);
		} finally {
			if (cursor != null) cursor.close();
		}
		return null;
	}

	/**
	 * Check the directories for fil and uploads, deleting database rows whose
	 * dataset is no longer present in either of them.
	 */
	public void syncDatasetsTable() {
		// A row survives if its stem appears in either directory, e.g. dataset "1700" is kept by
		// "fil/1700" or by "uploads/1700.bz2".
		Set<String> names = new HashSet<>();
		collectNames(names, filesDir.listFiles(), "raw");
		collectNames(names, uploadsDir.listFiles(), "upload");
		// Read before taking the lock so the config lookup does not hold the instance monitor.
		boolean deleteTrips = InternalConfiguration.get(appContext).isDeleteTripAfterUpload();

		// now delete from database rows not in filesystem
		synchronized (this) {
			Cursor cursor = null;
			try {
				cursor = getDb().query("datasets",
						columns, null, null, null, null, null);
				while (cursor.moveToNext()) {
					String dataset = cursor.getString(0);
					String driveId = cursor.getString(1);
					if (!names.contains(dataset)) {
						int rowsDeleted = getDb().delete("datasets", "dataset = ?", new String[]{dataset});
						CLog.i(TAG, "Deleted row, dataset=" + dataset + " driveId=" + driveId + " rows=" + rowsDeleted);
						// When configured, the drive record is removed from DriveDb by its
						// drive_id as well as the dataset row.
						if (deleteTrips) {
							DriveDb driveDb = DriveDb.get(appContext);
							driveDb.delete(driveId);
						}
					}
				}
			} catch (Exception ex) {
				// An exception ends the scan at that row, and rows not yet visited wait for the
				// next sync.
				CLog.e(TAG, "syncDatasetsTable", ex);
				// and continue
			} finally {
				if (cursor != null) cursor.close();
			}
		}
	}

	public void addDataset(String driveName, String driveId) {
		CLog.i(TAG, "addDataset: inserting " + driveName + " " + driveId);
		// Logging runs first, so a null name or id is still logged before the insert is skipped.
		if (driveName == null || driveId == null) {
			return;
		}
		try {
			ContentValues values = new ContentValues();
			values.put("dataset", driveName);
			values.put("drive_id", driveId);
			// This timestamp is what getLastDriveId orders by.
			values.put("ts", Clock.now());
			synchronized (this) {
				getDb().insert("datasets", null, values);
			}
		} catch (Exception ex) {
			CLog.e(TAG, "addDataset", ex);
		}
	}

	private void collectNames(Set<String> names, File[] files, String label) {
		String dataset;
		for (File file : files) {
			dataset = file.getName();
			// The stem is everything before the first dot: "1700.bz2" gives "1700", and "a.b.c"
			// gives "a".
			if (dataset.contains(".")) {
				String[] parts = dataset.split("[.]");
				if (parts.length > 0) dataset = parts[0];
			}
			names.add(dataset);
		}
	}

	/**
	 * Notify the backend of uploaded data via the app server.
	 * @param success is ignored
	 * @return false if the notification succeeded, true otherwise
	 */
	public boolean notifyBackend(boolean success) {
		// The boolean comes only from the app-server request; the argument plays no part.
		return notifyAppServer();
	}

	private boolean notifyAppServer() {
		AppServerNotifyDataUploadTask task = new AppServerNotifyDataUploadTask(appContext);
		NetworkResultStatus status = task.makeRequest();
		// Any status other than SUCCESS yields true, so true means the notification did not get
		// through.
		if (status == NetworkResultStatus.SUCCESS) {
			CLog.i(TAG, "notifyBackendViaAppServer success");
			return false;
		} else {
			return true;
		}
	}

	private SQLiteDatabase getDb() {
		DriveDb driveDb = DriveDb.get(appContext);
		return driveDb.getDb();
	}

	/**
	 * Used by bulk upload
	 * @param renameMap
	 */
	public void renameDatasets(Map<String,String> renameMap) {
		synchronized (this) {
			// Each key is a current dataset name and each value the name it becomes; one UPDATE is
			// run per entry.
			for (Map.Entry<String,String> entry : renameMap.entrySet()) {
				ContentValues values = new ContentValues();
				values.put("dataset", entry.getValue());
				getDb().update("datasets", values, "dataset = ?", new String[]{entry.getKey()});
			}
		}
	}
}
