/*
 * Extraction walks the archive's entries in order, creating folders and copying each file over any
 * existing one. The listener must be set before unzipFile, which calls it around the work, and the
 * tag is read at each callback.
 */
package com.calterio.roadbook.tv.zip;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks a zip archive into a folder, on the calling thread, and tells its listener when it
 * starts, finishes or fails; the listener gets back the tag set with setTag.
 */
public class ZipFileHandler {

	public enum ZipType {
		UNZIP
	}

	public interface ZipFileListener {
		void onStart(ZipType type, String srcFilePath, String dstFilePath, Object tag);

		void onFinished(ZipType type, String srcFilePath, String dstFilePath, Object tag);

		void onException(Object tag);
	}

	/**
	 * Required, since unzipFile calls it without a null check.
	 */
	private ZipFileListener mListener;
	private Object mTag;

	public void setZipFileListener(ZipFileListener listener) {
		mListener = listener;
	}

	public void setTag(Object tag) {
		mTag = tag;
	}

	/**
	 * A broken or missing archive reports onException and throws.
	 */
	public void unzipFile(String srcZipPath, String dstDirPath) throws IOException {
		mListener.onStart(ZipType.UNZIP, srcZipPath, dstDirPath, mTag);
		// try-with-resources closes the archive on every path, failure included.
		try (ZipFile zip = new ZipFile(srcZipPath)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// Entry names are used as paths under dstDirPath; a name like a/b.txt lands in
				// dstDirPath/a/b.txt.
				File out = new File(dstDirPath, entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				// Parent folders are made because an archive may list a file before its folder
				// entry, or without one.
				out.getParentFile().mkdirs();
				try (InputStream in = zip.getInputStream(entry)) {
					// Replaces a file left by an earlier unzip instead of failing.
					Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		} catch (IOException e) {
			// The listener hears of the failure, the caller still gets the exception, and
			// onFinished is skipped.
			mListener.onException(mTag);
			throw e;
		}
		mListener.onFinished(ZipType.UNZIP, srcZipPath, dstDirPath, mTag);
	}
}
