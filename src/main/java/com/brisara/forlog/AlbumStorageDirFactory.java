/*
 * Declares one abstract hook that maps an album name to a storage directory.
 */
package com.brisara.forlog;

import java.io.File;

public abstract class AlbumStorageDirFactory {

	public abstract File getAlbumStorageDir(String albumName);
}
