/*
 * File helpers: read a whole file as UTF-8 text, and delete a tree depth-first.
 */
package com.calterio.utility;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtils {

	public static String readTextFromFile(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Deletes a file, or a folder with all it holds.
	 */
	public static void deleteFileOrFolderContent(File file) {
		// listFiles is null for a plain file or an unreadable folder, so recursion stops there and
		// only the file itself is deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children)
				deleteFileOrFolderContent(child);
		}
		// Children go first, since a folder has to be empty to be deleted; a failed delete is
		// ignored.
		file.delete();
	}
}
