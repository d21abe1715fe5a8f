/*
 * Collects diagnostics and either posts them to a remote endpoint or writes them to a local log
 * file. Crash and error-code reports are built as form strings whose data field is the report
 * text, encrypted with a key derived from the log_mail_address string resource; sendReport then
 * posts them. Crash reports go out on a new thread, while error-code reports use the caller's
 * thread. Local logging uses tracker.log in the app directory: messages are handed to
 * LogIntentService, throwables are appended directly, and the file is emptied once it passes 256
 * KB. readTrackerLog reads that same file back for error-code reports.
 */
package com.zaldezo.apps;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.format.Time;
import android.util.Log;

import com.zaldezo.selfiecamera.R;
import com.zaldezo.selfiecamera.service.LogIntentService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.TimeZone;

public class ErrorLogger {

    /**
     * Used to build the log-file path and to start the log service; only the instance methods read
     * it, and the static methods take their own context.
     */
    private Context appContext;

    public ErrorLogger(Context context) {
        appContext = context;
    }

    /**
     * 上报错误日志
     */
    public static void reportCrashAsync(final Context context, final Throwable throwable, final boolean fatal) {
        // A plain Thread keeps report building, which queries package info and disk stats, and the
        // blocking HTTP post off the caller's thread. Nothing is joined or returned, so failures
        // show only in the log.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String reportData = buildCrashReport(context, throwable, fatal);
                // A null result means key derivation or encryption failed, and nothing is sent.
                if (reportData != null) {
                    sendReport(context, reportData);
                }
            }
        }).start();
    }

    /**
     * 上报ERROR CODE
     */
    public static void reportErrorCode(Context context, int errorCode) {
        // Everything here, including the network post, runs on the calling thread. A missing or
        // unreadable tracker.log gives null and skips the report, but an empty existing file still
        // sends a report with an empty log section.
        StringBuilder trackerLog = readTrackerLog(context);
        if (trackerLog != null) {
            String logData = trackerLog.toString();
            String reportData = buildErrorReport(context, logData, errorCode);
            if (reportData != null) {
                sendReport(context, reportData);
            }
        }
    }

    private static String buildCrashReport(Context context, final Throwable throwable, boolean fatal) {
        // These fallbacks apply when package info cannot be read; the header then shows "unknown"
        // and code 46.
        String version = "unknown";
        int versionCode = 46;
        try {
            version = "v" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throwable.printStackTrace();
        }

        StringBuffer sb = new StringBuffer();
        String toAddress = context.getString(R.string.log_mail_address);
        // Plain form prefix holding the URL-encoded recipient, the numeric version code and an
        // open data field; the encoded cipher text is appended after it at the end.
        sb.append("to=").append(URLEncoder.encode(toAddress)).append("&version=").append(versionCode).append("&data=");
        //由收件地址生成加密密钥
        String sign = "email=" + toAddress;
        // The key is the first 16 hex characters of the MD5 of "email=" plus the address, which is
        // the first 8 digest bytes. md5Hex returns "" when MD5 is unavailable, and that case
        // returns null here.
        String key = new Md5Helper().md5Hex(sign);
        if (key == null || key.equals("") || key.length() < 16) {
            return null;
        }
        key = key.substring(0, 16);

        StringWriter stackTrace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stackTrace));
        StringBuffer errorReport = new StringBuffer();

        // The header is "Selfie_Crash_" or "Selfie_HandledException_", followed by the version
        // name, an underscore and the version code.
        errorReport.append("Selfie");
        if (fatal) {
            errorReport.append("_Crash_");
        } else {
            errorReport.append("_HandledException_");
        }
        errorReport.append(version).append("_" + versionCode).append("\n\n");
        errorReport.append("Model:").append(Build.MODEL).append(",");
        errorReport.append("OS:v").append(Build.VERSION.RELEASE).append(",");
        errorReport.append("ScreenSize:").append(context.getResources().getDisplayMetrics().widthPixels).append("x").append(context.getResources().getDisplayMetrics().heightPixels).append(",");
        errorReport.append("Screen density:").append(context.getResources().getDisplayMetrics().densityDpi).append(",");
        // Free space of the data partition in MB; DiskInfo substitutes 100 when it cannot measure
        // it.
        errorReport.append("Free Memory:").append(new DiskInfo().getDataFreeSpace()).append("M,");
        TimeZone tz = TimeZone.getDefault();
        // Short display name of the default zone, ignoring daylight saving.
        String timezoneEng = tz.getDisplayName(false, TimeZone.SHORT);
        errorReport.append(timezoneEng).append("\n\n");
        errorReport.append(stackTrace.getBuffer());

        String source = errorReport.toString();
        Log.d("LogUtils", source);

        // If CryptoUtil.encrypt returns null, the whole report is dropped and the caller sends
        // nothing.
        byte[] resultBytes = CryptoUtil.encrypt(key, source);
        if (resultBytes != null) {
            return sb.append(CryptoUtil.encode(resultBytes)).toString();
        }
        return null;
    }

    /**
     * Uses the same form prefix and key as buildCrashReport. Only the header, which carries the
     * error code instead of the crash type, and the body, which is log text instead of a stack
     * trace, differ.
     */
    public static String buildErrorReport(Context context, String logStr, int errorCode){
        String version = "unknown";
        int versionCode = 46;
        try {
            version = "v" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        StringBuffer sb = new StringBuffer();
        String toAddress = context.getString(R.string.log_mail_address);
        sb.append("to=").append(URLEncoder.encode(toAddress)).append("&version=").append(versionCode).append("&data=");
        //由收件地址生成加密密钥
        String sign = "email=" + toAddress;
        String key = new Md5Helper().md5Hex(sign);
        if (key == null || key.equals("") || key.length() < 16) {
            return null;
        }
        key = key.substring(0, 16);

        StringBuffer errorReport = new StringBuffer();

        errorReport.append("Selfie_ErrorReport (").append(version).append(") ErrorCode:").append(errorCode).append("\n\n");
        errorReport.append("Model:").append(Build.MODEL).append(",");
        errorReport.append("OS:v").append(Build.VERSION.RELEASE).append(",");
        errorReport.append("ScreenSize:").append(context.getResources().getDisplayMetrics().widthPixels).append("x").append(context.getResources().getDisplayMetrics().heightPixels).append(",");
        errorReport.append("Screen density:").append(context.getResources().getDisplayMetrics().densityDpi).append(",");
        errorReport.append("Free Memory:").append(new DiskInfo().getDataFreeSpace()).append("M,");
        TimeZone tz = TimeZone.getDefault();
        String timezoneEng = tz.getDisplayName(false, TimeZone.SHORT);
        errorReport.append(timezoneEng).append("\n\n");
        errorReport.append(logStr);

        String source = errorReport.toString();
        Log.d("LogUtils", source);

        byte[] resultBytes = CryptoUtil.encrypt(key, source);
        if (resultBytes != null) {
            return sb.append(CryptoUtil.encode(resultBytes)).toString();
        }
        return null;
    }

    public static void sendReport(Context context, String data) {
        OutputStream outputStream = null;
        InputStreamReader reader = null;
        StringBuffer returnJson;
        HttpURLConnection conn = null;
        try {
            // Blocks for up to 10 seconds to connect and 10 more to read; the body is the
            // already-encoded form string.
            URL url = new URL("http://www.crashreports.example/selfie_error_report.php");
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            conn.setRequestProperty("Charset", "utf-8");
            outputStream = conn.getOutputStream();
            // The string is converted to bytes with the platform default charset.
            outputStream.write(data.getBytes());
            int responseCode = conn.getResponseCode();
            Log.e("LogUtils", "ResponseCode :" + responseCode);
            // The body is read only on a 200 response, and only to log it. The method returns
            // nothing, so callers cannot tell whether the report was accepted.
            if (HttpURLConnection.HTTP_OK == responseCode) {
                reader = new InputStreamReader(conn.getInputStream());
                char[] buf = new char[1024];
                int len = -1;
                returnJson = new StringBuffer();
                while ((len = reader.read(buf)) != -1) {
                    returnJson.append(buf, 0, len);
                }
                Log.e("LogUtils", "Response:" + responseCode + " " + returnJson.toString());
            }
            conn.disconnect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // All exceptions and errors are swallowed, so a failed post leaves only a printed
            // stack trace.
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        } finally {
            // Streams are closed even after a failure, and the output is flushed before it is
            // closed.
            if (outputStream != null) {
                try {
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Static synchronized, so concurrent readers serialize on the class lock, which differs from
     * the instance lock held by logThrowable. Returns the file contents, or null if the file is
     * missing or reading throws.
     */
    public static synchronized StringBuilder readTrackerLog(Context context) {
        File logFile = new File(FileUtils.getAppDir(context), "tracker.log");
        StringBuilder sb = new StringBuilder();
        if (logFile.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(logFile);
                InputStreamReader isr = new InputStreamReader(fis);
                BufferedReader br = new BufferedReader(isr);
                String line = "";
                // readLine strips both "\r\n" and "\n" terminators, so the CRLF entries written by
                // the logging methods come back joined by "\n".
                while ((line = br.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                // The finally block still closes the stream after this return.
                return sb;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public void logMessage(String message) {
        if (message != null) {
            Log.d("Log", message);
            // Each entry starts on a new CRLF line as the timestamp, "-->" and the text. A null
            // message is dropped entirely, including its logcat output.
            message = "\r\n" + getTimestamp() + "-->" + message;
            enqueueLog(message);
        }
    }

    public void enqueueLog(String log) {
        // The write is delegated to LogIntentService through an explicit intent that carries this
        // action and the text under "log_content", so the caller never touches the file.
        Intent intent = new Intent(appContext, LogIntentService.class);
        intent.setAction("com.zaldezo.selfiecamera.log.write");
        intent.putExtra("log_content", log);
        appContext.startService(intent);
    }

    /**
     * Errors from truncation or writing are printed and swallowed, so this never throws to the
     * caller.
     */
    public void appendLog(String message) {
        try {
            appendToFile(message, getLogFile());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void appendToFile(String logContent, File logFile)
            throws IOException {
        // Append mode keeps earlier entries, and the stream is closed in finally even if the write
        // fails.
        FileOutputStream writer = new FileOutputStream(logFile, true);
        try {
            writer.write(logContent.getBytes());
            writer.flush();
        } finally {
            writer.close();
        }
    }

    /**
     * Synchronized on this instance, so throwables logged through the same object do not
     * interleave. It writes straight to the file rather than through the service, and it converts
     * line endings to "\r\n" to match logMessage entries.
     */
    public synchronized void logThrowable(final Throwable throwable, final boolean fatal) {
        StringWriter stackTrace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stackTrace));
        StringBuffer errorReport = stackTrace.getBuffer();
        if (fatal) {
            appendLog("Crash:\n" + errorReport.toString().replaceAll("\n", "\r\n"));
        } else {
            appendLog("HandledException:\n" + errorReport.toString().replaceAll("\n", "\r\n"));
        }
    }

    public String getTimestamp() {
        Time localTime = new Time();
        localTime.setToNow();
        int year = localTime.year;
        // Time.month is zero-based, so 1 is added. The format pads fields to two digits, so month
        // index 2 prints as "03".
        int month = localTime.month + 1;
        int day = localTime.monthDay;
        int hour = localTime.hour;
        int minute = localTime.minute;
        int second = localTime.second;

        String timeStr = String.format(Locale.ENGLISH, "%d-%02d-%02d %02d:%02d:%02d",
                year, month, day, hour, minute, second);
        return timeStr;
    }

    public void truncateIfLarge(File file) throws IOException {
        if (file.exists()) {
            FileInputStream inputStream = new FileInputStream(file);
            // available() serves as the file size. A 300000-byte file gives 292.97, which is above
            // the 256 threshold, so the file is deleted and recreated empty and all earlier
            // entries are lost.
            int i = inputStream.available();
            inputStream.close();
            double d = i / 1024.0;
            if (d > 256.0) {
                file.delete();
                file.createNewFile();
            }
        } else {
            // A missing file is created empty so the append that follows has a target.
            file.createNewFile();
        }
    }

    public File getLogFile() {
        // This is the path readTrackerLog reads. Every call checks the size first, so any append
        // may reset the file.
        File logFile = new File(FileUtils.getAppDir(appContext), "tracker.log");
        try {
            truncateIfLarge(logFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return logFile;
    }
}
