/*
 * Builds file locations for downloads and checks storage. It uses a data directory set through
 * initDataDir, a zip subdirectory beneath it, and file names taken from a DownloadItem's name,
 * version code and file type. Path builders pick the directory by file type, append a sanitized
 * name and, for partial files, a .temp suffix. hasDownloadFile checks both the final and the temp
 * path. The static path fields are shared by every caller, so initDataDir must run before any path
 * is built.
 */
package com.raldelia.gongjudashi.lib.downloader;

import android.os.Environment;
import android.os.StatFs;

import com.raldelia.gongjudashi.lib.downloader.data.AppItem;
import com.raldelia.gongjudashi.lib.downloader.data.DownloadItem;

import java.io.File;

public class DownloadUtils {

    public static String DATA_DIR;

    /**
     * Computed when the class loads, from DATA_DIR's value at that moment; initDataDir recomputes
     * it so it follows the directory set later.
     */
    public static String ZIP_PATH = DATA_DIR + File.separator + "zip" + File.separator;

    public static void initDataDir(String dataDir) {
        DATA_DIR = dataDir;
        ZIP_PATH = DATA_DIR + File.separator + "zip" + File.separator;
    }

    // Type 3 files go to the zip directory, everything else to the data directory
    public static String getDownloadDirPath(int fileType) {
        String downloadDir;
        switch (fileType) {
            case 2:
                downloadDir = DATA_DIR;
                break;
            case 3:
                downloadDir = ZIP_PATH;
                break;
            default:
                downloadDir = DATA_DIR;
                break;
        }
        return downloadDir;
    }

    /**
     * Example: name game, vcode 5 and fileType 3 give ZIP_PATH, then a separator, then game_5.
     */
    public static String getFileDownloadPath(DownloadItem downloadItem) {
        return getDownloadDirPath(downloadItem.fileType) + File.separator + getFileNameFromDownloadTask(downloadItem);
    }

    public static String getTempFileDownloadPath(DownloadItem downloadItem) {
        return getDownloadDirPath(downloadItem.fileType) + File.separator + getFileNameFromDownloadTask(downloadItem) + ".temp";
    }

    /**
     * The fileType argument only chooses the directory; the file name still follows
     * downloadItem.fileType.
     */
    public static String getFileDownloadPath(DownloadItem downloadItem, int fileType) {
        return getDownloadDirPath(fileType) + File.separator + getFileNameFromDownloadTask(downloadItem);
    }

    public static String getTempFileDownloadPath(DownloadItem downloadItem, int fileType) {
        return getDownloadDirPath(fileType) + File.separator + getFileNameFromDownloadTask(downloadItem) + ".temp";
    }

    /**
     * Returns true when either the finished file or its .temp partial exists, so an interrupted
     * download also counts. A plain AppItem is first copied into a DownloadItem so the same path
     * logic applies.
     */
    public static boolean hasDownloadFile(AppItem appItem) {
        boolean hasDownloadedFile = true;
        DownloadItem downloadItem;
        if (appItem instanceof DownloadItem) {
            downloadItem = (DownloadItem) appItem;
        } else {
            downloadItem = new DownloadItem();
            downloadItem.fill(appItem);
        }
        File appFile = new File(getFileDownloadPath(downloadItem));
        if (!appFile.exists()) {
            File tempFile = new File(getTempFileDownloadPath(downloadItem));
            if (!tempFile.exists()) {
                hasDownloadedFile = false;
            }
        }
        return hasDownloadedFile;
    }

    private static String getFileNameFromDownloadTask(DownloadItem downloadItem) {
        String filePath = null;
        try {
            // Type 3 names carry the version code, so several versions can sit side by side; other
            // types use the bare name.
            switch (downloadItem.fileType) {
                case 2:
                    filePath = downloadItem.name + "";
                    break;
                case 3:
                    filePath = downloadItem.name + "_" + downloadItem.vcode;
                    break;
                default:
                    filePath = downloadItem.name + "";
                    break;
            }
        } catch (Exception e) {
            DownloadLog.error(DownloadUtils.class, "getFileNameFromDownloadTask", e);
        }
        return toSingleFileName(filePath);
    }

    private static String toSingleFileName(String fileName) {
        if (fileName == null) {
            return null;
        }
        // Both kinds of slash and the platform separator become underscores, so a/b becomes a_b
        // and a name cannot add directory levels.
        String single = fileName.replace('/', '_').replace('\\', '_').replace(File.separatorChar, '_');
        // The names . and .. would refer to directories, so they become _ and __.
        if (".".equals(single) || "..".equals(single)) {
            single = single.replace('.', '_');
        }
        return single;
    }

    public static long getSDCardAvailableSpace() {
        StatFs sdCardFile = new StatFs(Environment.getExternalStorageDirectory().toString());
        long sdCardBlockSize = sdCardFile.getBlockSize();
        long sdCardBlockSurplus = sdCardFile.getAvailableBlocks();
        // Free space in bytes is block size times available blocks, computed in 64 bits; for
        // example, 4096 times 1000 gives 4,096,000.
        return sdCardBlockSize * sdCardBlockSurplus;
    }
}
