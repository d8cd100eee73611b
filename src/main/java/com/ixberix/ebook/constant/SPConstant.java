/*
 * Key names for the shared preferences file called "ebook": a first-launch guide flag, screen
 * width and height, the hotline number, and the signed-in member's session and profile values. The
 * keys are plain strings with no type attached, so the code that writes a value and the code that
 * reads it must agree on its type.
 */
package com.ixberix.ebook.constant;

/**
 * @Description: SP值常量.
 */
public class SPConstant {

	// 引用名称
	public static final String MY_SP = "ebook";
	
	// 记录首次登录
	public static final String SHOW_GUIDE = "show_guide";

	// 屏幕宽度、高度
	public static final String WIDTH = "width";
	public static final String HEIGHT = "height";
	
	// 咨询电话
	public static final String HOTLINE = "hotline";

	// 会员信息
	public static final String USER_SESSION_ID = "user_session_id";
	/**
	 * USER_ID, USER_UID and USER_MEMBERS_ID are three separate keys.
	 */
	public static final String USER_ID = "user_id";
	public static final String USER_UID = "user_uid"; // 云盘空间id
	
	public static final String USER_NAME = "user_name";
	public static final String USER_NICKNAME = "user_nickname";
	public static final String USER_MOBILE = "user_mobile";
	public static final String USER_MAIL = "user_mail";
	public static final String USER_BIRTHDAY = "user_birthday";

	public static final String USER_SEX = "user_sex";
	public static final String USER_PIC_PATH = "user_pic_path";

	public static final String USER_LASTLOGIN = "user_lastlogin";
	public static final String USER_INTEREST = "user_interest";
	public static final String USER_STATUS = "user_status";
	public static final String USER_MEMBERS_ID = "user_members_id";
	
	/**
	 * A different key from USER_INTEREST, with no user_ prefix.
	 */
	public static final String INTEREST = "interest";
	public static final String USER_EDUCATION = "user_education";
	public static final String USER_PWD_STRENGTH = "user_pwd_strength";

	
}
