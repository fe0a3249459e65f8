/*
 * Installs itself as the process-wide uncaught exception handler and keeps the handler that was
 * installed before it. On a crash it runs the callback's shutdown, writes a timestamped trace to a
 * text file under the app's external files folder, and POSTs a JSON report on a helper thread that
 * the crashing thread waits for. On a later start, checkAndShowStackTrace reads a saved trace in
 * non-RC builds and offers a dialog to email it, delete it or keep it. The activity field must be
 * set through checkAndShowStackTrace before the dialog, email and log-gathering methods run,
 * because they use it directly.
 */
package com.ixtenix.funnetworks.exceptions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.signature.Signature;
import com.ixtenix.funnetworks.signature.SignatureType;
import com.ixtenix.funnetworks.util.ActionUtils;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.MyHttpResponse;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.util.FileCopyUtils;

/**
 * This version of Top exception handler won't show a dialog window if some error
 * occur. The saved stack trace of the latest failed application run is shown by
 * <code>checkAndShowStackTrace</code>.
 */

public class TopExceptionHandler implements Thread.UncaughtExceptionHandler {
	
	/** Unique tag to be used in Log messages. */
	public static final String TAG = TopExceptionHandler.class.getName();
	
	/**
	 * Used for preferences, storage paths, the report signature and device details. It is set
	 * once, so it must outlive the handler.
	 */
	protected final Context context;

	/**
	 * Report types become a URL path segment. The exception and ANR types also choose which trace
	 * file deleteStackTraceFile removes.
	 */
	private static final String REPORT_TYPE_EXCEPTION = "exception";
	static final String REPORT_TYPE_NON_FATAL_EXCEPTION = "non_fatal";
	private static final String REPORT_TYPE_ANR = "anr";
	
	private static final String ERROR_REPORTING_URL_BASE = "https://apps.vendor.example/rest/data/report/client/v1/";
	
	/**
	 * The two trace names get ".txt" appended in the constructor. ENGINE_LOG_FILE and
	 * STARLITE_PREFERENCES are matched as substrings in continueSendingError, and ANDROID_LOG_FILE
	 * is a prefix in getLog.
	 */
	private static final String ANR_TRACE_FILE = "O7traces";
	private static final String STACKTRACE_FILE = "O7stacktrace";
	private static final String STARLITE_PREFERENCES = "starlite_global.preferences";
	private static final String ENGINE_LOG_FILE = "O7AppLog";
	private static final String ANDROID_LOG_FILE = "o7logger";
	
	/**
	 * Fixed at construction from the external storage path at that moment.
	 */
	private final String pathToStackTraceFile;
	private final String pathToAnrTraceFile;
	/**
	 * Stays null until checkAndShowStackTrace receives a non-null activity.
	 */
	protected Activity activity = null;
	private final OnTopExceptionCallback onTopExceptionCallback;
	/**
	 * Recipient passed to sendLogs; null until setPredefinedMail is called.
	 */
	private String predefinedMail = null;
	/**
	 * The handler that was active before this one. Crashes are forwarded to it so that the
	 * platform's normal crash handling still runs.
	 */
	private Thread.UncaughtExceptionHandler defaultExceptionHandler;

	/**
	 * Passed into every ErrorObject. Each value is read when a report is built, so setting it
	 * later affects only later reports.
	 */
	String appId = null;
	String pid = null;

	/**
	 * Constructing a second instance saves the first instance as its predecessor, so handlers
	 * chain in creation order.
	 */
	public TopExceptionHandler(OnTopExceptionCallback onTopExceptionCallback, Context context) {
		this.context = context;
		this.onTopExceptionCallback = onTopExceptionCallback;
		this.pathToStackTraceFile = getPathToApplicationDir() + STACKTRACE_FILE + ".txt";
		this.pathToAnrTraceFile = getPathToApplicationDir() + ANR_TRACE_FILE + ".txt";
		if (defaultExceptionHandler == null)
			defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

    @Override
    public void uncaughtException(final Thread thread,final Throwable ex) {
    	Logger.errorST(ex.getMessage(), ex);
		ex.printStackTrace();	
		
		// Flags are stored as strings. A missing key defaults to "true", so reporting stays on
		// unless some other value is stored.
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		String aNRE = prefs.getString("aNRE", "true");
		String eE = prefs.getString("eE", "true");

	    // Runs before any file is written or any request is sent.
	    onTopExceptionCallback.safelyCloseAndFinish();

        // Only an exception whose direct cause is an ANRException takes this branch, and this
        // branch does not forward to the saved handler.
        if (isAnrException(ex)) {
        	// In non-RC builds the preference is ignored and ANRs are always recorded.
        	if ((aNRE.equals("true") || !AppConfig.RC)) {
            	// ANR reports carry the stack traces of all threads.
		        writeStackTraceToFileAndSendIt(ex, pathToAnrTraceFile, getStackTraceAsString(false, ex));
        	}
        } else {
        	// When RC is set and the flag is not "true", nothing is written and the exception is
        	// only forwarded.
        	if (eE.equals("true") || !AppConfig.RC) {
            	writeStackTraceToFileAndSendIt(ex,
		                pathToStackTraceFile, getStackTraceAsString(true, ex));
		        // Forwarding comes after the send thread has been joined, so the report is
		        // attempted before the previous handler runs.
		        defaultExceptionHandler.uncaughtException(thread, ex);
        		
        	} else if (AppConfig.RC) {
		        defaultExceptionHandler.uncaughtException(thread, ex);
        	}
        }
    }

    /**
     * With no throwable, isAnrException is false, so the message goes to the exception trace file
     * and is sent as an "exception" report.
     */
    public void writeStackTraceToFileAndSendIt(String msg) {
		writeStackTraceToFileAndSendIt(null, pathToStackTraceFile, msg);		
    }
    
	/** Writes stack trace to given file in directory */
	private void writeStackTraceToFileAndSendIt(Throwable th, String pathToFile, String msg) {
		FileOutputStream stream = null;

		// The pattern splits on both \n and \r\n; for example "a\r\nb\n" gives ["a", "b"], because
		// split drops trailing empty strings.
		String[] ts = msg.split("\\r?\\n");

		ErrorObject eo = new ErrorObject(context, ts, appId, pid);	
		StringBuffer contentBuffSB = new StringBuffer();
		contentBuffSB.append("Timestamp\t: ").append(new Date()).append("\n\n").append(msg);
		try {
			// Creates the files folder if it is missing; without it the FileOutputStream would
			// fail.
			new File(pathToFile).getParentFile().mkdirs();
			stream = new FileOutputStream(pathToFile);
			stream.write(contentBuffSB.toString().getBytes());
			stream.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (isAnrException(th)) {
				sendStackTrace(eo, REPORT_TYPE_ANR);
			} else {
				sendStackTrace(eo, REPORT_TYPE_EXCEPTION);
			}
		}
	}

	/**
	 * With true, it prints the throwable's own trace with its causes. With false, it ignores the
	 * throwable and dumps every live thread's stack, each under a "Thread: <name>" header with
	 * tab-indented frames, in the map's iteration order.
	 */
	String getStackTraceAsString(boolean isNormalException, Throwable th) {
		final StringWriter stringWriter = new StringWriter();
		if (isNormalException) {
			th.printStackTrace(new PrintWriter(stringWriter));
		} else {
			for (Map.Entry<Thread,StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
				stringWriter.append("Thread: ").append(entry.getKey().getName()).append("\n");
				for (StackTraceElement element : entry.getValue()) {
					stringWriter.append("\t").append(element.toString()).append("\n");
				}
			}
		}
		return stringWriter.toString();
	}

	/**
	 * Builds a signed URL and posts the serialized ErrorObject from a new thread. The caller then
	 * blocks in join until that thread finishes, so the crashing thread waits for the network.
	 */
	void sendStackTrace(final ErrorObject eo, final String reportType) {
		final String checksum = Signature.getSignature(SignatureType.EXCEPTION, eo.ts, context);
		
		Log.d(TAG, "uid " + Util.getUDID(context, true));
		Log.d(TAG, "ts " + eo.ts);
		Log.d(TAG, "sha ." + Util.sha1(checksum) + ".");

		// The signature is computed over the report timestamp and then hashed again with SHA-1 for the
		// "s" parameter.
		String queryParams = "s=" + Util.sha1(checksum) + "&ts=" + eo.ts + "&uid=" + Util.getUDID(context, true);
		
		// Sets the vendor path segment. The contains checks come first, so "gplay360" gives
		// "Android-360". "google", "gplay" and "obb" give plain "Android", and any other value
		// such as "foo" gives "Android-foo".
		String buildVendor = "Android";
		String build = AppConfig.BUILD_VENDOR;
		if (build.contains("baidu")) {
			buildVendor += "-baidu";
		} else if (build.contains("360")) {
			buildVendor += "-360";
		} else if (build.equals("google") || build.equals("gplay") || build.equals("obb")) {
			// Append nothing
		} else {
			buildVendor += "-" + build;
		}
		
		// Example result: "<base>exception/Android-baidu/?s=<sha1>&ts=<timestamp>&uid=<udid>".
		final String URL = FunNetworks.replaceApps2Maybe(ERROR_REPORTING_URL_BASE, FunNetworks.getBaseUrl(context), context) + reportType + "/" +
				buildVendor + "/?" + queryParams;

		Logger.debug(TAG, "#sendStackTrace reportType: " + reportType + " to: " + URL);
		
		Thread thread = new Thread() {

			@Override
			public void run() {
				try {
					String body = Util.ObjToJSONString(eo);

					// When there is nothing to send, the matching trace file is deleted even in
					// non-RC builds, and no request is made.
					if (body == null || body.length() < 1) {
						deleteStackTraceFile(reportType);
						return;
					}
					
					Logger.debug(TAG, "#sendStackTrace body/payload: " + body);

					Map<String, String> requestHeaderProperties = new TreeMap<String, String>();
					requestHeaderProperties.put("Content-Type", "application/json");

					MyHttpResponse resp = RESTClient.getResponse(URL, body, RESTClient.RequestType.POST,
							FunNetworks.getUserAgent(), new StringBuilder(), null, requestHeaderProperties);
					int responseCode = resp.getResponseCode();
					// close connection
					resp.closeConnection();
					Logger.debug(TAG, "#sendStackTrace HTTP statusCode: " + responseCode);
					
					// Only 204 counts as success. Every other status keeps the file, and in non-RC
					// builds even a success keeps it so the dialog can still show it.
					if (responseCode == 204) {
						Logger.debug(TAG, "#sendStackTrace: " + reportType + " success");
						if (AppConfig.RC) {
							deleteStackTraceFile(reportType);
						}
					} else if (responseCode >= 400 && responseCode < 500) {
						Logger.error(TAG, "Check signature magic (file 'assets/signature.json')");
						if (AppConfig.RC) {
							deleteStackTraceFile(reportType);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		try {
			thread.start();
			// If interrupted, the caller stops waiting while the send thread carries on.
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * False shows a toast. True emails the device details without the stack trace text.
	 */
	public void continueSendingError(boolean result) {
		continueSendingError(result, null);
	}

	/**
	 * Lists the external files folder newest first and keeps paths whose names contain the engine
	 * log or preferences name. For example, five matches are reduced to the three most recently
	 * modified. The resulting array stays null when the folder is empty or cannot be listed.
	 */
	public void continueSendingError(boolean result, final String stackTraceLogFull) {
		if (!result) {
			Toast.makeText(activity, "No permission to send logs!", Toast.LENGTH_LONG).show();
		} else {
			String[] stackTraceLogsFilePath = null;
			File rootDir = new File(context.getExternalFilesDir(null).getAbsolutePath());
		
			File[] list = rootDir.listFiles();
			if (list != null && list.length > 0) {
				Arrays.sort(list, new Comparator<File>(){
				     public int compare(File f1, File f2)
				     {
				         // Operands are reversed (f2 before f1) to sort by descending modification
				         // time.
				         return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
				     } 
				});
				
				ArrayList<String> files = new ArrayList<String>();
				for (File f : list) {
					if (f.getName().contains(ENGINE_LOG_FILE)) {
						files.add(f.getAbsolutePath());
					}
		
					if (f.getName().contains(STARLITE_PREFERENCES)) {
						files.add(f.getAbsolutePath());
					}		
				}
				
				if (files.size() > 3) {
					files = new ArrayList<String>(files.subList(0, 3));
				}
		
				stackTraceLogsFilePath = files.toArray(new String[ files.size()]);			
			}
			
			// The body is the device details, plus a "Stack Trace:" section when a full trace is
			// given.
			sendLogs(predefinedMail, "Error report: " + getApplicationName(activity) + " - " + Util.getVersionName(activity), stackTraceLogFull != null ? getDeviceDetails(context) + "\n\n\nStack Trace:\n" + stackTraceLogFull : getDeviceDetails(context), stackTraceLogsFilePath, 0);
		}	
	}

	/**
	 * The activity is stored even in RC builds so the email and log methods can use it, but RC
	 * builds return before any trace file is read.
	 */
	public void checkAndShowStackTrace(Activity activity) {
		if (activity != null) {
			this.activity = activity;
		}
		
		if (AppConfig.RC) {
			return;
		}
		
		// The exception trace is preferred, and the ANR trace is shown only when no exception
		// trace exists.
		File file = new File(pathToStackTraceFile);
		if (!file.exists()) {
			file = new File(pathToAnrTraceFile);
			if (!file.exists()) {
				return;
			}
		}
		
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			final StringBuffer buff = new StringBuffer();
			String line;
			while ((line = reader.readLine()) != null) {
				buff.append(line).append("\n");
			}

			// This checks the parameter, not the field, so a null argument reads the file but
			// shows no dialog even if an activity was stored earlier.
			if (activity != null) {
				showStackTraceDialog(buff);
			}
			reader.close();

		} catch (Exception e) {
			Logger.error("==889==", "", e);
		}
	}

	/**
	 * "Send log" emails the text and leaves the files in place. "Delete log" removes both trace
	 * files whichever one was shown. "Keep log" only closes the dialog, so the same trace appears
	 * again on the next check.
	 */
	private void showStackTraceDialog(final StringBuffer buff) {
		final TextView tv = new TextView(activity);
		tv.setTextSize(10F);
		tv.setPadding(10, 10, 10, 10);
		tv.setMovementMethod(ScrollingMovementMethod.getInstance());
		// Long trace lines scroll sideways instead of wrapping.
		tv.setHorizontallyScrolling(true);
		tv.setVerticalScrollBarEnabled(true);
		tv.setText(buff.toString());

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(tv);
		builder.setCancelable(true);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		
		builder.setPositiveButton("Send log", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				continueSendingError(true, buff.toString());
				dialog.dismiss();
			}
		});
		
		builder.setNegativeButton("Delete log", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteStackTraceFile(REPORT_TYPE_EXCEPTION);
				deleteStackTraceFile(REPORT_TYPE_ANR);
				dialog.dismiss();
			}
		});

		builder.setNeutralButton("Keep log", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		builder.show();	
	}
	
	
	/**
	 * Collects the native log paths, the given paths and the shared-preferences files, copies the
	 * log files into a freshly emptied sendLogs folder, and zips them. Shared preferences are
	 * zipped straight from their own folder. If neither zip succeeds, the unzipped copies are
	 * attached, without the preferences.
	 */
	public void sendLogs(final String emailAddress, final String subject, final String body, String[] stackTraceLogsFilePath, int iconResourceId) {
		Logger.debug(TAG, "#Logs: Sending logs");
		
		List<String> attachmentList = new ArrayList<String>();
		List<String> sharedPrefAttachments = new ArrayList<String>();
		// Builds the shared-preferences path from the package name; addLogToListIfExists expands
		// it into the files it contains.
		String sharedPref = new File("/data/data/" + activity.getPackageName() + "/shared_prefs/").getAbsolutePath(); 
		
		addLogToListIfExists(attachmentList, getNativeLogsPaths());
		addLogToListIfExists(attachmentList, stackTraceLogsFilePath);
		addLogToListIfExists(sharedPrefAttachments, new String[] { sharedPref });
		
		// Copy all the log files into a fresh folder and attach the copies.
		File logFolder = new File(Util.getExternalFilesDir(context).getAbsolutePath() + File.separator + "sendLogs");		
		// Emptied first so zips and copies from an earlier send are never reused.
		Util.deleteRecursive(logFolder);
		logFolder.mkdirs();
		
		ListIterator<String> iterator = attachmentList.listIterator();
		while (iterator.hasNext()) {
			String attString = iterator.next();
			File externalAtt = new File(attString);
			File attFile = new File(logFolder, externalAtt.getName());
			
			try {
				FileCopyUtils.copy(externalAtt, attFile);
				// The entry is replaced by its copy's path. On a failed copy the entry is removed,
				// so the zip holds only files that were copied.
				iterator.set(attFile.getAbsolutePath());
				Logger.verbose(TAG, "#Logs: Attaching file: " + attFile.getAbsolutePath());
			} catch (IOException e) {
				iterator.remove();
				e.printStackTrace();
				Logger.warning(TAG, "#Logs: Couldn't copy file '" + externalAtt + "' to file '" + attFile + "'\n" + e.getMessage());
			}
		}
		
		List<String> zippedAttachments = new ArrayList<String>();
		
		String logsZipFile = logFolder.getAbsolutePath() + File.separator + "logs.zip";
		if (Util.zipFiles(attachmentList.toArray(new String[0]), logsZipFile)) {
			zippedAttachments.add(logsZipFile);
		}
		
		String sharedPrefZipFile = logFolder.getAbsolutePath() + File.separator + "shared_prefs.zip";
		if (Util.zipFiles(sharedPrefAttachments.toArray(new String[0]), sharedPrefZipFile)) {
			zippedAttachments.add(sharedPrefZipFile);
		}
		
		String[] attachments = zippedAttachments.isEmpty() ? attachmentList.toArray(new String[0]) : zippedAttachments.toArray(new String[0]);
		
		ActionUtils.sendEmailWithFileAttachments(activity, emailAddress, subject, body, attachments, iconResourceId);
	}
	
	/**
	 * Skips paths already in the list, compared as exact strings, and paths that do not exist. A
	 * directory is expanded one level into its children, which are added without the duplicate
	 * check.
	 */
	private void addLogToListIfExists(List<String> attachmentList, String[] filenames) {
		if (filenames == null) {
			return;
		}
		
		for (String fileStr : filenames) {
			File file = new File(fileStr);
			
			if (attachmentList.contains(fileStr) || !file.exists()) {
				Logger.debug(TAG, "#Logs: No log file found or already in the list: " + fileStr);
				continue;
			}
			
			if (file.isDirectory()) {
				File[] children = file.listFiles();
				for (File child : children) {
					attachmentList.add(child.getAbsolutePath());
				}
			} else {
				attachmentList.add(fileStr);
			}
		}
	}
	
	/**
	 * Always returns the same four paths whether or not they exist; addLogToListIfExists filters
	 * them later. Each call also rewrites grid.json from stored data, which needs the activity
	 * field.
	 */
	public String[] getNativeLogsPaths() {
		File androidLog = getLog(ANDROID_LOG_FILE);
		
		File o7stackTrace = new File(pathToStackTraceFile);
		File o7anrTrace = new File(pathToAnrTraceFile);
		
		File gridFile = new File(getPathToApplicationDir(), "grid.json");
		
		try {
			gridFile.getParentFile().mkdirs();
			
			String gridData = Util.retrieveData(activity, "jsonResponseUnity");
			FileWriter fileWriter = new FileWriter(gridFile);
			
			// Spring's copy writes the whole string and closes the writer.
			FileCopyUtils.copy(gridData, fileWriter);
			Logger.verbose(TAG, "#Logs: Grid data written to file: " + gridFile.getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
			Logger.warning(TAG, "#Logs: Couldn't copy grid data to file: " + e.getMessage());
		}
		
		return new String[] {
			androidLog.getAbsolutePath(),
			o7stackTrace.getAbsolutePath(),
			o7anrTrace.getAbsolutePath(),
			gridFile.getAbsolutePath()
		};
	}

	/**
	 * Returns the most recently modified file in the app folder whose name starts with the prefix.
	 * It falls back to "<prefix>.txt" when the folder is missing, is a file, or has no match.
	 */
	private File getLog(final String startWith) {
		File o7AppLog = new File(getPathToApplicationDir());
		File log = new File(getPathToApplicationDir(), startWith + ".txt");
		if (!o7AppLog.exists() || o7AppLog.isFile()) return log;

		File[] files = o7AppLog.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				return filename.startsWith(startWith);
			}
		});

		if (files.length <= 0) return log;

		Logger.debug(TAG, "unsorted: " + Arrays.toString(files));
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				// Sorted by ascending time, so the last element is the newest; with times 100 and
				// 200, the file at 200 is chosen.
				return Long.valueOf(lhs.lastModified()).compareTo(rhs.lastModified());
			}
		});
		
		log = files[files.length - 1];
		Logger.debug(TAG, "sorted: " + Arrays.toString(files));
		
		return log;
		
	}

	/**
	 * Checks only the direct cause, so an ANRException thrown itself or nested deeper is not
	 * treated as an ANR. A null throwable gives false.
	 */
	private boolean isAnrException(Throwable th) {
		return th != null && th.getCause() != null && th.getCause() instanceof ANRException;
	}

	/**
	 * Ends with a slash so callers can append file names directly.
	 */
	private String getPathToApplicationDir() {
		return Environment.getExternalStorageDirectory() + "/Android/data/"	+ context.getPackageName() + "/files/";
	}

	/**
	 * Any other report type, such as non_fatal, deletes nothing, and errors are ignored.
	 */
	private void deleteStackTraceFile(String reportType) {
		try {
			if (reportType.equals(REPORT_TYPE_EXCEPTION)) {
				new File(pathToStackTraceFile).delete();
			} else if (reportType.equals(REPORT_TYPE_ANR)) {
				new File(pathToAnrTraceFile).delete();
			}
		} catch (Exception e) {}
	}
	
	public void setPredefinedMail(String predefinedMail) {
		this.predefinedMail = predefinedMail;
	}
	
    private String getApplicationName(Context context) {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            int stringId = applicationInfo.labelRes;
            // A labelRes of 0 means the label is stored as literal text rather than as a string
            // resource.
            return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }
	
	private String getDeviceDetails(Context context) {
		
			return "Platform: Android-" + AppConfig.GAME_EXPORT_TYPE + "\nAppBuild: " + Util.getVersionName(context) + "\nDevice/OS: " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + "/" + "Android " + android.os.Build.VERSION.RELEASE + "\n" + "UiD" + Util.getUDID(context, true) + "\n\n" + "Please provide short description!";
	}

	/**
	 * Returns the SHA-1 of the UTF-8 bytes as lowercase hex, and wraps checked exceptions in a
	 * RuntimeException.
	 */
	private String sha1(String input) {
		try {
			MessageDigest mDigest = MessageDigest.getInstance("SHA-1");
			mDigest.reset();
			mDigest.update(input.getBytes("UTF-8"));
			return convertByteToHex(mDigest.digest());

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	private String convertByteToHex(byte[] byteData) {

		StringBuffer hexStringBuffer = new StringBuffer();
		for (int i = 0; i < byteData.length; i++) {
			// Masking with 0xff turns a negative byte into 0 to 255; -1 becomes "ff", and 10
			// becomes "a", which is then padded to "0a". A 20-byte digest therefore gives 40
			// characters.
			String hex = Integer.toHexString(0xff & byteData[i]);
			if (hex.length() == 1) {
				hexStringBuffer.append('0');
			}
			hexStringBuffer.append(hex);
		}
		return hexStringBuffer.toString();
	}

	public void setCrashReportingAppId(String appId) {
		this.appId = appId;
	}

	public void setPlayerId(String pid) {
		this.pid = pid;
	}
}
