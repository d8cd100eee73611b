/*
 * Wraps the ebook back end's form-POST API as a set of independent static calls. Each method
 * builds an insertion-ordered map of string fields whose "act" entry names the server action,
 * posts it with WebUtil.doPost, logs the raw reply under tag "Webservice" and returns that reply
 * text unparsed. Account, login, SMS and profile actions go to LOGINURL, while the two course
 * actions go to BASEURL. Some calls add a "token" field made by passing a fixed string joined with
 * request values through TextUtil.MD5.
 */
package com.ixberix.ebook.ws;

import android.util.Log;

import com.ixberix.ebook.util.TextUtil;
import com.ixberix.ebook.util.WebUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds no instance state; all members are static, and the only shared data are the two base URL
 * constants below.
 */
public class Webservice {

	/**
	 * Used only by GetCourseList and GetCourseDetail.
	 */
	private static final String BASEURL = "http://api.service.example/Ebook/index/";
	/**
	 * Target of every method except the two course calls.
	 */
	private static final String LOGINURL = "http://api.service.example/EbookLogin/index/";
	
	/**
	 * 获取个人信息
	 * @param studentId
	 * @param sessionId
	 * @param uid
	 * @return
	 */
	public static String GetUserInfo(String studentId,String sessionId,String uid){
		// LinkedHashMap keeps the fields in the order they are put, so iterating params yields act
		// first and token last.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("act", "eb_getuser");
		params.put("studentId", studentId);
		params.put("sessionId", sessionId);
		params.put("uid", uid);
		// The token joins sessionId, the action name and studentId in that order; with sessionId
		// "s1" and studentId "42" the hashed input is "s1eb_getuser42", so changing any of these
		// values or the order changes the token.
		params.put("token", TextUtil.MD5(sessionId+"eb_getuser"+studentId));
		String route = LOGINURL;
		String content = WebUtil.doPost(route, params);
		Log.d("Webservice", "GetUserInfo:"+content);
		return content;
	}
	
	/**
	 * 保存用户信息
	 * @param studentId
	 * @param nickname
	 * @param sex
	 * @param birthday
	 * @param workstatus
	 * @param education
	 * @param interest
	 * @param sessionId
	 * @return
	 */
	public static String SaveUserInfo(String studentId,String nickname,String sex,String birthday,String workstatus,String education,String interest,String sessionId){
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("act", "eb_saveuser");
		params.put("studentId", studentId);
		params.put("nickname", nickname);
		params.put("sex", sex);
		params.put("birthday", birthday);
		params.put("workstatus", workstatus);
		params.put("education", education);
		params.put("interest", interest);
		params.put("sessionId", sessionId);
		// Same token pattern as GetUserInfo but with "eb_saveuser", so a sessionId and studentId
		// taken from one call are hashed with this action name here.
		params.put("token", TextUtil.MD5(sessionId+"eb_saveuser"+studentId));
		String route = LOGINURL;
		String content = WebUtil.doPost(route, params);
		Log.d("Webservice", "SaveUserInfo:"+content);
		return content;
	}
	
	/**
	 * 获取兴趣方向
	 * @return
	 */
	public static String GetInterest(){
		// Sends only the action name, with no token or user fields.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("act", "eb_getprolist");
		String route = LOGINURL;
		String content = WebUtil.doPost(route, params);
		Log.d("Webservice", "GetInterest:"+content);
		return content;
	}
	
	/**
	 * 手机端登录
	 * @param username
	 * @param password
	 * @return
	 */
	public static String Login(String username,String password){
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("act", "eb_login");
		params.put("email", username);
		params.put("pwd", password);
		// Fixed appstype constant, also sent by OtherLogin, GetSessionId and CheckMsg.
		params.put("appstype", "dzs_api_ssid");
		
		String route = LOGINURL;
		String content = WebUtil.doPost(route, params);
		Log.d("Webservice", "Login:"+content);
		return content;
	}
	
	/**
	 * 第三方登录
	 * @param openId
	 * @param platform
	 * @return
	 */
	public static String OtherLogin(String openId,String platform){
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("act", "eb_otherlogin");
		params.put("openid", openId);
		// Keys are sent exactly as written here, so renaming a key string changes the request the
		// server receives.
		params.put("platfrom", platform);
		params.put("appstype", "dzs_api_ssid");
		
		String route = LOGINURL;
		String content = WebUtil.doPost(route, params);
		Log.d("Webservice", "OtherLogin:"+content);
		return content;
	}
	
	/**
	 * 检查电话是否被注册
	 * @param phone
	 * @return
	 */
	public static String CheckPhone(String phone){
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("act", "eb_checkphone");
		params.put("phone", phone);
		
		String route = LOGINURL;
		String content = WebUtil.doPost(route, params);
		Log.d("Webservice", "CheckPhone:"+content);
		return content;
	}
	
	/**
	 * 发送验证短信接口
	 * @param phone
	 * @return
	 */
	public static String SendMsg(String phone){
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("act", "eb_sendmsg");
		params.put("phone", phone);
		// The token uses no session value: the action name followed by the phone, so phone "138"
		// gives the input "eb_sendmsg138".
		params.put("token", TextUtil.MD5("eb_sendmsg"+phone));
		
		String route = LOGINURL;
		String content = WebUtil.doPost(route, params);
		Log.d("Webservice", "SendMsg:"+content);
		return content;
	}
	
	/**
	 * 手机端注册
	 * @param phone
	 * @param nickname
	 * @param pwd
	 * @param code
	 * @param key
	 * @return
	 */
	public static String Register(String phone,String nickname,String pwd,String code,String key){
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("act", "eb_register");
		params.put("phone", phone);
		params.put("nickname", nickname);
		params.put("pwd", pwd);
		params.put("code", code);
		params.put("key", key);
		// Every registration sends the same constant project value, whatever the caller passes.
		params.put("project", "8");
		
		String route = LOGINURL;
		String content = WebUtil.doPost(route, params);
		Log.d("Webservice", "Register:"+content);
		return content;
	}
	
	/**
	 * 获取studentId和sessionId(uid)
	 * @param uid
	 * @return
	 */
	public static String GetSessionId(String uid){
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("act", "eb_getsession");
		params.put("uid", uid);
		params.put("appstype", "dzs_api_ssid");
		// The fixed string in this token is "getApiSession", not the act value, so this token is
		// formed differently from the others in this class.
		params.put("token", TextUtil.MD5("getApiSession"+uid));
		
		String route = LOGINURL;
		String content = WebUtil.doPost(route, params);
		Log.d("Webservice", "GetSessionId:"+content);
		return content;
	}
	
	/**
	 * 重置密码
	 * @param phone
	 * @param pwdnew
	 * @return
	 */
	public static String ResetPassword(String phone,String pwdnew){
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("act", "eb_updatepwd");
		params.put("phone", phone);
		// Only the phone and the new password are posted; no token or code goes with this request.
		params.put("pwdnew", pwdnew);
		
		String route = LOGINURL;
		String content = WebUtil.doPost(route, params);
		Log.d("Webservice", "ResetPassword:"+content);
		return content;
	}
	
	/**
	 * 验证手机号码接口
	 * @param key
	 * @param phone
	 * @param code
	 * @return
	 */
	public static String CheckMsg(String key,String phone,String code){
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("act", "eb_checkmsg");
		params.put("key", key);
		params.put("phone", phone);
		params.put("code", code);
		params.put("appstype", "dzs_api_ssid");
		// The key value comes first, then the action name, then the phone; the code is posted but
		// is not part of the token.
		params.put("token", TextUtil.MD5(key+"eb_checkmsg"+phone));
		String route = LOGINURL;
		String content = WebUtil.doPost(route, params);
		Log.d("Webservice", "CheckMsg:"+content);
		return content;
	}
	
	/**
	 * 获取电话号码
	 * @return
	 */
	public static String GetPhone(){
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("act", "eb_getphone");
		String route = LOGINURL;
		String content = WebUtil.doPost(route, params);
		Log.d("Webservice", "GetPhone:"+content);
		return content;
	}
	
	/**
	 * 获取课程列表
	 * @param membersId
	 * @return
	 */
	public static String GetCourseList(String membersId){
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("act", "eb_courselist");
		// The course calls use snake_case field names such as members_id and send no token.
		params.put("members_id", membersId);
		String route = BASEURL;
		String content = WebUtil.doPost(route, params);
		Log.d("Webservice", "GetCourseList:"+content);
		return content;
	}
	
	/**
	 * 获取课程详细信息
	 * @param courseId
	 * @param type
	 * @param identifyId
	 * @return
	 */
	public static String GetCourseDetail(String courseId,String type,String identifyId){
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("act", "eb_courseinfo");
		params.put("course_id", courseId);
		// identify_id is put before type, so the map yields it first even though the method takes
		// type first.
		params.put("identify_id", identifyId);
		params.put("type", type);
		String route = BASEURL;
		String content = WebUtil.doPost(route, params);
		Log.d("Webservice", "GetCourseDetail:"+content);
		return content;
	}
}
