package com.brisara.forlog;

import android.os.Environment;

import java.io.File;

/**
 * Album directory under the external storage's DCIM folder, for API levels before 8.
 */
public final class BaseAlbumDirFactory extends AlbumStorageDirFactory {

	private static final String CAMERA_DIR = "/dcim/";

	@Override
	public File getAlbumStorageDir(String albumName) {
		return new File(Environment.getExternalStorageDirectory() + CAMERA_DIR + albumName);
	}
}
