/*
 * Copies the files of an APK asset folder into a device directory on background threads. unpack
 * lists the folder and splits the file list among worker threads; each worker streams assets into
 * a .tmp file and renames it into place. A joiner thread sets IsDone once all workers end. Any
 * copy failure sets FoundProblem, so IsDone() and IsUnpacked stay false for that run. A shared
 * static instance lets callers poll IsUnpacked, and a monitor thread clears it after a clean
 * finish.
 */
package com.sollania.mfunity;

import android.content.res.AssetManager;

import com.crashlytics.android.Crashlytics;
import com.sollania.mfunity.util.UtilLogger;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class UnpackAPKAsset {
	private static final UtilLogger Log = new UtilLogger(UnpackAPKAsset.class);
	
	/**
	 * The current run, or null once a run has finished cleanly; IsUnpacked treats null as
	 * unpacked.
	 */
	static UnpackAPKAsset SharedInstance = null;
	
	final AssetManager AssetManager = UnityPlayer.currentActivity.getAssets();
	final AtomicBoolean IsDone = new AtomicBoolean(false);
	/**
	 * Set by any worker whose copy fails. It is never reset on this instance, so a retry needs a
	 * fresh instance.
	 */
	final AtomicBoolean FoundProblem = new AtomicBoolean(false);
	
	public static void UnpackDirectory(String src_dir, String dest_dir) {
		UnpackDirectory(src_dir, dest_dir, null, false);
	}
	
	public static synchronized void UnpackDirectory(String src_dir, String dest_dir, String ignore_extension, boolean flatten_destination) {
		// A run still in progress is reused, so its flags are shared with this call. A finished
		// run, failed or not, is replaced by a fresh instance.
		if (SharedInstance == null || SharedInstance.IsDone.get()) {
			SharedInstance = new UnpackAPKAsset();
		}
		final UnpackAPKAsset instance = SharedInstance;
		
		File destinationDirectory = new File(dest_dir);
		destinationDirectory.mkdirs();

		instance.unpack(src_dir, dest_dir, ignore_extension, flatten_destination);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
				
				// The loop ends once the workers finish; after a failed copy SharedInstance is
				// kept, so IsUnpacked stays false until UnpackDirectory is called again.
				while (!instance.IsDone.get()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
				// Locked like UnpackDirectory, so a run it starts meanwhile is never cleared.
				synchronized (UnpackAPKAsset.class) {
					if (SharedInstance == instance && instance.IsDone()) {
						Clear();
					}
				}
			}
		}).start();
	}
	
	public static boolean IsUnpacked() {
		UnpackAPKAsset instance = SharedInstance;
		return instance == null ? true : instance.IsDone();
	}
	
	public static void Clear() {
		SharedInstance = null;
	}

	public boolean IsDone() {
		return IsDone.get() && !FoundProblem.get();
	}
	
	public void unpack(final String[] files, final String destination_dir) {
		unpack(files, destination_dir, null, false);
	}
	
	public void unpack(final String[] files, final String destination_dir, final String ignore_extension, final boolean flatten_destination) {
		// Files are split into equal blocks, one per processor, plus one extra thread for the
		// remainder. For example, 10 files on 4 cores give 2 files per thread and 5 threads, with
		// the last thread taking files 8 and 9. With fewer files than cores, such as 3 files on 4
		// cores, one thread takes them all.
		int processor_count = Runtime.getRuntime().availableProcessors();
		int files_per_thread = files.length / processor_count;
		int thread_count = processor_count + (((files.length % processor_count)) > 0 ? 1 : 0);
		if(files_per_thread == 0) {
			files_per_thread = files.length;
			thread_count = 1;
		}
		
		final Thread threads[] = new Thread[thread_count];
		int t_index = 0;
		int file_index = 0;
		
		MakeDirectories(files, destination_dir);
		
		while (file_index < files.length && t_index < threads.length) {
			final int start_index = file_index;
			// The last thread runs to the end of the list, so it takes the remainder, or every
			// file in the single-thread case.
			final int end_index = start_index + (t_index == threads.length - 1 ? files.length - start_index : files_per_thread);
			
			Runnable worker = new Runnable() {
				
				@Override
				public void run() {
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LESS_FAVORABLE);
					
					// Each worker allocates its own 2 MiB buffer, so threads never share it.
					byte[] bytes = new byte[2 * 1024 * 1024];

					for (int f_index = start_index; f_index < end_index; ++f_index) {
						String file_name = files[f_index];
						if (ignore_extension == null || !file_name.endsWith(ignore_extension)) {
							File dest = new File(destination_dir,
										   flatten_destination ? new File(file_name).getName() : file_name);
							
							// Existing files are skipped, which lets a repeat run copy only what
							// is missing.
							if (!dest.exists()) {
								File source = new File(file_name);
								// Data goes to a .tmp file that is renamed only after the full
								// copy, so dest exists only when complete. A partial .tmp from an
								// earlier failure is overwritten.
								File temp = new File(dest.getPath() + ".tmp");
								try (InputStream asset_stream = AssetManager.open(source.getPath(), AssetManager.ACCESS_STREAMING);
									 OutputStream fileStream = new FileOutputStream(temp)) {
									
									int read_count;
									
									while ( (read_count = asset_stream.read(bytes)) != -1 ) {
										fileStream.write(bytes, 0, read_count);
									}
									
									asset_stream.close();
									
									fileStream.flush();
									fileStream.close();
									
									temp.renameTo(dest);
								}
								catch (Exception ex) {
									Crashlytics.log("UnpackAPKAsset - Out of space");
									Log.e(ex, "Failed to extract " + source + " to " + dest.toString());
									
									// Any exception lands here, not only a full disk. The worker
									// then goes on with its next file.
									FoundProblem.set(true);
									
									BaseActivity.showOutOfSpaceDialog();
								}
							}
						}
					}
				}
			};
			
			threads[t_index] = new Thread(worker);
			threads[t_index].start();
			++t_index;
			
			file_index += files_per_thread;
		}
		
		Runnable joiner = new Runnable() {
			
			@Override
			public void run() {
				for (Thread t : threads) {
					// no worker is started when there are no files
					if (t == null) {
						continue;
					}
					try {
						t.join();
					} catch (InterruptedException e) {
					}
				}
				
				// Set only after every worker has joined, so IsDone true means no copy is still
				// running.
				IsDone.set(true);
			}
		};
		
		new Thread(joiner).start();
	}

	private void MakeDirectories(String[] files, String destination_dir) {
		/*
		 * Do this all at once, instead of each thread
		 * doing this at different times
		 */
		Set<String> directories = new HashSet<String>();
		for (String input_file : files) {
			// Parents are taken from the unflattened path. For example, dest plus data/a.bin gives
			// the directory dest/data.
			directories.add(new File(destination_dir, input_file).getParent());
		}
		for(String directory : directories) {
			File d = new File(directory);
			d.mkdirs();
		}
	}
	
	public void unpack(String source_dir, String destination_dir) {
		unpack(source_dir, destination_dir, null, false);
	}
	
	public void unpack(String source_dir, String destination_dir, String ignore_extension, boolean flatten_destination) {
		String[] files = null;
		try {
			files = AssetManager.list(source_dir);
		} catch (IOException ex) {
			Crashlytics.logException(ex);
			Log.e(ex, "Failed to get asset files from " + source_dir);
			// A listing failure ends the run as done without setting FoundProblem, so IsDone()
			// reports it as finished with nothing copied.
			IsDone.set(true);
			return;
		}
		
		for (int i = 0; i < files.length; ++i) {
			// Names from list are relative to source_dir; the prefix turns them into full asset
			// paths. For example, data plus a.bin gives data/a.bin, which is also the relative
			// destination path unless flattened.
			files[i] = source_dir + File.separator + files[i];
		}
		
		unpack(files, destination_dir, ignore_extension, flatten_destination);
	}
}
