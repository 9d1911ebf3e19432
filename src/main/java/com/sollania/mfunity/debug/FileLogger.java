/*
 * Writes an app log to Logs/app.log under a root directory and keeps the previous session's log as
 * app-prev.log. The constructor rotates the files and opens a buffered writer. WriteLine appends
 * lines, Flush and GetAppLog push buffered text to disk, and Finish closes the writer. If the file
 * cannot be opened, Writer stays null and writes do nothing, while GetAppLog still reads whatever
 * file exists.
 */
package com.sollania.mfunity.debug;

import com.crashlytics.android.Crashlytics;
import com.sollania.mfunity.util.UtilLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;

public class FileLogger {
	private static final String LOGSDIRNAME = "Logs";
	private static final String FILENAME = "app.log";
	private static final String FILENAME_PREV = "app-prev.log";
	private static final UtilLogger Log = new UtilLogger(FileLogger.class);
	
	private final File RootDir;
	private Writer Writer;
	
	public FileLogger(File root_directory) {
		RootDir = root_directory;
		try {
			// The old previous log is removed first so that the current log can be renamed to that
			// name.
			File prev = getFile(FILENAME_PREV);
			if (prev.exists()) {
				prev.delete();
			}
			
			File log = getFile(FILENAME);
			if (log.exists()) {
				log.renameTo(prev);
			}
			
			log = getFile(FILENAME);
			
			// FileWriter without append truncates, so each session starts with an empty app.log.
			Writer = new BufferedWriter(new FileWriter(log));
		} catch (IOException ex) {
			Crashlytics.logException(ex);			
			Log.e(ex);
		}
	}
		
	public void Finish() {
		if (Writer != null) {
			try {
				Flush();
				Writer.close();
			} catch (IOException ex) {
				Crashlytics.logException(ex);
				Log.e(ex);
			}
		}
	}
	
	public String GetAppLog() {
		StringBuilder total = new StringBuilder();
		try {
			// Flushed first so that lines still in the buffer appear in the returned text.
			Flush();
			
			InputStream inputStream = new FileInputStream(getFile(FILENAME));
			
			BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
			String line;
			while ((line = r.readLine()) != null) {
				// Each line ends in '\n', whatever line ending the file used.
				total.append(line).append('\n');
			}
			r.close();

		} catch (Exception ex) {
			Crashlytics.logException(ex);
			Log.e(ex);
		}
		
		return total.toString();
	}
	
	public void Flush() {
		if (Writer != null) {
			try {
				Writer.flush();
			} catch (IOException ex) {
			}
		}
	}
	
	public void WriteLine(String line) {
		if (Writer != null) {
			try {
				// Write errors are ignored, so a line that fails is dropped without notice.
				Writer.write(line);
				Writer.append('\n');
			} catch (IOException ex) {
			}
		}
	}
	
	private File getFile(String file_name) {
		// Creates the Logs folder on demand, so the constructor works on a fresh root directory.
		File dir = new File(getLogFilePath());
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return new File(dir, file_name);
	}

	private String getLogFilePath() {
		return RootDir + File.separator + LOGSDIRNAME;
	}
}
