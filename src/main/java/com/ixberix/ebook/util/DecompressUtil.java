/*
 * Extracts zip and rar archives into a target directory on disk. unzip walks the zip entries,
 * skips any whose resolved path falls outside the target, and copies each file through
 * getRealFileName, which creates its parent folders. unrar accepts a single archive or a folder,
 * which recurseDirectory walks, handing every file to getFile; only paths ending in rar are
 * opened. getFile checks each header with the same isInsideDir test, makes folder entries as
 * folders, and writes file entries to files prepared by createFile and makeFile.
 */
package com.ixberix.ebook.util;

import android.util.Log;

import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.io.ReadOnlyAccessFile;
import com.github.junrar.rarfile.FileHeader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

/*
 * 		DecompressUtil：
 * 		（1）解压功能
 */

/**
 * 功能1：解压功能
 * 1.解压.zip 文件
 * 2.解压.rar文件
 */

public class DecompressUtil {

	/**
	 * 解压zip文件
	 * 
	 * @param srcZipFilePath
	 * @param outFileName
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	public void unzip(String srcZipFilePath, String outFileName) throws IOException {
		// Entry names are decoded with the GBK charset.
		ZipFile zipFile = new ZipFile(srcZipFilePath, "GBK");
		Enumeration emu = zipFile.getEntries();
		// One 1024-byte buffer is reused for every entry; the read loop writes only the canLen
		// bytes each read returned.
		byte[] buf = new byte[1024];
		while (emu.hasMoreElements()) {
			ZipEntry entry = (ZipEntry) emu.nextElement();
			// Directory entries are not written themselves; getRealFileName makes folders on
			// demand when a file inside them is written.
			if (!entry.isDirectory()) {
				// An entry such as ../x.txt resolves above outFileName and is skipped instead of
				// being written there.
				if (!isInsideDir(new File(outFileName), entry.getName())) {
					continue;
				}
				InputStream is = new BufferedInputStream(zipFile.getInputStream(entry));
				int canLen = 0;
				// getRealFileName creates the entry's parent folders before the stream is opened,
				// so FileOutputStream has a folder to write into.
				OutputStream os = new BufferedOutputStream(new FileOutputStream(getRealFileName(outFileName, entry.getName())));
				while ((canLen = is.read(buf, 0, 1024)) != -1) {
					os.write(buf, 0, canLen);
				}
				is.close();
				os.close();
			}
		}
		zipFile.close();
	}

	/**
	 * Both paths are made canonical, after backslashes in the entry become slashes, so .. segments
	 * are collapsed. Example: base /sd/out and entry a/../../b give /sd/b, which lacks the prefix
	 * /sd/out/, so the result is false.
	 */
	private boolean isInsideDir(File baseDir, String entryName) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String targetPath = new File(baseDir, entryName.replace('\\', '/')).getCanonicalPath();
		// The trailing separator stops a sibling such as /sd/outside from matching base /sd/out.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.startsWith(prefix);
	}

	// 给定根目录，返回一个相对路径所对应的实际文件名.

	private File getRealFileName(String baseDir, String absFileName) {
		// Every segment but the last becomes a folder under baseDir: for a/b/c.txt the folders a/b
		// are made and c.txt is returned inside them. A name with no slash gives a file directly
		// in baseDir, which is still created with mkdirs if missing.
		String[] dirs = absFileName.split("/");
		File ret = new File(baseDir);
		if (dirs.length > 1) {
			for (int i = 0; i < dirs.length - 1; i++) {
				ret = new File(ret, dirs[i]);
			}
		}
		if (!ret.exists())
			ret.mkdirs();
		ret = new File(ret, dirs[dirs.length - 1]);
		return ret;
	}

	/**
	 * @param srcRarPath
	 *            rar文件路径，或包含rar文件的目录路径
	 * @param outFileName
	 *            解压到何路径
	 */
	public void unrar(String srcRarPath, String outFileName) {
		// When srcRarPath does not exist, nothing happens and no error is reported.
		File srcFile = new File(srcRarPath);
		// testing all files- input as directory
		if (srcFile.exists()) {
			if (srcFile.isDirectory()) {
				recurseDirectory(srcFile, outFileName);
			}
			// testing single file
			else {
				getFile(srcFile, outFileName);
			}
		}
	}

	/**
	 * @param file
	 *            rar文件
	 * @param path
	 *            解压到何路径
	 */
	private void getFile(File file, String path) {
		// A file whose path does not end in rar is ignored without a log, which lets
		// recurseDirectory pass every file of a folder here.
		if (null != file && file.exists()) {
			Log.i("getFile", ">>>>>> testing archive: " + file);
			boolean success = false;
			String filePath = file.toString();
			// The last three characters of the path are compared ignoring case, so archive.RAR
			// also matches.
			String extension = filePath.substring(filePath.length() - 3);
			if (extension.equalsIgnoreCase("rar")) {
				System.out.println(file.toString());
				Archive arc = null;
				ReadOnlyAccessFile in = null;
				// If the Archive cannot be built, the method logs and returns before any entry is
				// written.
				try {
					arc = new Archive(file);
				} catch (RarException e) {
					Log.e("getFile", "archive consturctor error", e);
					if (success)
						try {
							in.close();
						} catch (IOException e2) {
							e2.printStackTrace();
						}
					return;
				} catch (Exception e1) {
					Log.e("getFile", "file: " + file + " extraction error - does the file exist?" + e1);
					if (success)
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					return;
				}

				try {
					// An encrypted archive, or any encrypted entry, ends the whole run; entries
					// after an encrypted one are not extracted either.
					if (arc != null) {
						// get the headers
						if (arc.isEncrypted()) {
							Log.w("getFile", "archive is encrypted cannot extreact");
							return;
						}
						for (FileHeader fh : arc.getFileHeaders()) {
							if (fh.isEncrypted()) {
								Log.w("getFile", "file is encrypted cannot extract: " + fh.getFileNameString());
								return;
							}
							Log.i("getFile", "extracting file: " + fh.getFileNameString());
							if (fh.isFileHeader() && fh.isUnicode()) {
								Log.i("getFile", "unicode name: " + fh.getFileNameW());
							}
							Log.i("getFile", "start: " + new Date());
							File fileParent = new File(path);
							// The Unicode name is used when the header has one, the same choice
							// createFile makes, so the directory check applies to the path that is
							// actually written.
							String entryName = (fh.isFileHeader() && fh.isUnicode()) ? fh.getFileNameW() : fh.getFileNameString();
							if (!isInsideDir(fileParent, entryName)) {
								Log.w("getFile", "skipping entry outside target directory: " + entryName);
								continue;
							}
							// A folder entry is made as a folder, so the entries inside it land there.
							if (fh.isDirectory()) {
								new File(fileParent, entryName.replace('\\', '/')).mkdirs();
								continue;
							}
							// createFile resolves the name under path and creates intermediate
							// folders when the name uses backslashes.
							File f = createFile(fh, fileParent);
							OutputStream stream = new FileOutputStream(f);
							try {
								// A failed extraction stops the whole archive; finally still
								// closes the stream.
								arc.extractFile(fh, stream);
							} catch (Exception e) {
								Log.e("getFile", "error extracting file: " + fh.getFileNameString(), e);
								return;
							} finally {
								stream.close();
							}
							Log.i("getFile", "end: " + new Date());
						}
					}
					Log.i("getFile", "successfully tested archive: " + file);
				} catch (Exception e1) {
					Log.e("getFile", "file: " + file + " extraction error - does the file exist?" + e1);
				} finally {
					// arc is closed here on every exit from the try, including the early returns
					// for encrypted entries.
					try {
						arc.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}
		} else {
			Log.e("getFile", "error file " + file + " does not exist");
		}
	}

	/**
	 * Walks the tree depth-first and calls getFile on each regular file, extracting every archive
	 * found into the same path; a null listFiles result, as for an unreadable folder, is treated
	 * as empty.
	 */
	private void recurseDirectory(File dir, String path) {
		if (null != dir && dir.exists()) {
			if (dir.isDirectory()) {
				File[] list = dir.listFiles();
				if (null != list) {
					for (File f : list) {
						recurseDirectory(f, path);
					}
				}
			}
			// testing single file
			else {
				getFile(dir, path);
			}
		}
	}

	/**
	 * An existing file is returned unchanged; otherwise makeFile builds it, and if that throws,
	 * the plain new File is returned after the error is printed.
	 */
	private File createFile(FileHeader fh, File parent) {
		String name;
		if (fh.isFileHeader() && fh.isUnicode()) {
			name = fh.getFileNameW();
		} else {
			name = fh.getFileNameString();
		}
		File f = new File(parent, name);
		if (!f.exists()) {
			try {
				f = makeFile(parent, name);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return f;
	}

	private File makeFile(File parent, String name) throws IOException {
		File f = null;
		// Names are split on backslash, which the rar names use here between folders; a name with
		// no backslash returns a File without creating it on disk.
		String[] dirs = name.split("\\\\");
		if (null == dirs) {
			return f;
		}
		String path = "";
		int size = dirs.length;
		if (size == 1) {
			return new File(parent, name);
		} else if (size > 1) {
			// Each folder level is made one at a time with mkdir, parent first, so a\b\c.txt makes
			// a, then a/b, then creates the empty file c.txt.
			for (int i = 0; i < dirs.length - 1; i++) {
				path = path + File.separator + dirs[i];
				new File(parent, path).mkdir();
			}
			path = path + File.separator + dirs[dirs.length - 1];
			f = new File(parent, path);
			f.createNewFile();
		} else {
			return null;
		}
		return f;
	}

}
