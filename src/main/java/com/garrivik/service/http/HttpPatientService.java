/*
 * Builds GET requests for patient-record updates, health checks, free consultations, comments,
 * orders, referrals and the black list, and returns each raw server response as a string. Each
 * method packs its arguments into a JSON object, URL-encodes it as UTF-8, and appends it after the
 * PatientService path and a method name on Globals.SERVER_ADDRESS. It then calls
 * HttpUtils_2.getData. Two check methods consult the static TestData.TEST_DATA flag and return
 * fixed JSON instead of contacting the server. searchZX bypasses the patient service and queries a
 * separate search index directly. Failures from encoding or the request propagate as exceptions.
 */
package com.garrivik.service.http;

import com.garrivik.medicalcircle.br.Globals;
import com.garrivik.test.TestData;
import com.garrivik.utils.HttpUtils_2;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpPatientService {

	private static final String TAG = HttpPatientService.class.getSimpleName();
	private static final String HTTP = "http://";
	/**
	 * The remote method name is appended right after "method=", and the JSON payload always
	 * follows it.
	 */
	public static final String PATIENT_SERVICE_METHOD = "/rcserver/rcservice?serviceName=PatientService&method=";
	private static final String PARM_JSON = "&parmJson=";
	
	/**
     * 修改地址
     * @param user_id 用户id
     * @param newAddress 新地址
     * @return
     * @throws Exception
     */
    public static String updateAddress(String user_id, String newAddress) throws Exception {
        JSONObject jo = new JSONObject();
        // With org.json, putting a null value removes the key, so a null user_id or address makes
        // the request omit that field rather than send null.
        jo.put("user_id", user_id);
        jo.put("newAddress", newAddress); 
        return HttpUtils_2.getData(
                HTTP+Globals.SERVER_ADDRESS+PATIENT_SERVICE_METHOD+"updateAddress"
                +PARM_JSON+URLEncoder.encode(jo.toString(), "UTF-8"),"UTF-8");
    }
    
    
    public static String checkByType(String userId, int type, String startTime, String endTime) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("user_id", userId);
        jo.put("type", type); 
        jo.put("beginTime", startTime); 
        jo.put("endTime", endTime); 
        // The URL is built before the flag is checked, so encoding still runs, and can still
        // throw, even when canned data is returned.
        String url = HTTP+Globals.SERVER_ADDRESS+PATIENT_SERVICE_METHOD+"checkByType"
                +PARM_JSON+URLEncoder.encode(jo.toString(), "UTF-8");
        // When the static test flag is set, no request is made and the same fixed JSON is returned
        // whatever the arguments are.
        if(TestData.TEST_DATA){
        	return "{\"code\":2,\"result\":[{\"date\":\"2014-11-11 09:55:00\", \"value\":\"37.5\"}, {\"date\":\"2014-11-11 18:55:00\", \"value\":\"36.5\"}]}";
        }else{
        	return HttpUtils_2.getData(url,"UTF-8");
        }
    }
    
    
    public static String checkByUser(String userId, String startTime, String endTime) throws Exception {
        // Sends the same fields as checkByType minus type; startTime is sent under the key
        // "beginTime".
        JSONObject jo = new JSONObject();
        jo.put("user_id", userId); 
        jo.put("beginTime", startTime); 
        jo.put("endTime", endTime); 
        return HttpUtils_2.getData(
                HTTP+Globals.SERVER_ADDRESS+PATIENT_SERVICE_METHOD+"checkByUser"
                +PARM_JSON+URLEncoder.encode(jo.toString(), "UTF-8"),"UTF-8");
    }
    
    public static String checkByUser2(String userId, String startTime, String endTime) throws Exception {
        // The payload is identical to checkByUser's; only the remote method name differs.
        JSONObject jo = new JSONObject();
        jo.put("user_id", userId); 
        jo.put("beginTime", startTime); 
        jo.put("endTime", endTime); 
        return HttpUtils_2.getData(
                HTTP+Globals.SERVER_ADDRESS+PATIENT_SERVICE_METHOD+"checkByUser2"
                +PARM_JSON+URLEncoder.encode(jo.toString(), "UTF-8"),"UTF-8");
    }
    
    
    public static String addCheck(String userId, int type, String time, 
				    				String value1, String value2, String value3) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("user_id", userId); 
        jo.put("type", type);
        jo.put("time", time);
        jo.put("value1", value1);
        jo.put("value2", value2);
        jo.put("value3", value3);
        // All three values go to the server as strings, whatever the type is.
        String url = HTTP+Globals.SERVER_ADDRESS+PATIENT_SERVICE_METHOD+"addCheck"
                +PARM_JSON+URLEncoder.encode(jo.toString(), "UTF-8");
        // In test mode every addCheck call returns the fixed response, and nothing is stored.
        if(TestData.TEST_DATA){
        	return "{\"code\":2}";
        }else{
        	return HttpUtils_2.getData(url,"UTF-8");
        }
    }
    
    /**
     * 身高
     * @param userId
     * @param newHeight
     * @return
     * @throws Exception
     */
    public static String updateHeight(String userId, String newHeight) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("user_id", userId);
        jo.put("newHeight", newHeight); 
        return HttpUtils_2.getData(
                HTTP+Globals.SERVER_ADDRESS+PATIENT_SERVICE_METHOD+"updateHeight"
                +PARM_JSON+URLEncoder.encode(jo.toString(), "UTF-8"),"UTF-8");
    }
    
    // 体重
    public static String updateWeight(String userId, String newWeight) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("user_id", userId);
        jo.put("newWeight", newWeight); 
        return HttpUtils_2.getData(
                HTTP+Globals.SERVER_ADDRESS+PATIENT_SERVICE_METHOD+"updateWeight"
                +PARM_JSON+URLEncoder.encode(jo.toString(), "UTF-8"),"UTF-8");
    }
    
    // 体重 updateMaxWeight 
    public static String updateMaxWeight(String userId, String newMaxWeight) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("user_id", userId);
        jo.put("newMaxWeight", newMaxWeight); 
        return HttpUtils_2.getData(
                HTTP+Globals.SERVER_ADDRESS+PATIENT_SERVICE_METHOD+"updateMaxWeight"
                +PARM_JSON+URLEncoder.encode(jo.toString(), "UTF-8"),"UTF-8");
    }
    
    
    // 积极治疗史
    public static String updateHistory(String userId, String newHistory) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("user_id", userId);
        jo.put("newHistory", newHistory); 
        return HttpUtils_2.getData(
                HTTP+Globals.SERVER_ADDRESS+PATIENT_SERVICE_METHOD+"updateHistory"
                +PARM_JSON+URLEncoder.encode(jo.toString(), "UTF-8"),"UTF-8");
    }
    
    
    // 免费咨询列表
    public static String getFreeConsult(String user_id,int num,int page) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("user_id", user_id);
        jo.put("num", num); 
        jo.put("page", page); 
        return HttpUtils_2.getData(
                HTTP+Globals.SERVER_ADDRESS+PATIENT_SERVICE_METHOD+"getFreeConsult"
                +PARM_JSON+URLEncoder.encode(jo.toString(), "UTF-8"),"UTF-8");
    }
    
    
    /**
     * 咨询
     *@param user_id
     *@param content
     *@param dept
     *@return
     *@throws Exception 
     */
    public static String addFreeConsult(String user_id,String content,String dept) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("user_id", user_id);
        jo.put("content", content); 
        jo.put("dept", dept); 
        return HttpUtils_2.getData(
                HTTP+Globals.SERVER_ADDRESS+PATIENT_SERVICE_METHOD+"addFreeConsult"
                +PARM_JSON+URLEncoder.encode(jo.toString(), "UTF-8"),"UTF-8");
    }
    
    
    public static String getFreeConsultById(String user_id,String fc_id,String num,String page) throws Exception {
        // num and page are Strings here, so they are sent as JSON strings rather than numbers.
        JSONObject jo = new JSONObject();
        jo.put("user_id", user_id);
        jo.put("fc_id", fc_id); 
        jo.put("num", num); 
        jo.put("page", page);
        return HttpUtils_2.getData(
                HTTP+Globals.SERVER_ADDRESS+PATIENT_SERVICE_METHOD+"getFreeConsultById"
                +PARM_JSON+URLEncoder.encode(jo.toString(), "UTF-8"),"UTF-8");
    }
    
    /**
     * 回复
     * @param user_id
     * @param f_id
     * @param content
     * @return
     * @throws Exception
     */
    public static String replyFreeConsult(String user_id,String f_id,String content,JSONObject file , String type , String extras) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("user_id", user_id);
        jo.put("f_id", f_id);
        jo.put("content", content);
        jo.put("type", type);
        // The extras argument is sent under the singular key "extra".
        jo.put("extra", extras);
        // An "appendixs" array is always present: it holds the single file object when one is
        // given and is empty when file is null.
        JSONArray files = new JSONArray();
        if(file!=null){
        	files.put(file);
        }
        jo.put("appendixs", files); 
        System.out.println("jo2222--------------->"+jo);
        return HttpUtils_2.getData(
                HTTP+Globals.SERVER_ADDRESS+PATIENT_SERVICE_METHOD+"replyFreeConsult"
                +PARM_JSON+URLEncoder.encode(jo.toString(), "UTF-8"),"UTF-8");
    }    
    
    public static String searchFreeConsult(String res) throws Exception {
        JSONObject jo = new JSONObject();
        // The search text is sent under the key "res", with no user or paging fields.
        jo.put("res", res);
        return HttpUtils_2.getData(
                HTTP+Globals.SERVER_ADDRESS+PATIENT_SERVICE_METHOD+"searchFreeConsult"
                +PARM_JSON+URLEncoder.encode(jo.toString(), "UTF-8"),"UTF-8");
    }
    

    /**
     * 评论
     * @param user_id
     * @param d_id
     * @param content
     * @param state
     * @param fc_id
     * @return
     * @throws Exception
     */
    public static String addComment(String user_id,String d_id,String content,String state,String fc_id) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("user_id", user_id);
        jo.put("d_id", d_id);
        jo.put("content", content); 
        jo.put("state", state); 
        jo.put("fc_id", fc_id);
        return HttpUtils_2.getData(
                HTTP+Globals.SERVER_ADDRESS+PATIENT_SERVICE_METHOD+"addComment"
                +PARM_JSON+URLEncoder.encode(jo.toString(), "UTF-8"),"UTF-8");
    }
    
    public static String searchFcType(String ask,String num,String page,String userId) throws Exception {
        JSONObject jo = new JSONObject();
        // ask is the search term; num, page and userId are all sent as JSON strings.
        jo.put("ask", ask);
        jo.put("num", num); 
        jo.put("page", page); 
        jo.put("user_id", userId); 
        return HttpUtils_2.getData(
                HTTP+Globals.SERVER_ADDRESS+PATIENT_SERVICE_METHOD+"searchFcType"
                +PARM_JSON+URLEncoder.encode(jo.toString(), "UTF-8"),"UTF-8");
    }
    
    
    /**
     * 搜索咨询
     * @param ask
     * @return
     * @throws Exception
     */
    public static String searchZX(String ask) throws Exception {
        // Skips Globals.SERVER_ADDRESS and the JSON payload: the raw ask text is URL-encoded into
        // a search query on the r_content field. The response is requested as JSON, with
        // highlighting on r_content. The highlight wrapper tags are encoded separately so that
        // their quotes, brackets and equals signs are kept intact.
        return HttpUtils_2.getData("http://search.medapp.example:8080/solr/similarConsult/select?q=r_content:"+URLEncoder.encode(ask, "UTF-8")+"&wt=json&indent=true&hl=true&hl.fl=r_content&hl.simple.pre="
                +URLEncoder.encode("<font color='red'>", "UTF-8")+"&hl.simple.post="+URLEncoder.encode("</font>", "UTF-8"),"UTF-8");
    }
    
    /**
     * 下单
     * @param user_id
     * @param d_id
     * @param content
     * @param money
     * @param fc_id
     * @return
     * @throws Exception
     */
    public static String addOrder(String user_id,String d_id,String content,String money,String fc_id) throws Exception {
        JSONObject jo = new JSONObject();
        // money is passed through as a string, so any formatting or checking of the amount depends
        // on the caller.
        jo.put("user_id", user_id);
        jo.put("d_id", d_id);
        jo.put("content", content); 
        jo.put("money", money); 
        jo.put("fc_id", fc_id);
        return HttpUtils_2.getData(
                HTTP+Globals.SERVER_ADDRESS+PATIENT_SERVICE_METHOD+"addOrder"
                +PARM_JSON+URLEncoder.encode(jo.toString(), "UTF-8"),"UTF-8");
    }
    
    /**
     * 详细订单
     * @param order_id
     * @return
     * @throws Exception
     */
    public static String getOrderById(String order_id) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("order_id", order_id); 
        return HttpUtils_2.getData(
                HTTP+Globals.SERVER_ADDRESS+PATIENT_SERVICE_METHOD+"getOrderById"
                +PARM_JSON+URLEncoder.encode(jo.toString(), "UTF-8"),"UTF-8");
    }
    
    
    public static String getCommentById(String fc_id) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("fc_id", fc_id); 
        return HttpUtils_2.getData(
                HTTP+Globals.SERVER_ADDRESS+PATIENT_SERVICE_METHOD+"getCommentById"
                +PARM_JSON+URLEncoder.encode(jo.toString(), "UTF-8"),"UTF-8");
    }
    /**
     * 更改详细的家族病例
     * newotherMessage 是否有其他病例
     * newother 其他病名
     * 
     * newDM  //糖尿病
     * newCHD //冠心病
     * newEH //高血压病
     * newLH //高脂血症
     * newCVA //脑血管病
     *@param user_id
     *@param newDM
     *@param newCHD
     *@param newEH
     *@param newLH
     *@param newCVA
     *@param newotherMessage
     *@param newother
     *@return
     *@throws Exception 
     */
    public static String updateFamilyHis(String user_id,int newDM,int newCHD,int newEH,int newLH,int newCVA,int newotherMessage,String newother) throws Exception {
        JSONObject jo = new JSONObject();
        // The five disease flags are sent as JSON numbers. newotherMessage marks whether another
        // condition exists, and newother carries its name as a string.
        jo.put("user_id", user_id);
        jo.put("newDM", newDM); 
        jo.put("newCHD", newCHD); 
        jo.put("newEH", newEH);
        jo.put("newLH", newLH); 
        jo.put("newCVA", newCVA); 
        jo.put("newother", newother);
        jo.put("newotherMessage", newotherMessage);
        return HttpUtils_2.getData(
                HTTP+Globals.SERVER_ADDRESS+PATIENT_SERVICE_METHOD+"updateFamilyHis"
                +PARM_JSON+URLEncoder.encode(jo.toString(), "UTF-8"),"UTF-8");
    }
    
    /**
     * 查询家族病例
     * @param user_id
     * @return
     * @throws Exception
     */
    public static String getFamilyHisById(String user_id) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("user_id", user_id); 
        return HttpUtils_2.getData(
                HTTP+Globals.SERVER_ADDRESS+PATIENT_SERVICE_METHOD+"getFamilyHisById"
                +PARM_JSON+URLEncoder.encode(jo.toString(), "UTF-8"),"UTF-8");
    }
    
    
    public static String getCommentById2(String d_id) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("d_id", d_id); 
        return HttpUtils_2.getData(
                HTTP+Globals.SERVER_ADDRESS+PATIENT_SERVICE_METHOD+"getCommentById2"
                +PARM_JSON+URLEncoder.encode(jo.toString(), "UTF-8"),"UTF-8");
    }
    
    
    /**
     * 申请转诊
     * @return
     * from_id ,p_id ,mobile  ,end_time ,requirement
     */
	public static String  addTrHos(String from_id ,String p_id ,String mobile  ,String time ,String requirement ) throws Exception {
		
		JSONObject jo = new JSONObject();
        jo.put("from_id", from_id);
        jo.put("mobile", mobile); 
        // The caller's time value goes out under the key "end_time", so the parameter name and the
        // server field differ.
        jo.put("end_time", time); 
        jo.put("requirement", requirement);
        jo.put("p_id", p_id);
        return HttpUtils_2.getData(
                HTTP+Globals.SERVER_ADDRESS+PATIENT_SERVICE_METHOD+"addTrHos"
                +PARM_JSON+URLEncoder.encode(jo.toString(), "UTF-8"),"UTF-8");
	}
    
    /**
     * 发起转诊的历史
     * @return
     */
    public static String  fromTrHos(String from_id ,String num ,String page) throws Exception {
    	  JSONObject jo = new JSONObject();
          // num and page are Strings, so the paging values are sent as JSON strings.
          jo.put("from_id", from_id);
          jo.put("num", num);
          jo.put("page", page);
          
          return HttpUtils_2.getData(
                  HTTP+Globals.SERVER_ADDRESS+PATIENT_SERVICE_METHOD+"fromTrHos"
                  +PARM_JSON+URLEncoder.encode(jo.toString(), "UTF-8"),"UTF-8");
    }
    
    
    
    /**
     * 黑名单列表
	 *@return
     */
    public static String  getBlackList(String user_id , String num ,String page) throws Exception {
    	  JSONObject jo = new JSONObject();
          // The paging values are sent as strings under "num" and "page", the same scheme as
          // fromTrHos.
          jo.put("user_id", user_id);
          jo.put("num", num);
          jo.put("page", page);
          
          return HttpUtils_2.getData(
                  HTTP+Globals.SERVER_ADDRESS+PATIENT_SERVICE_METHOD+"getBlackList"
                  +PARM_JSON+URLEncoder.encode(jo.toString(), "UTF-8"),"UTF-8");
    }
}
