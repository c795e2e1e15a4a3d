/*
 * Wraps the remote user service as static calls that each return the server's raw JSON reply as a
 * String, leaving parsing to callers. Each method builds a JSONObject from its arguments,
 * serializes and URL-encodes it, and appends it to a fixed GET URL of the form HTTP + SERVER +
 * USER_SERVICE_METHOD + method name + PARM_JSON + payload before calling HttpUtils_2.getData. The
 * only exception is invites, which sends the same service and method as POST form fields. A few
 * methods check TestData.TEST_DATA and, when it is set, return a canned reply without any network
 * traffic. The class holds no mutable state, so calls need no particular order.
 */
package com.garrivik.service.http;

import com.garrivik.test.TestData;
import com.garrivik.utils.HttpUtils_2;
import com.garrivik.utils.MD5Utils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static constants or static methods, so the class is used without creating an
 * instance, and concurrent calls share nothing but the constants.
 */
public class HttpUserService {
	private static final String TAG = "HttpUserService";
	
	/**
	 * Scheme prefix; every request URL starts with this string followed by SERVER and a path.
	 */
	public static final String HTTP = "http://";
	/**服务器地址*/
	private static final String SERVER = "service.rcserver.example:8080";
	/**
	 * The method name is concatenated directly after "method=", so each caller passes the bare
	 * server method name, for example "login", with no separator.
	 */
	public static final String USER_SERVICE_METHOD = "/rcserver/rcservice?serviceName=UserService&method=";

	/**
	 * Starts the payload parameter; the JSON text after it is URL-encoded because its braces,
	 * quotes and colons would otherwise break the query string.
	 */
	private static final String PARM_JSON = "&parmJson=";
	
	/**
	 * Sends the mobile number and an MD5 digest of the password, returning the raw reply or a
	 * canned guest login when TestData.TEST_DATA is set.
	 */
	public static String login(String account, String password) throws Exception {
		
		JSONObject jo = new JSONObject();
	    jo.put("mobile", account);
	    // The digest is taken over password.getBytes(), which uses the platform default charset,
	    // and a null password throws before any request is built.
	    jo.put("psw", MD5Utils.getMD5Encoding(password.getBytes()));
	    // The URL is built before the test-data check, so encoding failures still surface as
	    // exceptions even when the canned reply is returned.
	    String url = HTTP + SERVER + USER_SERVICE_METHOD + "login" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
	    
	    // With test data on, the reply carries code 2 and a user with id "0" and name "guest", so
	    // callers can exercise login without a server.
	    if(TestData.TEST_DATA){
			return "{\"code\":2,\"desc\":\"服务调用成功\",\"result\":{\"result\":{\"id\":\"0\",\"name\":\"guest\",\"imgurl\":\"\"},\"logincode\":\"1\"}}";
		}
	    
		// Only reached with test data off; errors from the network call propagate through the
		// declared throws Exception.
		return HttpUtils_2.getData(url, "UTF-8");
	}
	
	/**
	 * 退出登录
	 * @param userId 用户号
	 */
	public static String logout(String userId) throws Exception{
		
		// Only the user id is sent; the server method is named exitLogin rather than logout.
		JSONObject jo = new JSONObject();
	    jo.put("user_id", userId);
		
		return HttpUtils_2.getData(HTTP + SERVER + USER_SERVICE_METHOD + "exitLogin" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8") ,"UTF-8");
	}
	
	/**发送手机验证码*/
	public static String sendVerifyCode(String moblie) throws Exception{
		
		// Only the mobile number is sent; the verification code it leads to is what findPassord,
		// register, modifyMobile and bindMobile later pass as their code or verifyCode field.
		JSONObject jo = new JSONObject();
	    jo.put("mobile", moblie);
		return HttpUtils_2.getData(HTTP + SERVER + USER_SERVICE_METHOD + "sendVerifyCode" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8") ,"UTF-8");
	}
	
	/**找回密码 提交数据*/
	public static String findPassord(String moblie, String newPassword, String verifyCode) throws Exception{
		
		// Sends mobile, new password as repsw and the verification code to the findpsw server
		// method.
		JSONObject jo = new JSONObject();
	    jo.put("mobile", moblie);
	    jo.put("repsw", newPassword);
	    jo.put("code", verifyCode);
		return HttpUtils_2.getData(HTTP + SERVER + USER_SERVICE_METHOD + "findpsw" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	
	
	/**
	 * Registration by mobile number with a verification code; the type string is forwarded as is,
	 * and test mode returns a reply whose register field is "1".
	 */
	public static String register(String mobile, String password, String name, String verifyCode, String type ) throws Exception{
		
		JSONObject jo = new JSONObject();
		jo.put("type", type);
	    jo.put("mobile", mobile);
	    jo.put("psw", password);
	    jo.put("name", name);
	    jo.put("code", verifyCode);
	    String url = HTTP + SERVER + USER_SERVICE_METHOD + "register" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
		
		if(TestData.TEST_DATA){
			return "{\"code\":2,\"desc\":\"服务调用成功\",\"result\":{\"register\":\"1\"}}";
		}
		
		return HttpUtils_2.getData(url, "UTF-8");
	}
	
	/**
	 * Same as register except the account key is username instead of mobile and no verification
	 * code is sent, targeting register2.
	 */
	public static String register2(String username, String password, String name, String type) throws Exception{
		
		JSONObject jo = new JSONObject();
		jo.put("type", type);
		jo.put("username", username);
	    jo.put("psw", password);
	    jo.put("name", name);
	    String url = HTTP + SERVER + USER_SERVICE_METHOD + "register2" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
		
		if(TestData.TEST_DATA){
			return "{\"code\":2,\"desc\":\"服务调用成功\",\"result\":{\"register\":\"1\"}}";
		}
		
		return HttpUtils_2.getData(url, "UTF-8");
	}
	
	/**
	 * 绑定百度账号
	 */
	public static String bindBaiduAccount(String uid, String userId, String channelId, String apiKey) throws Exception{
		
		// MUID carries the uid argument while userId and channelId keep their own names, so the
		// server sees these exact four keys.
		JSONObject jo = new JSONObject();
	    jo.put("MUID", uid);
	    jo.put("userId", userId);
	    jo.put("channelId", channelId);
	    jo.put("apikey", apiKey);
	    
		// This call passes "utf-8" in lower case; charset names are matched case-insensitively, so
		// it behaves like the "UTF-8" used elsewhere.
		return HttpUtils_2.getData(HTTP + SERVER + USER_SERVICE_METHOD + "bindBaiduAccount" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8"), "utf-8");
	}
	
	/**
	 * 获取联系人列表
	 */
	public static String getContactList(String userId) throws Exception{
		
		// Sends only user_id to the server method getAllLinkMan.
		JSONObject jo = new JSONObject();
	    jo.put("user_id", userId);
	    
	    String url = HTTP + SERVER + USER_SERVICE_METHOD + "getAllLinkMan" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
	    
	    // The canned list has total 3 and three contacts, each with a type field holding the
	    // string "true" or "false" rather than a JSON boolean.
	    if(TestData.TEST_DATA){
			return "{\"code\":2,\"desc\":\"服务调用成功\",\"result\":{\"total\":3,\"result\":[{\"contact_id\":\"50\",\"contact_name\":\"张三\",\"type\":\"false\",\"imgurl\":\"\",\"mobile\":\"12345678901\"},{\"contact_id\":\"53\",\"contact_name\":\"666666\",\"type\":\"false\",\"imgurl\":\"\",\"mobile\":\"10000000002\"},{\"contact_id\":\"16\",\"contact_name\":\"88888888\",\"type\":\"true\",\"imgurl\":\"\",\"mobile\":\"10000000003\"}]}}";
		}
		
	    return HttpUtils_2.getData(url, "UTF-8");
	}
	
	/**
	 * 搜索好友
	 * @param userId
	 * @param key 昵称
	 */
	public static String getSearchFriend(String userId, String key) throws Exception{
		
		// The search text is sent under the key name, matched by the server method getUserByStr.
		JSONObject jo = new JSONObject();
	    jo.put("user_id", userId);
	    jo.put("name", key);
	    
	    String url = HTTP + SERVER + USER_SERVICE_METHOD + "getUserByStr" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
	    
	    // Test mode returns exactly the same canned three-contact list as getContactList, whatever
	    // key was given.
	    if(TestData.TEST_DATA){
			return "{\"code\":2,\"desc\":\"服务调用成功\",\"result\":{\"total\":3,\"result\":[{\"contact_id\":\"50\",\"contact_name\":\"张三\",\"type\":\"false\",\"imgurl\":\"\",\"mobile\":\"12345678901\"},{\"contact_id\":\"53\",\"contact_name\":\"666666\",\"type\":\"false\",\"imgurl\":\"\",\"mobile\":\"10000000002\"},{\"contact_id\":\"16\",\"contact_name\":\"88888888\",\"type\":\"true\",\"imgurl\":\"\",\"mobile\":\"10000000003\"}]}}";
		}
		
	    return HttpUtils_2.getData(url, "UTF-8");
	}
	
	/**
	 * 请求添加好友
	 * @param userId 用户编号
	 * @param targetId 目标编号
	 * @param postscript 请求说明(附言)
	 */
	public static String requsetAddFriend(String userId, String targetId, String postscript) throws Exception{
		
		// The postscript travels under the key say and the target under contact_id, matching the
		// contact id naming used by deleteContact and sendCard.
		JSONObject jo = new JSONObject();
	    jo.put("user_id", userId);
	    jo.put("contact_id", targetId);
	    jo.put("say", postscript);
	    
		return HttpUtils_2.getData(HTTP + SERVER + USER_SERVICE_METHOD + "addLinkManAsk" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	
	/**
	 * 回复添加好友
	 * @param userId 用户编号
	 * @param targetId 目标编号
	 * @param agree 是否同意
	 * @param reply 回复说明
	 */
	public static String agreeAddFriend(String userId, String targetId, int agree, String reply) throws Exception{
		
		JSONObject jo = new JSONObject();
	    jo.put("user_id", userId);
	    jo.put("contact_id", targetId);
	    // The int flag is converted to text, so agree 1 is sent as "1" and agree 0 as "0".
	    jo.put("reply", String.valueOf(agree));
	    jo.put("repMessage", reply);
	    
	    return HttpUtils_2.getData(HTTP + SERVER + USER_SERVICE_METHOD + "addLinkManReply" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	
	/**获取个人数据*/
	public static String getUserDetail(String userId, String targetId) throws Exception{
		
		// Sends both the requesting user and the target, so the server can tell which profile to
		// return.
		JSONObject jo = new JSONObject();
	    jo.put("user_id", userId);
	    jo.put("target_id", targetId);
	    
	    String url = HTTP + SERVER + USER_SERVICE_METHOD + "userDetail" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
	    
		// The canned reply has code 2 and a doctorDetail object with age "26" and sex "1", but no
		// desc field, unlike the other canned replies.
		if(TestData.TEST_DATA){
			return "{\"code\":2,\"result\":{\"doctorDetail\":{ \"workplace\":\"\",\"age\":\"26\",\"sex\":\"1\",\"dept\":\"\",\"imgurl\":\"\",\"information\":\"\",\"position\":\"\",\"profession\":\"\"}}}";
		}
		
	    return HttpUtils_2.getData(url, "UTF-8");
	}
	
	/**更新头像*/
	public static String updateImgurl(String userId, String imgurl) throws Exception{
		
		// This and the following update methods share one pattern: user_id plus one new value
		// under a method-specific key, sent to the server method of the same name.
		JSONObject jo = new JSONObject();
	    jo.put("user_id", userId);
	    jo.put("imgurl", imgurl);
	    
		return HttpUtils_2.getData(HTTP + SERVER + USER_SERVICE_METHOD + "updateImgurl" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	
	/**更新昵称*/
	public static String updateName(String userId, String newName) throws Exception{
		
		JSONObject jo = new JSONObject();
	    jo.put("user_id", userId);
	    jo.put("newName", newName);
	    
		return HttpUtils_2.getData(HTTP + SERVER + USER_SERVICE_METHOD + "updateName" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	
	/**更新年龄*/
	public static String updateAge(String userId, String newAge) throws Exception{
		
		// The age is passed as a String, so the JSON holds "newAge":"30" rather than the number 30
		// for an input of "30".
		JSONObject jo = new JSONObject();
	    jo.put("user_id", userId);
	    jo.put("newAge", newAge);
	    
		return HttpUtils_2.getData(HTTP + SERVER + USER_SERVICE_METHOD + "updateAge" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	
	/**更新性别*/
	public static String updateSex(String userId, String newSex) throws Exception{
		
		JSONObject jo = new JSONObject();
	    jo.put("user_id", userId);
	    jo.put("newSex", newSex);
	    
		return HttpUtils_2.getData(HTTP + SERVER + USER_SERVICE_METHOD + "updateSex" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	
	/**更新血型*/
	public static String updateBloodType(String userId, String newBType) throws Exception{
		
		// The blood type key is newBType, which the server method updateBloodType must expect
		// exactly.
		JSONObject jo = new JSONObject();
	    jo.put("user_id", userId);
	    jo.put("newBType", newBType);
	    
		return HttpUtils_2.getData(HTTP + SERVER + USER_SERVICE_METHOD + "updateBloodType" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	
	
	/**修改登录手机号*/
	public static String modifyMobile(String oldMobile, String password, String newMobile, String verifyCode) throws Exception{
		
		// Identifies the account by the old mobile and password instead of user_id, and test mode
		// reuses the register-shaped canned reply.
		JSONObject jo = new JSONObject();
	    jo.put("oldMobile", oldMobile);
	    jo.put("password", password);
	    jo.put("newMobile", newMobile);
	    jo.put("verifyCode", verifyCode);
	    String url = HTTP + SERVER + USER_SERVICE_METHOD + "modifyMobile" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
		
		if(TestData.TEST_DATA){
			return "{\"code\":2,\"desc\":\"服务调用成功\",\"result\":{\"register\":\"1\"}}";
		}
		
		return HttpUtils_2.getData(url, "UTF-8");
	}
	
	/**修改密码*/
	public static String modifyPassword(String user_id, String password, String newPassword) throws Exception{
		
		// The current password goes under psw and the new one under repsw, matching the keys
		// findPassord uses for the new password.
		JSONObject jo = new JSONObject();
	    jo.put("user_id", user_id);
	    jo.put("psw", password);
	    jo.put("repsw", newPassword);
	    
		return HttpUtils_2.getData(HTTP + SERVER + USER_SERVICE_METHOD + "changepsw" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	
	/**意见反馈*/
	public static String addFeedback(String userId,String content) throws Exception{
		
		JSONObject jo = new JSONObject();
	    jo.put("user_id", userId);
	    jo.put("content", content);
	    
		return HttpUtils_2.getData(HTTP + SERVER + USER_SERVICE_METHOD + "addFeedback" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	
	/**删除联系人*/
	public static String deleteContact(String userId, String targetId) throws Exception{
		
		// Builds the same payload as delLinkManOne below; only the server method name, delLinkMan
		// versus delLinkManOne, differs.
		JSONObject jo = new JSONObject();
	    jo.put("user_id", userId);
	    jo.put("contact_id", targetId);
	    
		return HttpUtils_2.getData(HTTP + SERVER + USER_SERVICE_METHOD + "delLinkMan" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	public static String delLinkManOne(String userId,String targetId) throws Exception{
		JSONObject jo = new JSONObject();
	    jo.put("user_id", userId);
	    jo.put("contact_id", targetId);
	    
	    return HttpUtils_2.getData(HTTP + SERVER + USER_SERVICE_METHOD + "delLinkManOne" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	
	/**邀请联系人通过手机号*/
	public static String invite(String user_id, String mobile, String type) throws Exception{
		
		// The type string is forwarded unchanged alongside the mobile number being invited.
		JSONObject jo = new JSONObject();
	    jo.put("user_id", user_id);
	    jo.put("mobile", mobile);
	    jo.put("type", type);
	    
	    String url = HTTP + SERVER + USER_SERVICE_METHOD + "invite" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
	    System.out.println("url------>" + url);
	    
		return HttpUtils_2.getData(url, "UTF-8");
	}
	
	
	/**同时多个邀请号码*/
	public static String invites(JSONArray json) throws Exception{
		
		// The caller's JSONArray is nested under list, so the payload is {"list":[...]} with the
		// array elements unchanged.
		JSONObject jo = new JSONObject();
	    jo.put("list", json);
	    
	    // Unlike the other methods, the service and method are not placed in the URL; they travel
	    // as POST form fields.
	    String url = HTTP + SERVER + "/rcserver/rcservice";
	    List<NameValuePair> params = new ArrayList<NameValuePair>();
	    params.add(new BasicNameValuePair("serviceName",  "UserService"));
		params.add(new BasicNameValuePair("method", "invites"));
		// The JSON is added without URLEncoder, unlike the GET methods, because it is a form value
		// rather than part of the URL.
		params.add(new BasicNameValuePair("parmJson", jo.toString()));
	    
		// Uses postData, so a long list of numbers is not limited by URL length the way the GET
		// requests are.
		return HttpUtils_2.postData(url, params, "UTF-8");
	}
	
	
	/**发送名片*/
	public static String sendCard(String userId,String targetId) throws Exception{
		
		// Sends user_id and contact_id to the server method sendCard.
		JSONObject jo = new JSONObject();
	    jo.put("user_id", userId);
	    jo.put("contact_id", targetId);
	    
		return HttpUtils_2.getData(HTTP + SERVER + USER_SERVICE_METHOD + "sendCard" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	
	
	/**更新身份证号*/
	public static String updateIDCard(String userId, String IDcard) throws Exception{
		
		// The key is IDcard with that exact casing, matching the parameter name.
		JSONObject jo = new JSONObject();
	    jo.put("user_id", userId);
	    jo.put("IDcard", IDcard);
	    
		return HttpUtils_2.getData(HTTP + SERVER + USER_SERVICE_METHOD + "updateIDCard" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	
	
	/**QQ 登录*/
	public static String loginqQQ(String openid, String nickname) throws Exception{
		
		// Third-party login needs no password, only the openid and nickname, sent to login_br_qq.
		JSONObject jo = new JSONObject();
	    jo.put("openid", openid);
	    jo.put("name", nickname);
	    return HttpUtils_2.getData(HTTP + SERVER + USER_SERVICE_METHOD + "login_br_qq" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	
	/**微博登录*/
	public static String loginqWB(String uid, String name) throws Exception{
		
		// Same shape as loginqQQ but keyed by uid and sent to login_br_wb.
		JSONObject jo = new JSONObject();
	    jo.put("uid", uid);
	    jo.put("name", name);
	    return HttpUtils_2.getData(HTTP + SERVER + USER_SERVICE_METHOD + "login_br_wb" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	
	/**绑定手机号码*/
	public static String bindMobile(String user_id, String mobile, String verifyCode, String pwd) throws Exception{
		
		// Binding needs the mobile number, a verification code and pwd together in one request.
		JSONObject jo = new JSONObject();
	    jo.put("user_id", user_id);
	    jo.put("mobile", mobile);
	    jo.put("verifyCode", verifyCode);
	    jo.put("pwd", pwd);
	    
	    return HttpUtils_2.getData(HTTP + SERVER + USER_SERVICE_METHOD + "bindMobile" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	
	/**取消绑定号码*/
	public static String cancelBindMobile(String user_id, String pwd) throws Exception{
		
		// Unbinding needs only user_id and pwd; no verification code is sent.
		JSONObject jo = new JSONObject();
	    jo.put("user_id", user_id);
	    jo.put("pwd", pwd);
	    
	    return HttpUtils_2.getData(HTTP + SERVER + USER_SERVICE_METHOD + "cancelBindMobile" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	
	/**离线消息*/
	public static String getOffLine(String userId) throws Exception{
		
		// Sends only user_id to fetch that user's offline messages.
		JSONObject jo = new JSONObject();
	    jo.put("user_id", userId);
	    
	    return HttpUtils_2.getData(HTTP + SERVER + USER_SERVICE_METHOD + "getOffLine" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	
	/**按编号获取定时器*/
	public static String getTimerRemindById(String id) throws Exception{
		
		// Looks up a single timer by its own id, with no user_id in the payload.
		JSONObject jo = new JSONObject();
	    jo.put("id", id);
	    
	    return HttpUtils_2.getData(HTTP + SERVER + USER_SERVICE_METHOD + "getTimerRemindById" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	
	/**获取所有定时器*/
	public static String getTimerRemind(String userId, String toId, int type) throws Exception{
		
		JSONObject jo = new JSONObject();
	    jo.put("user_id", userId);
	    jo.put("to_id", toId);
	    // Unlike most values here, type is put as an int, so the JSON carries a number, for
	    // example "type":2.
	    jo.put("type", type);
	    
	    return HttpUtils_2.getData(HTTP + SERVER + USER_SERVICE_METHOD + "getTimerRemind" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}

	/**换绑号码*/
	public static String bindMobile2(String user_id, String mobile, String verifyCode) throws Exception{
		
		// Differs from bindMobile only by omitting pwd and by calling bindMobile2.
		JSONObject jo = new JSONObject();
	    jo.put("user_id", user_id);
	    jo.put("mobile", mobile);
	    jo.put("verifyCode", verifyCode);
	    
	    return HttpUtils_2.getData(HTTP + SERVER + USER_SERVICE_METHOD + "bindMobile2" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	/**找回密码 提交数据2*/
	public static String findPassord2(String moblie, String newPassword, String verifyCode,String username) throws Exception{
		
		// Same as findPassord plus a username key, sent to findpsw2.
		JSONObject jo = new JSONObject();
	    jo.put("mobile", moblie);
	    jo.put("repsw", newPassword);
	    jo.put("code", verifyCode);
	    jo.put("username",username);
		return HttpUtils_2.getData(HTTP + SERVER + USER_SERVICE_METHOD + "findpsw2" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	
}
