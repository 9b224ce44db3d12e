/*
 * Copies bundled plugin files from the app's assets into a folder under the app data directory,
 * and provides helpers that copy a stream into a file. copyPlugIn lists the asset folder and
 * writes each plugin that is not yet installed straight to its target. For a plugin that already
 * exists, it first copies the asset to a .temp file and keeps whichever copy FileCheckUtil reports
 * with the equal or higher version code. Every copy path ends in copyFile(InputStream, File),
 * which recreates the target and closes the stream it was given.
 */
package com.raldelia.gongjudashi.util;

import android.content.Context;

import com.raldelia.gongjudashi.lib.commen.FileCheckUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {

	public static void copyPlugIn(Context context) throws IOException{
		String[] pList = context.getAssets().list(Constants.PLUGIN_ASSETS_PATH);
		// A missing or empty asset folder returns before the target folder is created.
		if (pList == null || pList.length == 0) return;
		String tartFolder = new StringBuilder(context.getApplicationInfo().dataDir).
					append(File.separator).
					append(Constants.PLUGIN_FOLDER).toString();
		File folder = new File(tartFolder);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		
		for (int i = 0; i < pList.length; i++) {
			InputStream is = context.getAssets().open(
					new StringBuilder(Constants.PLUGIN_ASSETS_PATH).
					append(File.separator).
					append(pList[i]).toString()
					);
			String targetFile = new StringBuilder(tartFolder).
					append(File.separator).
					append(pList[i]).toString();
			String tempPath = new StringBuilder(targetFile).
					append(".temp").toString();
			File file = new File(targetFile);

			// With no existing target there is nothing to compare, so the asset is written in
			// place without a version check.
			if (!file.exists()) {
				copyFile(is, file);
			} else {
				// replace the existing plugin only if the bundled one is not older
				File tempFile = new File(tempPath);
				copyFile(is, tempFile);
				// Ties also replace the file, so a bundled plugin with the same version code
				// overwrites the installed copy.
				if (FileCheckUtil.getApkFileVcode(context, tempPath) >= 	FileCheckUtil.getApkFileVcode(context, targetFile)) {
					file.delete();
					tempFile.renameTo(file);
				} else {
					tempFile.delete();
				}
			}
		}
	}
	
	public static void copyFile(String sourcePath, String targetPath) throws IOException {
		File sourceFile = new File(sourcePath);
		// A missing source file is ignored: nothing is thrown and no target is created.
		if (sourceFile.exists()) {
			File targetFile = new File(targetPath);
			if (targetFile.exists()) {
				targetFile.delete();
			}
			targetFile.createNewFile();
			
			FileInputStream is = new FileInputStream(sourceFile);
			copyFile(is, targetFile);
		}
	}

	public static void copyFile(InputStream is, String targetPath) throws IOException{
		File targetFile = new File(targetPath);
		copyFile(is, targetFile);
	}

	public static void copyFile(InputStream is, File targetFile) throws IOException {

        BufferedInputStream inBuff = null;
        BufferedOutputStream outBuff = null;
        try {

            // 新建文件输入流并对它进行缓冲
            inBuff = new BufferedInputStream(is);

            // 新建文件输出流并对它进行缓冲
            if (targetFile.exists()) {
            	targetFile.delete();
            }
            // Deleting and then recreating leaves an empty file, so no bytes from a longer old
            // file survive after the copy.
            targetFile.createNewFile();
            outBuff = new BufferedOutputStream(new FileOutputStream(targetFile));
            
            // 缓冲数组
            byte[] b = new byte[1024];
            int len;
            while ((len = inBuff.read(b)) != -1) {
                outBuff.write(b, 0, len);
            }
            // 刷新此缓冲的输出流
            outBuff.flush();
        } finally {
        	if (inBuff != null) {
        		inBuff.close();
        	}
        	if (outBuff != null) {
        		outBuff.close();
        	}
        	// The caller's stream is closed here as well, so callers must not reuse it after the
        	// copy.
        	if (is != null) {
        		is.close();
        	}
        }
    
	}
}
