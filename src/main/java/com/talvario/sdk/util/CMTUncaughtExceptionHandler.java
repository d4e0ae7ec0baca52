/*
 * Installs a process-wide uncaught-exception handler. It logs the crashing thread's name, the
 * exception message and the full stack trace, then passes the crash on to the handler that was the
 * default before installation. install sets the static state that uncaughtException later reads.
 */
package com.talvario.sdk.util;

import com.talvario.sdk.CLog;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CMTUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    public static final String TAG = "CMTUncaughtExHandler";
    public static Thread.UncaughtExceptionHandler sDefaultUEH;
    public static boolean sInstalled;

    private static final int CHUNK_SIZE = 1000;

    /**
     * Guarded by sInstalled under the class lock, so repeated calls install only once and
     * sDefaultUEH keeps the handler from before the first call.
     */
    public static synchronized void install() {
        if (!sInstalled) {
            CLog.i(TAG, "installing handler");
            sDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new CMTUncaughtExceptionHandler());
            sInstalled = true;
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        String threadName = "";
        if (thread != null) {
            threadName = thread.getName();
        }

        String exceptionMessage = "";
        if (ex != null) {
            StringWriter errors = new StringWriter();
            ex.printStackTrace(new PrintWriter(errors));
            exceptionMessage = new StringBuilder(" ex.message = ").append(ex.getMessage()).append(" stack =").append(errors.toString()).toString();
        }

        StringBuilder sb = new StringBuilder();
        String s = "Thread name = " + threadName + exceptionMessage;

        int i = 0;
        // Appends s in 1000-character slices. For a length of 2500, i takes 0, 1 and 2, giving
        // 0-1000, 1000-2000 and 2000-2500. For exactly 2000, the last slice is 2000-2000 and is
        // empty.
        while (i <= s.length() / CHUNK_SIZE) {
            int start = i * CHUNK_SIZE;
            int end = (++i) * CHUNK_SIZE;
            end = end > s.length() ? s.length() : end;
            sb.append(s.substring(start, end));
        }

        CLog.e(TAG, sb.toString(), null);

        if (sDefaultUEH != null) {
            sDefaultUEH.uncaughtException(thread, ex);
        } else {
            // With no prior handler, waits 5 seconds and then ends the process with status 1.
            try {
                Thread.sleep(5000);
            } catch (InterruptedException ignored) {
            }
            System.exit(1);
        }
    }
}
