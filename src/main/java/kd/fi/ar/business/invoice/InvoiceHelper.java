/*
 * Builds the endpoints and credentials for calling the invoice cloud service, and performs its
 * token exchange. Each call reads every setting again from the invoicecloud settings cache.
 * Missing settings fall back to the request context, to a second settings group or to fixed
 * defaults. getFinalAccessToken chooses between two login flows. Both flows first post for an
 * application token through getAppToken, then post that token with user details to the login
 * endpoint to get an access token. getBaseBizUrl appends that access token as a query parameter,
 * so building one URL costs two HTTP posts, because nothing here keeps tokens between calls.
 */
package kd.fi.ar.business.invoice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.business.piaozone.kingdee.HttpServiceHelper;
import kd.fi.arapcommon.helper.SettingMapperHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StringUtils;

public class InvoiceHelper {

    private static Log logger = LogFactory.getLog(InvoiceHelper.class);

    public static final String baseAppUrl = "/api/getAppToken.do";

    public static final String baseAccessUrl = "/api/login.do";

    public static final String baseBizUrl = "/kapi/app/bdm/interfaceservice";

    /**
     * True only when the ismicroservice setting, once trimmed, equals true in any letter case; a
     * missing or blank setting gives false.
     */
    public static boolean isMicroService() {
        String isMservice = SettingMapperHelper.getValueFromCache("invoicecloud", "ismicroservice");
        if(StringUtils.isNotEmpty(isMservice) && "true".equalsIgnoreCase(isMservice.trim())){
            return true;
        }else{
            return false;
        }
    }

    // 获取网关
    public static String getBaseICU() {
        // Every endpoint URL here is this value with a path appended directly, and each path
        // already starts with a slash, so a base ending in a slash yields a double slash.
        return SettingMapperHelper.getValueFromCache("invoicecloud", "baseurl");
    }

    public static String getAppTokenUrl(){
        return getBaseICU() + baseAppUrl;
    }

    /**
     * The configured account id takes priority; only an empty setting falls back to the account of
     * the current request.
     */
    public static String getAccountId() {
        String accountId;
        accountId = SettingMapperHelper.getValueFromCache("invoicecloud", "accountid");
        if (StringUtils.isEmpty(accountId)) {
            accountId = RequestContext.get().getAccountId(); // 数据中心id
        }
        return accountId;
    }

    /**
     * Uses the same fallback order as getAccountId, but takes the tenant of the current request.
     */
    public static String getTenantId() {
        String tenantId;
        tenantId = SettingMapperHelper.getValueFromCache("invoicecloud", "tenantid");
        if (StringUtils.isEmpty(tenantId)) {
            tenantId = RequestContext.get().getTenantId(); // 租户id
        }
        return tenantId;
    }

    public static String getAppId() {
        String appId;
        appId = SettingMapperHelper.getValueFromCache("invoicecloud", "appid");
        if (StringUtils.isEmpty(appId))
            appId = "invoiceupload"; //  对接应用
        return appId;
    }

    /**
     * An empty configured secret falls back to the appvalue key of the invoiceCloudDefaultValue
     * group. If that is empty as well, a KDBizException ends the token request before any HTTP
     * call is made.
     */
    public static String getAppSecuret() {
        String appSecuret;
        appSecuret = SettingMapperHelper.getValueFromCache("invoicecloud", "appsecuret");
        if (StringUtils.isEmpty(appSecuret)) {
            appSecuret = SettingMapperHelper.getValueFromCache("invoiceCloudDefaultValue", "appvalue"); //  对接凭证
            if(EmptyUtils.isEmpty(appSecuret)) {
                throw new KDBizException("invoiceCloudDefaultAppSecuret is null");
            } else {
                return appSecuret;
            }
        }
        return appSecuret;
    }

    // 获取电票云应用令牌
    public static String getAppToken() {
        HttpServiceHelper httpServiceHelper = new HttpServiceHelper();
        JSONObject map = new JSONObject();
        String appId = getAppId();
        map.put("appId", appId);
        map.put("appSecuret", getAppSecuret());
        map.put("accountId", getAccountId()); // 数据中心id
        map.put("tenantid", getTenantId()); // 租户id
        map.put("language", "zh_CN");
        String url = getAppTokenUrl();
        logger.info("InvoiceHelper getAppToken url:"+url);
        String json =  JSON.toJSONString(map);
        String response = httpServiceHelper.doPost_returnOriginResponse(url, json);
        // All three token methods share these outcome rules. State success returns the token from
        // data. State error throws KDBizException carrying the server's errorMsg. A null parse
        // result or any other state returns an empty string, which callers then receive as the
        // token.
        JSONObject jsonObject = JSON.parseObject(response, JSONObject.class);
        if (jsonObject != null) {
            String state = jsonObject.getString("state");
            if ("success".equals(state)) {
                JSONObject data =  jsonObject.getJSONObject("data");
                return data.getString("app_token");
            } else if ("error".equals(state)) {
                throw new KDBizException(jsonObject.getString("errorMsg"));
            }
        }
        return "";
    }

    public static String getAccessTokenUrl(){
        return getBaseICU() + baseAccessUrl;
    }

    public static String getUsertype(){
        String usertype;
        usertype = SettingMapperHelper.getValueFromCache("invoicecloud", "usertype");
        if (StringUtils.isEmpty(usertype)) {
            usertype = "UserName";
        }
        return usertype;
    }

    /**
     * Sends the app token together with the user name and user type; an unset usertype setting
     * sends UserName.
     */
    public static String getAccessToken() {
        HttpServiceHelper httpServiceHelper = new HttpServiceHelper();
        String url = getAccessTokenUrl();
        logger.info("InvoiceHelper getAccessToken url:"+url);
        JSONObject map = new JSONObject();
        map.put("user", getUser());
        map.put("accountId", getAccountId()); // 数据中心id
        map.put("usertype", getUsertype()); // "UserName"
        map.put("apptoken", getAppToken());
        String json =  JSON.toJSONString(map);
        // 日志中不输出应用令牌
        JSONObject logMap = JSON.parseObject(json);
        logMap.remove("apptoken");
        logger.info("InvoiceHelper getAccessToken request:"+logMap.toJSONString());
        String response = httpServiceHelper.doPost_returnOriginResponse(url, json);
        JSONObject jsonObject = JSON.parseObject(response,JSONObject.class);
        if (jsonObject != null) {
            String state = jsonObject.getString("state");
            if ("success".equals(state)) {
                JSONObject data =  jsonObject.getJSONObject("data");
                return data.getString("access_token");
            } else if ("error".equals(state)){
                throw new KDBizException(jsonObject.getString("errorMsg"));
            }
        }
        return "";
    }

    public static String getBaseBizUrl(){
        // Each call runs a full login through getFinalAccessToken, so two calls yield two
        // separately requested access tokens.
        return getBaseICU() + baseBizUrl + "?access_token=" + getFinalAccessToken();
    }

    /**
     * Only the password login body sends this value, and it defaults to 2 when unset.
     */
    public static String getLogintype(){
        String logintype;
        logintype = SettingMapperHelper.getValueFromCache("invoicecloud", "logintype");
        if (StringUtils.isEmpty(logintype)) {
            logintype = "2";
        }
        return logintype;
    }

    /**
     * Any non-empty logintype, whatever its value, selects password login; only an unset value
     * leads to the app-token login of getAccessToken.
     */
    public static boolean isPsdLogin(){
        String logintype;
        logintype = SettingMapperHelper.getValueFromCache("invoicecloud", "logintype");
        if (StringUtils.isNotEmpty(logintype)) {
            return true; // 密码登录
        }
        return false;

    }

    public static String getUser() {
        String user;
        user = SettingMapperHelper.getValueFromCache("invoicecloud", "user");
        if (StringUtils.isEmpty(user)) {
            user = "disanfangfapiaoshangchuan"; // 电票云用户名
        }
        return user;
    }

    /**
     * Only a null setting triggers the fallback to the value key of invoiceCloudDefaultValue; an
     * empty configured string is returned as it is. If the fallback is also empty, a
     * KDBizException is thrown.
     */
    public static String getPassword() {
        String password;
        password = SettingMapperHelper.getValueFromCache("invoicecloud", "password");
        if (password == null) {
            password = SettingMapperHelper.getValueFromCache("invoiceCloudDefaultValue", "value");
            if(EmptyUtils.isEmpty(password)) {
                throw new KDBizException("invoiceCloudDefaultPassword is null");
            } else {
                return password;
            }
        }
        return password;
    }

    /**
     * Routing follows isPsdLogin. Neither branch throws when the response lacks a recognised
     * state; both then return an empty string.
     */
    public static String getFinalAccessToken(){
        if (InvoiceHelper.isPsdLogin()) { // 密码登录
            // 返回 accessToken
            logger.info("InvoiceHelper getFinalAccessToken getAccessToken4Password().");
            return InvoiceHelper.getAccessToken4Password();
        } else {
            logger.info("InvoiceHelper getFinalAccessToken getAccessToken().");
            return InvoiceHelper.getAccessToken();
        }
    }

    /**
     * The password flow posts the user, the password, a freshly fetched app token, the account,
     * the login type and a fixed language. Only the URL is logged, not the body.
     */
    public static String getAccessToken4Password() {
        HttpServiceHelper httpServiceHelper = new HttpServiceHelper();
        JSONObject map = new JSONObject();
        map.put("user", getUser());
        map.put("password", getPassword());
        map.put("apptoken", getAppToken());
        map.put("accountId", getAccountId()); // 数据中心id
        map.put("logintype", getLogintype());
        map.put("language", "zh_CN");
        String url = getAccessTokenUrl();
        logger.info("InvoiceHelper getAccessToken4Password url:"+url);
        String json =  JSON.toJSONString(map);
        String response = httpServiceHelper.doPost_returnOriginResponse(url, json);
        JSONObject jsonObject = JSON.parseObject(response,JSONObject.class);
        if (jsonObject != null) {
            String state = jsonObject.getString("state");
            if ("success".equals(state)) {
                JSONObject data =  jsonObject.getJSONObject("data");
                return data.getString("access_token");
            } else if ("error".equals(state)){
                throw new KDBizException(jsonObject.getString("errorMsg"));
            }
        }
        return "";
    }

    // 根据发票号码判断电子发票还是纸质发票
    public static boolean isEleByInvNo(String invoiceNo){
        // Classifies by length alone: exactly 20 characters counts as electronic and any other
        // length as paper. A null number throws NullPointerException.
        return invoiceNo.length() == 20;
    }
}
