/*
 * Checks that FileLogger returns this run's lines from GetAppLog. A new logger on the same folder
 * then starts empty, while the earlier run's text is kept in Logs/app-prev.log. TemporaryFolder
 * gives each run its own folder.
 */
package com.sollania.mfunity.debug;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

public class FileLoggerTest {
	@Rule
	public TemporaryFolder root = new TemporaryFolder();
	
	@Test
	public void linesComeBackAndTheNextRunKeepsThemAsPrev() throws Exception {
		FileLogger first = new FileLogger(root.getRoot());
		first.WriteLine("one");
		first.WriteLine("two");
		assertEquals("one\ntwo\n", first.GetAppLog());
		first.Finish();
		
		FileLogger second = new FileLogger(root.getRoot());
		assertEquals("", second.GetAppLog());
		assertEquals("one\ntwo\n", new String(Files.readAllBytes(new File(root.getRoot(), "Logs/app-prev.log").toPath()), "UTF-8"));
		second.Finish();
	}
}
