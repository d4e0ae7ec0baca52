/*
 * Compresses timestamp-named files from inputDir into bzip2 files in outputDir. compressFiles
 * lists and parses the files, deletes unparseable ones, sorts them oldest first and leaves out the
 * newest file. If that newest file is still the latest dataset it waits briefly first. With a
 * positive chunkLimit it joins consecutive files into shared outputs, deletes the inputs and
 * renames the dataset rows to each output's name. Any failure there, or a chunkLimit of zero or
 * less, sends every file through compressFallback, which compresses them one by one.
 */
package com.talvario.sdk;

import com.talvario.sdk.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tools.bzip2.CBZip2OutputStream;

/**
 * Compresses files found in the fil dir into bz2 upload files in the uploads dir.
 * A new upload file is started once the current one has reached chunkLimit bytes.
 * We fall back to compressing files individually if anything goes wrong.
 */
public class LogCompressor {

	private static final String TAG = "TickCompressor";

	public final BackendDatasetNotifier datasetStore;
	public final File inputDir;
	public final File outputDir;
	/**
	 * Counted in uncompressed input bytes per bulk output; zero or negative disables bulk mode.
	 */
	public final long chunkLimit;

	public LogCompressor(BackendDatasetNotifier datasetStore, File inputDir, File outputDir, long chunkLimit) {
		this.datasetStore = datasetStore;
		this.inputDir = inputDir;
		this.outputDir = outputDir;
		this.chunkLimit = chunkLimit;
	}

	/**
	 * @return true if worker thread worked/completed, false if warn/exit
	 */
	public boolean compressFiles() {
		List<TimestampedFile> timestampedFiles = new ArrayList<>();
		// Counts one-second waits; the third time the newest file still matches, compressFiles
		// gives up and returns false.
		int retries = 0;

		// while loop here just for re-tries
		while (true) {

			File[] files = inputDir.listFiles();
			if (files == null) {
				CLog.w(TAG, "FIL dir is null");
				return false;
			}
			if (files.length == 0) {
				CLog.w(TAG, "FIL dir is empty");
				return false;
			}

			timestampedFiles.clear();
			for (File file : files) {
				TimestampedFile timestampedFile = TimestampedFile.parseUploadFile(file, TAG);
				if (timestampedFile == null) {
					CLog.e(TAG, "Failed to include " + file.getName() + ", deleting", null);
					// Unparseable or unreadable files are deleted, not skipped, so they never
					// block later runs.
					file.delete();
				} else {
					timestampedFiles.add(timestampedFile);
				}
			}
			if (timestampedFiles.size() == 0) {
				CLog.w(TAG, "FIL dir: no files left to compress");
				return false;
			}

			// Ascending createTime, so the last element is the newest file.
			Collections.sort(timestampedFiles);

			// the newest file may still be written by the active drive;
			// wait while the database refers to it
			TimestampedFile newestFile = timestampedFiles.get(timestampedFiles.size() - 1);
			String lastDriveId = datasetStore.getLastDriveId();
			if (lastDriveId != null && newestFile.file.getName().equals(lastDriveId)) {

				// Retries 0 and 1 sleep and re-list the directory; at 2 the wait ends after about
				// two seconds.
				if (retries == 2) {
					CLog.w(TAG, "waitForFilterEngine, not ready " + FileUtils.getDirList(inputDir));
					return false;
				}

				try {
					Thread.sleep(1000);
				} catch (InterruptedException ex) {
					CLog.e(TAG, "run", ex);
				}
				retries++;
				continue;
			}

			// the newest file is always left for later
			timestampedFiles.remove(timestampedFiles.size() - 1);
			break;
		}
		// If the dataset check passed, the newest file has already been left out of the list.
		if (chunkLimit > 0) {
			boolean bulkUpdateSuccess = false;
			BufferedOutputStream out = null;
			try {
				long totalBytes = 0;
				Map<String, String> renameMap = new HashMap<>();
				String lastFile = null;
				for (TimestampedFile timestampedFile : timestampedFiles) {
					// Opening a chunk: the first file's name becomes both the output name and the
					// rename target for every file in the chunk.
					if (out == null) {
						lastFile = timestampedFile.file.getName();
						File zippedFile = new File(outputDir, timestampedFile.file.getName() + ".bz2");
						FileOutputStream os = new FileOutputStream(zippedFile);
						// CBZip2OutputStream does not write the "BZ" magic itself, so it goes
						// straight to the raw stream first.
						os.write("BZ".getBytes()); // write bzip 2 marker
						CBZip2OutputStream zos = new CBZip2OutputStream(os, 9);
						out = new BufferedOutputStream(zos, 3);
					}
					byte[] buf = new byte[1024 * 64];
					BufferedInputStream bis = new BufferedInputStream(new FileInputStream(timestampedFile.file));
					try {
						int read;
						while ((read = bis.read(buf)) > 0) {
							totalBytes += read;
							out.write(buf, 0, read);
						}
					} finally {
						bis.close();
					}

					// With chunkLimit 1000 and three 600-byte files 100, 200 and 300, "100.bz2"
					// takes 100 and 200 (1200 bytes), mapping both to "100", and 300 starts
					// "300.bz2".
					renameMap.put(timestampedFile.file.getName(), lastFile);
					// The limit is checked only after a whole file, so a chunk can exceed it by up
					// to one file.
					if (totalBytes >= chunkLimit) {
						out.close();
						out = null;
						totalBytes = 0;
					}
				}
				if (out != null) {
					out.close();
					out = null;
				}
				// Inputs are deleted only after every chunk has been closed.
				for (TimestampedFile timestampedFile : timestampedFiles) {
					timestampedFile.file.delete();
				}

				// Rows now carry the chunk's name, which matches the output's stem when
				// syncDatasetsTable checks the uploads directory.
				datasetStore.renameDatasets(renameMap);

				bulkUpdateSuccess = true;
			} catch (Exception ex) {
				CLog.e(TAG, "bulk", ex);
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (Exception e) {
						CLog.e(TAG, "bulk", e);
					}
				}
			}
			if (!bulkUpdateSuccess) {
				// Fallback writes to the same "<name>.bz2" paths, so a bulk output named after a
				// file is replaced by that file's own output.
				compressFallback(timestampedFiles);
			}
		} else {
			compressFallback(timestampedFiles);
		}
		return true;
	}

	/**
	 * Fall back to compressing the files one by one, trying each up to 3 times.
	 * @param timestampedFiles
	 */
	private void compressFallback(List<TimestampedFile> timestampedFiles) {
		CLog.i(TAG, "fallback: start");
		for (TimestampedFile timestampedFile : timestampedFiles) {
			try {
				// Up to three attempts, with a one-second pause after each failed one.
				for (int i = 0; i < 3; ++i) {
					if (compressFile(timestampedFile.file)) {
						CLog.i(TAG, "compressAndMoveOneFile OK file=" + timestampedFile.file.getName());
						break;
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ex) {
						CLog.e(TAG, "fallback", ex);
					}
				}
				// The input is deleted after the attempts whether or not one succeeded.
				timestampedFile.file.delete();
			} catch (Exception ex) {
				CLog.e(TAG, "fallback", ex);
			}
		}
	}

	private boolean compressFile(File inputFile) {
		try {
			long length = inputFile.length();
			// An empty input writes no output but counts as success, so the fallback deletes it.
			if (length == 0) {
				return true;
			}
			File file = new File(outputDir, inputFile.getName() + ".bz2");
			FileOutputStream os = new FileOutputStream(file);
			try {
				os.write("BZ".getBytes()); // write bzip 2 marker
				BufferedInputStream bis = new BufferedInputStream(new FileInputStream(inputFile));
				try {
					CBZip2OutputStream zos = new CBZip2OutputStream(os, 9);
					BufferedOutputStream bos = new BufferedOutputStream(zos, 3);
					byte[] buf = new byte[1024 * 64];
					int read;
					while ((read = bis.read(buf)) > 0) {
						bos.write(buf, 0, read);
					}
					// Closing the buffered stream finishes the bzip2 stream before the underlying
					// file stream is closed.
					bos.close();
				} finally {
					bis.close();
				}
			} finally {
				os.close();
			}
			return true;
		} catch (FileNotFoundException e) {
			CLog.e(TAG, "FileNotFoundException reading file " + inputFile.getName(), e);
		} catch (IOException e) {
			CLog.e(TAG, "IOException compressing file " + inputFile.getName(), e);
		}
		return false;
	}

	private void onEvent(String filename) {
	}
}
