package org.mortbay.fileop;

import android.os.Environment;

/**
 * 公共路径
 */
public class DouMiaoUtil {

	// i-Jetty的主目录，其下webapps/apps即本应用
	public static final String __JETTY_DIR_STRING = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/jetty";
}
