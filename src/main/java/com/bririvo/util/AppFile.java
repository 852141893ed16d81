/*
 * Saves a string to a private internal-storage file through AppConfig's static context and reads
 * it back, with mode 0 overwriting any earlier content. save reports failure as false, while read
 * returns "" on any error, which looks the same as an empty file.
 */
package com.bririvo.util;

import com.bririvo.AppConfig;

import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.nutz.lang.Streams;

public class AppFile {
	public static boolean save(String filename, String data) {
		boolean isOk = false;
		try {
			FileOutputStream outStream = AppConfig.getStaticContext().openFileOutput(
					filename, 0);
			try {
				outStream.write(data.getBytes());
			} finally {
				outStream.close();
			}
			isOk = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isOk;
	}

	public static String read(String filename) {
		String result = "";
		try {
			
			FileInputStream inStream = AppConfig.getStaticContext().openFileInput(filename);

			byte[] bt = Streams.readBytesAndClose(inStream);
			result = new String(bt);
			
			
		} catch (Exception e) {
		
		}
		return result;
	}
}
