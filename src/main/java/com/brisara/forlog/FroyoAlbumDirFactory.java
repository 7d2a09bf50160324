package com.brisara.forlog;

import android.os.Environment;

import java.io.File;

/**
 * Album directory in the public pictures folder (API level 8 and later).
 */
public final class FroyoAlbumDirFactory extends AlbumStorageDirFactory {

	@Override
	public File getAlbumStorageDir(String albumName) {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
	}
}
