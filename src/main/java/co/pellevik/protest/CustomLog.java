/*
 * Static logging helpers that either append timestamped lines to a file or send entries to logcat,
 * chosen on each call by Config.LOGGING and Config.LOGGING_TO_FILE. Each debug and error overload
 * builds a line from a level letter, the formatted current time, TAG joined directly to a
 * LIFECYCLE suffix and any custom text, then passes it to one of the two private appendLog
 * methods. The throwable overloads also write the stack trace to the file after the text line. The
 * lifecycle constants are ready-made suffixes for the LIFECYCLE argument.
 */
package co.pellevik.protest;

import android.text.format.Time;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;

public class CustomLog {

    /**
     * Suffixes are joined to TAG with no separator, so TAG "ProtestService" with ONCREATE reads
     * "ProtestService.onCreate".
     */
    public static final String ONSTARTCOMMAND = ".onStartCommand";
    public static final String ONBIND = ".onBind";
    public static final String ONDESTROY = ".onDestroy";
    public static final String FINISH = ".finish";
    public static final String ONCREATE = ".onCreate";
    public static final String ONDESTROYVIEW = ".onDestroyView";
    public static final String ONPAUSE = ".onPause";
    public static final String ONRESUME = ".onResume";
    public static final String ONSTOP = ".onStop";
    public static final String ONSTART = ".onStart";
    public static final String ONCONFIGCHANGE = ".onConfigurationChange";
    public static final String ONOPTIONSITEMSELECTED = ".onOptionsItemSelected";
    public static final String ONACTIVITYRESULT = ".onActivityResult";
    public static final String STARTACTIVITY = ".startActivity";
    public static final String DOINBACKGROUND = ".doInBackground";
    public static final String ONCREATEVIEW = ".onCreateView";
    public static final String ONATTACH = ".onAttach";
    public static final String ONCREATEOPTIONSMENU = ".onCreateOptionsMenu";
    public static final String ONPREPAREOPTIONSMENU = ".onPrepareOptionsMenu";
    public static final String ONPOSTEXECUTE = ".onPostExecute";
    public static final String ONDETACH = ".onDetach";

    /**
     * Nothing is logged while LOGGING is false. Otherwise output goes to the file or to logcat,
     * depending on LOGGING_TO_FILE. error(TAG, LIFECYCLE) follows the same rule.
     */
    public static void debug(String TAG, String LIFECYCLE) {
        // File lines look like "D dd.mm.yyyy hh:mm:ss: TagSuffix", using the device's local time.
        if (Config.LOGGING) {
            if (Config.LOGGING_TO_FILE) {
                // A new Time is built on each call, so each line carries the moment it was logged.
                Time now = new Time();
                now.setToNow();
                CustomLog.appendLog("D " + now.format("%d.%m.%Y %H:%M:%S") + ": " + TAG + LIFECYCLE);
            } else {
                // In logcat the joined TAG and suffix become the tag, and the message is empty.
                Log.d(TAG + LIFECYCLE, "");
            }
        }
    }

    public static void debug(String TAG, String LIFECYCLE, String CUSTOM) {
        if (Config.LOGGING) {
            if (Config.LOGGING_TO_FILE) {
                Time now = new Time();
                now.setToNow();
                // CUSTOM follows the tag after " | "; in logcat it becomes the message.
                CustomLog.appendLog("D " + now.format("%d.%m.%Y %H:%M:%S") + ": " + TAG + LIFECYCLE + " | " + CUSTOM);
            } else {
                Log.d(TAG + LIFECYCLE, CUSTOM);
            }
        }
    }

    public static void debug(String TAG, String LIFECYCLE, Throwable THROWABLE) {
        // A null throwable gives exactly the two-argument output, written out here rather than
        // delegated.
        if (THROWABLE != null) {
            if (Config.LOGGING) {
                if (Config.LOGGING_TO_FILE) {
                    Time now = new Time();
                    now.setToNow();
                    // The header ends with " | ", and the stack trace follows it on later lines of
                    // the file.
                    CustomLog.appendLog("D " + now.format("%d.%m.%Y %H:%M:%S") + ": " + TAG + LIFECYCLE + " | ", THROWABLE);
                } else {
                    // Logcat receives only the throwable's localized message, not its stack trace.
                    Log.d(TAG + LIFECYCLE, THROWABLE.getLocalizedMessage());
                }
            }
        } else {
            if (Config.LOGGING) {
                if (Config.LOGGING_TO_FILE) {
                    Time now = new Time();
                    now.setToNow();
                    CustomLog.appendLog("D " + now.format("%d.%m.%Y %H:%M:%S") + ": " + TAG + LIFECYCLE);
                } else {
                    Log.d(TAG + LIFECYCLE, "");
                }
            }
        }
    }

    /**
     * A null throwable is logged like the three-argument form. With a throwable, the flags choose
     * file or logcat, and logcat receives only CUSTOM.
     */
    public static void debug(String TAG, String LIFECYCLE, String CUSTOM, Throwable THROWABLE) {
        if (THROWABLE != null) {
            if (Config.LOGGING) {
                if (Config.LOGGING_TO_FILE) {
                    Time now = new Time();
                    now.setToNow();
                    CustomLog.appendLog("D " + now.format("%d.%m.%Y %H:%M:%S") + ": " + TAG + LIFECYCLE + " | " + CUSTOM + " | ", THROWABLE);
                } else {
                    Log.d(TAG + LIFECYCLE, CUSTOM);
                }
            }
        } else {
            debug(TAG, LIFECYCLE, CUSTOM);
        }
    }

    /**
     * The error variants mirror the debug ones, using the letter E and Log.e in place of D and
     * Log.d.
     */
    public static void error(String TAG, String LIFECYCLE) {
        if (Config.LOGGING) {
            if (Config.LOGGING_TO_FILE) {
                Time now = new Time();
                now.setToNow();
                CustomLog.appendLog("E " + now.format("%d.%m.%Y %H:%M:%S") + ": " + TAG + LIFECYCLE);
            } else {
                Log.e(TAG + LIFECYCLE, "");
            }
        }
    }

    public static void error(String TAG, String LIFECYCLE, String CUSTOM) {
        if (Config.LOGGING) {
            if (Config.LOGGING_TO_FILE) {
                Time now = new Time();
                now.setToNow();
                CustomLog.appendLog("E " + now.format("%d.%m.%Y %H:%M:%S") + ": " + TAG + LIFECYCLE + " | " + CUSTOM);
            } else {
                Log.e(TAG + LIFECYCLE, CUSTOM);
            }
        }
    }

    public static void error(String TAG, String LIFECYCLE, Throwable THROWABLE) {
        // Throwable handling here matches debug(TAG, LIFECYCLE, THROWABLE).
        if (THROWABLE != null) {
            if (Config.LOGGING) {
                if (Config.LOGGING_TO_FILE) {
                    Time now = new Time();
                    now.setToNow();
                    CustomLog.appendLog("E " + now.format("%d.%m.%Y %H:%M:%S") + ": " + TAG + LIFECYCLE + " | ", THROWABLE);
                } else {
                    Log.e(TAG + LIFECYCLE, THROWABLE.getLocalizedMessage());
                }
            }
        } else {
            if (Config.LOGGING) {
                if (Config.LOGGING_TO_FILE) {
                    Time now = new Time();
                    now.setToNow();
                    CustomLog.appendLog("E " + now.format("%d.%m.%Y %H:%M:%S") + ": " + TAG + LIFECYCLE);
                } else {
                    Log.e(TAG + LIFECYCLE, "");
                }
            }
        }
    }

    /**
     * With a throwable, the file gets CUSTOM and the trace while logcat gets only CUSTOM; without
     * one it delegates to error(TAG, LIFECYCLE, CUSTOM).
     */
    public static void error(String TAG, String LIFECYCLE, String CUSTOM, Throwable THROWABLE) {
        if (THROWABLE != null) {
            if (Config.LOGGING) {
                if (Config.LOGGING_TO_FILE) {
                    Time now = new Time();
                    now.setToNow();
                    CustomLog.appendLog("E " + now.format("%d.%m.%Y %H:%M:%S") + ": " + TAG + LIFECYCLE + " | " + CUSTOM + " | ", THROWABLE);
                } else {
                    Log.e(TAG + LIFECYCLE, CUSTOM);
                }
            }
        } else {
            error(TAG, LIFECYCLE, CUSTOM);
        }
    }

    /**
     * Opens the log file anew on every call and closes it in finally, so the handle is released
     * even when the append fails. Any IOException is printed to standard error and swallowed, so a
     * failed write does not reach the caller.
     */
    private static void appendLog(String text) {
        File logFile = new File(Config.LOG_FILE_NAME);
        if (!logFile.exists()) {
            try {
                // If creation fails, the error is printed and the write below is still attempted.
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            // The true flag appends; without it, each call would truncate the file to a single
            // line.
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            try {
                buf.append(text);
                buf.newLine();
            } finally {
                buf.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the text line, then the throwable's stack trace, to the same file.
     */
    private static void appendLog(String text, Throwable throwable) {
        File logFile = new File(Config.LOG_FILE_NAME);
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            try {
                buf.append(text);
                buf.newLine();
            } finally {
                buf.close();
            }

            // The writer is closed before this second stream opens, so the text line is flushed to
            // the file ahead of the trace.
            PrintStream ps = new PrintStream(new FileOutputStream(logFile, true));
            throwable.printStackTrace(ps);
            ps.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
