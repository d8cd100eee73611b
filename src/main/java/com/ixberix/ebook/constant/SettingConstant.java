/*
 * Fixed settings: the local download folder under the app's data directory, remote addresses of
 * version description files and uploads, a fallback hotline number, and the boolean switch
 * FLAG_UMENG.
 */
package com.ixberix.ebook.constant;

/**
 * @Description: 参数配置常量.
 */
public class SettingConstant {

	// 下载本地路径
	public static final String DOWNLOAD_PATH = "/Android/data/com.ixberix.ebook/";

	// 更新文件.xml路径
	public static final String UPDATE_URL = "http://api.vendor.example/AppConfig/ebook_version.xml";

	// 更新文件.apk路径
	public static final String DOWN_GDWX = "http://api.vendor.example/AppConfig/Version.xml";
	public static final String DOWN_TIKU = "http://api.vendor.example/AppConfig/tiku_version.xml";

	// 服务器路径
	public static final String SERVER_PATH = "http://v.vendor.example/share/v/Uploads/";
	
	// 默认咨询电话
	public static final String DEFAULT_HOTLINE = "4000000000";
	
	// 是否发送友盟
	public static final boolean FLAG_UMENG = true;
	
}
