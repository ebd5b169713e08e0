/*
 * Static app-wide settings: a user agent string, the "farm" folder under external storage, and an
 * updates folder name.
 */
package cn.fensadex.common;

import android.os.Environment;

import java.io.File;

public class AppConfig {
	
	public static String userAgent = "";

	public static final File farmDir = new File(Environment.getExternalStorageDirectory(), "farm");
	public static String updatesDirName = "Updates";

}
