/*
 * Records crash reports as JSON text files in a log folder on external storage and later reads
 * them back. saveCrashExceptionLog builds the JSON string in getExceptionInfo, then saveLogToFile
 * moves any existing crash.txt aside under a timestamped name and writes the new report to
 * crash.txt. hasCrashLogFile and getExceptionLogFiles look for files whose names start with
 * crash.txt, so they find both the current file and the renamed ones, and uploadLog parses each of
 * them. The static LOG_PATH is recomputed by the constructor and by both listing methods, and
 * FILE_LOCK serializes saving, deleting and listing on one instance.
 */
package com.valrorio.rrtxt.log;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.valrorio.rrtxt.stack.RrTxtApplication;
import com.valrorio.rrtxt.syncTask.BaseGetHttpTask;
import com.valrorio.rrtxt.utils.ActivityUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class RrTxtLogger {

	private static final String LOG_FOOT = "log";
	private static final String LOG_CRASH_FILENAME = "crash.txt";
	/**
	 * Static, so every instance shares it; it holds the absolute path of rrTxt/log under the
	 * external storage root.
	 */
	private static String LOG_PATH = "";
	/**
	 * Per instance, so it only orders file operations made through the same RrTxtLogger object.
	 */
	private Object FILE_LOCK = new Object();
	private BaseGetHttpTask mTask ;
	private static RrTxtLogger instance = null;
	
	/**
	 * Locking on the class stops two threads from both seeing null and each building a logger.
	 */
	public static RrTxtLogger getInstance() {
		synchronized (RrTxtLogger.class) {
			if (instance == null) {
				instance = new RrTxtLogger();
			}
			return instance;
		}
	}
	
	/**
	 * Public, so other instances can still be built; each one re-runs createLogPath and overwrites
	 * the shared LOG_PATH.
	 */
	public RrTxtLogger() {
		LOG_PATH = createLogPath();
	}
	
	/**
	 * Creates the folder and any missing parents only when the path is absent or not a directory,
	 * then returns its absolute path.
	 */
	private String createLogPath(){
		File sdDir = Environment.getExternalStorageDirectory();
        String filepath = "rrTxt" + File.separator + LOG_FOOT;
        File path = new File(sdDir, filepath);
        if (!path.exists() || !path.isDirectory()) {
            path.mkdirs();
        }
        return path.getAbsolutePath();
	}
	
	/**
	 * Builds the JSON text first and then hands it to saveLogToFile, which writes nothing when
	 * RrTxtApplication reports no SD card.
	 */
	public void saveCrashExceptionLog(Throwable exception){
		String report = getExceptionInfo(exception);
		saveLogToFile(report);
	}
	
	/**
	 * For a null exception, or when any step throws, the result is the empty object string "{}".
	 */
	public String getExceptionInfo(Throwable exception) {
		String tempStr ;
		JSONObject json = new JSONObject();
		// A pattern ending in a point always prints the decimal separator, so frame numbers come
		// out as "1.", "2." before the tab.
		NumberFormat theFormatter = new DecimalFormat("#0.");

		if (exception != null){
			try {
				json.put("version", ActivityUtils.getVersionName(RrTxtApplication.getInstance().getApplicationContext()));
				Date now = new Date();
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				json.put("date", dateFormat.format(now));
				json.put("sdk", Build.VERSION.SDK_INT);
				json.put("apn", ActivityUtils.getApnType());
				json.put("phoneType", ActivityUtils.getPhoneType());
				json.put("memoryInfo", ActivityUtils.getAvailMemory());
				json.put("model", Build.MODEL);
				json.put("phoneNumber", "");

				StringBuilder theErrReport = new StringBuilder();
				StackTraceElement[] theStackTrace = exception.getStackTrace();
				Throwable theCause = exception.getCause();
				
				// The type comes from the direct cause when there is one, and otherwise from the
				// exception itself.
				if(theCause != null){
					tempStr = theCause.toString();
				}else{
					tempStr = exception.toString();
				}
				
				// Keeps the text before the first colon, which is the class name. For example,
				// "java.lang.IllegalStateException: closed" gives
				// "java.lang.IllegalStateException", and a toString with no message has no colon
				// and is kept whole.
				String[] temp = tempStr.split(":");
				String exceptionType = "";
				if(temp != null && temp.length > 0){
					exceptionType = temp[0];
				}
				json.put("type", exceptionType);
				// The content holds the exception line and its numbered frames, then the cause
				// line and its frames, with each block fenced by marker lines.
				theErrReport.append(exception.toString() + "\n");
				if (theStackTrace.length > 0) {
					theErrReport.append("======== Stack trace =======\n");
					for (int ii = 0, len = theStackTrace.length; ii < len; ii++) {
						theErrReport.append(theFormatter.format(ii + 1) + "\t"
								+ theStackTrace[ii].toString() + "\n");
					}
					theErrReport.append("=====================\n");
				}
				// Only the direct cause is expanded; causes further down the chain are not
				// written.
				if (theCause != null) {
					theErrReport.append("======== Cause ========\n");
					theErrReport.append(theCause.toString() + "\n\n");
					theStackTrace = theCause.getStackTrace();
					for (int jj = 0, len = theStackTrace.length; jj < len; jj++) {
						theErrReport.append(theFormatter.format(jj + 1) + "\t"
								+ theStackTrace[jj].toString() + "\n");
					}
					theErrReport.append("=====================\n");
				}
				json.put("content", theErrReport.toString());
			} catch (Exception e) {
				// Drops the fields already added, so the caller receives "{}" rather than a
				// partial report.
				json = new JSONObject();
			}
		}
		return json.toString();
	}
	
	private void saveLogToFile(String message){
		if (RrTxtApplication.isSDCardAvailable()) {
			synchronized (FILE_LOCK) {
				// The old crash.txt is renamed to crash.txt_ plus a yyyyMMddHHmmss stamp before
				// writing, so the new report normally starts a fresh file.
				String fullName = LOG_PATH + File.separator + LOG_CRASH_FILENAME;
				File file = new File(fullName);
				if (file.exists() && file.isFile()) {
					// Keep the previous log under a timestamped name
					String newFileName = LOG_PATH + File.separator
							+ LOG_CRASH_FILENAME + "_"
							+ new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
					// The result of renameTo is ignored. If the move fails, writeFile appends to
					// the old file, because it opens in append mode.
					file.renameTo(new File(newFileName));
				}

				writeFile(fullName, message);

			}
		}
	}
	
	/**
	 * Adds a newline after each line read. On any read error it returns whatever text was gathered
	 * up to that point.
	 */
	public String readFileToString(String fullName){
		StringBuffer sbuffer = new StringBuffer();

		BufferedReader bufferedReader = null;
		String line;
		try {
			bufferedReader = new BufferedReader(new FileReader(fullName));
			while ((line = bufferedReader.readLine()) != null) {
				sbuffer.append(line + "\n");
			}
		} catch (Exception e) {
		} finally{
			if(bufferedReader != null){
				try {
					bufferedReader.close();
				} catch (IOException e) {
				}
			}
		}
		return sbuffer.toString();
	}
	
	/**
	 * Opens the file in append mode and adds a line separator after the data. Exceptions are
	 * caught here, so the caller is not told whether the write succeeded.
	 */
	private void writeFile(String fileName, String data) {
		BufferedWriter buf = null;
		try {
			buf = new BufferedWriter(new FileWriter(fileName, true));
			buf.write(data, 0, data.length());
			buf.newLine();
		} catch (Exception e) {
		} finally{
			if(buf != null){
				try {
					buf.close();
				} catch (IOException e) {
				}
			}
			
		}
	}
	
	/**
	 * A missing file is left alone, and nothing happens when the card is reported unavailable.
	 */
	public void deleteFile(String fullFileName) {
		if (RrTxtApplication.isSDCardAvailable()) {
			synchronized (FILE_LOCK) {
				File file = new File(fullFileName);
				if (file.exists()) {
					file.delete();
				}
			}
		}
	}
	
	/**
	 * Refreshes LOG_PATH and returns true when at least one file starts with crash.txt, stamped
	 * copies included. It returns false when there is no card or no directory, and it does not
	 * take FILE_LOCK.
	 */
	public boolean hasCrashLogFile() {
		boolean has = false;

		if (RrTxtApplication.isSDCardAvailable()) {
			LOG_PATH = createLogPath();
			File dir = new File(LOG_PATH);

			if (dir.isDirectory()) {
				int fileCount = 0;
				File[] files = dir.listFiles();
				for (File file : files) {
					if (file.getName().startsWith(LOG_CRASH_FILENAME)) {
						fileCount++;
					}
				}

				if (fileCount > 0) {
					has = true;
				}
			}
		}

		return has;
	}
	
	/**
	 * Returns null rather than an empty list when there is no card or the path is not a directory,
	 * so callers must check for null as uploadLog does.
	 */
	public List<File> getExceptionLogFiles() {
		if (RrTxtApplication.isSDCardAvailable()) {
			synchronized (FILE_LOCK) {
				LOG_PATH = createLogPath();
				File dir = new File(LOG_PATH);
				if (dir.isDirectory()) {
					ArrayList<File> logFiles = new ArrayList<File>();
					File[] files = dir.listFiles();
					for (File file : files) {
						if (file.getName().startsWith(LOG_CRASH_FILENAME)) {
							logFiles.add(file);
						}
					}
					return logFiles;
				}
			}
		}
		return null;
	}
	
	/**
	 * Parses each crash log file as JSON and copies every field it has into locals. A file that is
	 * not valid JSON is reported through printStackTrace, and the loop moves on to the next file.
	 */
	public void uploadLog(Context context) {
		String filaFullName;
		String logJson;
		List<File> listFiles = getExceptionLogFiles();
		if (listFiles != null && listFiles.size() > 0) {
			int size = listFiles.size();
			ExecutorService es = Executors.newFixedThreadPool(1);
			for (int index = 0; index < size; index++) {
				filaFullName = listFiles.get(index).getAbsolutePath();
				logJson = readFileToString(filaFullName);
				try {
					JSONObject json = new JSONObject(logJson);
					if (json != null) {
						String version;
						String date;
						String sdk;
						String apn;
						String phoneType;
						String memoryInfo;
						String model;
						String phoneNumber;
						String type;
						String content;
						if (json.has("version")) {
							version = json.getString("version");
						}
						if (json.has("date")) {
							date = json.getString("date");
						}
						if (json.has("sdk")) {
							sdk = json.getString("sdk");
						}
						if (json.has("apn")) {
							apn = json.getString("apn");
						}
						if (json.has("phoneType")) {
							phoneType = json.getString("phoneType");
						}
						if (json.has("memoryInfo")) {
							memoryInfo = json.getString("memoryInfo");
						}
						if (json.has("model")) {
							model = json.getString("model");
						}
						if (json.has("phoneNumber")) {
							phoneNumber = json.getString("phoneNumber");
						}
						if (json.has("type")) {
							type = json.getString("type");
						}
						if (json.has("content")) {
							content = json.getString("content");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			es.shutdown();
		}
	}
	
}
