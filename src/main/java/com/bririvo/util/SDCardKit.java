/*
 * Resolves the external storage root when it is mounted, creates a subdirectory under it on
 * demand, and writes content to a file there through Nutz Files.
 */
package com.bririvo.util;

import android.os.Environment;

import java.io.File;

import org.nutz.lang.Files;

public class SDCardKit {

	/**
	 * 保存文件
	 */
	public static String saveFile(String path, String name, Object content) {
		// Any exception is swallowed, and the method then returns null instead of a path.
		String dir = null;
		try {
			dir = getSDPath(path);
			File file = new File(dir, name);
			Files.write(file, content);
			return file.getAbsolutePath();
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * 取得根目录
	 */
	public static String getSDPath() {
		String sdDir = null;
		try {
			boolean sdCardExist = Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
			if (sdCardExist) {
				sdDir = Environment.getExternalStorageDirectory()
						.getAbsolutePath();// 获取根目录
			}
		} catch (Exception e) {
		}
		return sdDir;
	}

	/**
	 * 取得明细目录，如果不存在则创建
	 */
	public static String getSDPath(String path) {
		// Returns null when storage is not mounted; otherwise the directory is created if absent.
		String root = getSDPath();
		if (root == null) {
			return null;
		}
		File file = new File(root, path);
		if (!file.exists()) {
			file.mkdirs();
		}
		return file.getAbsolutePath();
	}
}
