/*
 * Manages cache folders under a given external storage path. The constructor derives fixed folder
 * paths from the package name, and getters expose them. The remaining methods write, copy, look up
 * and delete files in those folders or in caller-given ones. Folders are created only when a file
 * is written or copied, and most methods log or swallow failures, returning null, false or absent
 * instead of throwing.
 */
package com.cyrotro.picplaypost.utils;

import android.content.Context;

import com.google.common.base.Optional;

import java.io.File;
import java.io.FileOutputStream;

import timber.log.Timber;

public final class OnlineContentCachingUtil {

	private String youtubeInfoDir;
	private String audiosDir;

	private String slideshowDir;

	private String feedDir;

	private String giphyDir;

	private String rootDir;

	private String instagramDir;
	
	/**
	 * Every path starts with externalCacheDirPath, /Android/data/ and the package name; rootDir
	 * stops there, and each other field adds one subfolder. Since each is built by concatenation,
	 * none is null.
	 */
	public OnlineContentCachingUtil(Context context, String externalCacheDirPath) {
		audiosDir = externalCacheDirPath + "/Android/data/" + context.getPackageName() + "/audios";
		slideshowDir = externalCacheDirPath + "/Android/data/" + context.getPackageName() + "/photoslideshow";
		youtubeInfoDir = externalCacheDirPath + "/Android/data/" + context.getPackageName() + "/youtubevideoinfo";
		feedDir = externalCacheDirPath + "/Android/data/" + context.getPackageName() + "/feed";
		giphyDir = externalCacheDirPath + "/Android/data/" + context.getPackageName() + "/giphy";
		instagramDir = externalCacheDirPath + "/Android/data/" + context.getPackageName() + "/instagram";
		rootDir = externalCacheDirPath + "/Android/data/" + context.getPackageName();
	}

	public Optional<String> getYoutubeInfoDir() {
		return Optional.fromNullable(youtubeInfoDir);
	}

	public Optional<String> getGiphyDir() {
		return Optional.fromNullable(giphyDir);
	}

	public Optional<String> getAudiosDir() {
		return Optional.fromNullable(audiosDir);
	}
	
	/**
	 * Where the chosen music video's preview is kept for the preview screens.
	 */
	public Optional<String> getMusicVideosDir() {
		// The path is rebuilt from rootDir on each call and is not created on disk.
		return Optional.fromNullable(rootDir + "/musicvideos");
	}

	public String getSlideshowDir() {
		return slideshowDir;
	}



	/**
	 * Creates targetDir and any missing parents, copies filePath to targetDir/fileName with
	 * StreamUtils.copyFile, and returns that destination File; the mkdirs result is not checked.
	 */
	public File copyFileToDir(String filePath, File targetDir, String fileName) {
		if(slideshowDir == null) {
			return null;
		} else {
			if(!targetDir.exists()) {
				targetDir.mkdirs();
			}
			File from = new File(filePath);
			File to = new File(targetDir + "/" + fileName);
			StreamUtils.copyFile(from, to);
			return to;
		}
	}

	/**
	 * Returns absent for an empty array and for a null array, because the NullPointerException is
	 * caught, and when the file cannot be opened or written.
	 */
	public Optional<File> saveBytesToFile(byte[] bytes, String fileName, String dirPath) {
		FileOutputStream fos = null;
		File file = null;
		try {

			// A null array throws here and lands in the catch below.
			int chunkSize = bytes.length;

			if(chunkSize < 1) {
				return Optional.absent();
			} else {
				File dir = new File(dirPath);
				if(!dir.exists()) {
					dir.mkdirs();
				}
				if(!dir.isDirectory()) {
					throw new Exception("Exception Not a directory.");
				}
				file = new File(dirPath + "/" + fileName);

				// FileOutputStream replaces any existing file with the same name.
				fos = new FileOutputStream(file);

				fos.write(bytes, 0, chunkSize);

				fos.close();

			}

		} catch (Exception ex) {
			file = null;
		} finally {
			// Closing again after the in-try close is harmless; this close matters when write
			// throws before reaching it.
			if(fos != null) {
				try {
					fos.close();
				} catch (Exception ex) {
				}
			}
		}
		return Optional.fromNullable(file);
	}
	
	
	// Deletes the oldest cached Giphy file once more than 50 are stored
	public void trimGiphyCache() {
		File directory;
		try {
			directory = new File(giphyDir);
			if(!directory.exists()) {
				// A missing directory, like a null result from listFiles, ends in the empty catch
				// and deletes nothing.
				throw new Exception("Exception: Giphy direcotry.");
			} else {
				File[] files = directory.listFiles();
				
				// Only one file is removed per call, so 53 files drop to 52; among equal
				// lastModified times, the first one listed is kept as oldest.
				if (files.length > 50) {
					File oldestFile = null;
					for (File file : files) {
						
						if(oldestFile != null) {
							if(oldestFile.lastModified() > file.lastModified()) {
								oldestFile = file;
							}
						} else {
							oldestFile = file;
						}
					}
					if(oldestFile != null) {
						oldestFile.delete();
					}
				}
			}
		} catch (Exception ex) {
			
		}
	}
	
	/**
	 * Deletes direct children whose name contains occurrence, such as x_abc.mp4 for abc. It does
	 * not recurse, and a matching non-empty subdirectory stays because File.delete fails on it.
	 * Errors are logged through Timber.
	 */
	public void deleteFilesContaining(String occurrence, String path) {
		try {
			File directory = new File(path);
			if(directory.isDirectory()) {
				
				for (File file : directory.listFiles()) {
					if(file.getName().contains(occurrence)) {
						file.delete();
					}
				}
			}
		} catch(Exception e) {
			Timber.e(e, "");
		}
	}
	
	/**
	 * Deletes only the direct children of path; non-empty subdirectories stay, and all errors are
	 * ignored.
	 */
	public void clearDirectoryPath(String path) {
		try {
			File directory = new File(path);
			if(directory.isDirectory()) {
				
				for(File file : directory.listFiles()) {
					try {
						file.delete();
					} catch(Exception innerException) {
					}
				}
			}
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Does the same as clearDirectoryPath but takes a File, and a null directory does nothing.
	 */
	public void clearDirectory(File directory) {
		try {
			if(directory != null && directory.isDirectory()) {
				
				for(File file : directory.listFiles()) {
					try {
						file.delete();
					} catch(Exception innerException) {
					}
				}
			}
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Returns false when path is not a directory, when no name contains occurrence, or when
	 * listing fails.
	 */
	public boolean hasFileContaining(String occurrence, String path) {
		try {
			File directory = new File(path);
			if(directory.isDirectory()) {
				for(File file : directory.listFiles()) {
					if(file.getName().contains(occurrence)) {
						return true;
					}
				}
			}
		} catch(Exception e) {
		}
		return false;
	}
	
	/**
	 * Returns the first name match in listFiles order, which is not sorted. A non-directory or
	 * null argument is logged and gives null.
	 */
	public File findFileContaining(File directory, String occurrence) {
		try {
			if(directory.isDirectory()) {
				for(File file : directory.listFiles()) {
					if(file.getName().contains(occurrence)) {
						return file;
					}
				}
			} else {
				throw new Exception("Param 1 Must be directory");
			}
		} catch(Exception e) {
			Timber.e(e, "");
		}
		return null;
	}

}
