/*
 * Sends account, key and certificate commands to a remote service as JSON. Each public method
 * validates its arguments, fills a RequestInfo.Data with appId, secretKey, companyId, loginid and
 * a udid from BusinessLocalPublicUtils.getId, sets a command string, and calls postRequest, which
 * serializes with Gson and posts to postUrl along with extraParams. Methods with a bean return
 * type give back the result cast to that type; void methods discard it. Interface methods catch
 * every Throwable and rethrow it unchanged through sneakyThrow, so validation failures surface as
 * a plain Exception despite the narrower throws clauses.
 */
package quatetix.saas.mobileshield.sdk.postinfo.sync.define;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import android.content.Context;

import java.io.EOFException;
import java.util.Map;

import quatetix.saas.R;
import quatetix.saas.mobileshield.sdk.AddressConfig;
import quatetix.saas.mobileshield.sdk.business.sync.util.SyncMobileShieldException;
import quatetix.saas.mobileshield.sdk.business.utils.BusinessLocalPublicUtils;
import quatetix.saas.mobileshield.sdk.internal.common.CommonUtils;
import quatetix.saas.mobileshield.sdk.internal.common.PostRequest;
import quatetix.saas.mobileshield.sdk.postinfo.bean.CertBaseDataBean;
import quatetix.saas.mobileshield.sdk.postinfo.bean.CertInfoDataBean;
import quatetix.saas.mobileshield.sdk.postinfo.bean.InfoBaseDataBean;
import quatetix.saas.mobileshield.sdk.postinfo.bean.LoginReturnDataBean;
import quatetix.saas.mobileshield.sdk.postinfo.bean.SignInfoListDataBean;
import quatetix.saas.mobileshield.sdk.postinfo.bean.jsonbody.RequestInfo;

public class SyncPostModelimpl implements SyncPostModel{

	/**
	 * Chosen once in the constructor and not changed afterwards by any shown method.
	 */
	private String postUrl;
	private final Context context;
	private final String companyId;
	private final String appId;
	private final String secretKey;
	
	/**
	 * Sent with every request; setExtraParams replaces it for all later calls.
	 */
	private Map<String, String> extraParams = null;
	
	public SyncPostModelimpl(Context context,String companyId,String secretKey){
		// Delegates with null extraParams.
		this(context, companyId, secretKey, null);
	}
	
	public SyncPostModelimpl(Context context, String companyId, String secretKey,Map<String, String> extraParams){
		this.context=context;
		this.companyId=companyId;
		this.secretKey=secretKey;
		// Read from the context once and reused for every request.
		this.appId=CommonUtils.getAppId(context);
		
		// 云服务的地址：优先使用配置，其次读取资源，读取失败时使用默认地址
		try {
			// A non-null AddressConfig.post_url wins; otherwise the string resource is used, and
			// any exception from the lookup falls back to the built-in address.
			postUrl=AddressConfig.post_url==null?context.getResources().getString(R.string.post_url):AddressConfig.post_url;
		} catch (Exception e) {
			postUrl="https://203.0.113.10:9080/MobileShield/mobileshield.do";
		}
		this.extraParams=extraParams;
	}
	
	private Object postRequest(Object bean, Class cls) throws EOFException, SyncMobileShieldException{
		Gson gson=new GsonBuilder().disableHtmlEscaping().create();
		// Callers cast the result to the class they pass as cls.
		return new PostRequest(context,"post",cls).setUrl(postUrl).setBody(gson.toJson(bean)).setParams(extraParams).execute();
	}
	
	public InfoBaseDataBean getInfo(String userUid, int keyLength,
			String algType) throws Exception {
		// Unlike the interface methods, getInfo throws its validation Exception directly. Rules
		// shared with the key methods: companyId, userUid and algType must be non-empty, algType
		// is only RSA or SM2, RSA needs 1024 or 2048, and SM2 accepts any keyLength.
		if (CommonUtils.isEmpty(companyId) || CommonUtils.isEmpty(userUid)
				|| CommonUtils.isEmpty(algType)) {
			throw new Exception("parameterIsEmptyOrNull");
		}
		if (!("RSA".equals(algType) || "SM2".equals(algType))){
			throw new Exception(" algType :" + algType + " does not support.");
		}
		if ("RSA".equals(algType) && (keyLength != 1024 && keyLength != 2048)){
			throw new Exception("algorithm length:" + keyLength + " and algType:" + algType + " does not match.");
		}
		RequestInfo bean=new RequestInfo();
		RequestInfo.Data tempdata = bean.new Data();
		tempdata.appId = this.appId;
		tempdata.secretKey = this.secretKey;
		tempdata.loginid = userUid;
		tempdata.companyId = companyId;
		tempdata.udid = BusinessLocalPublicUtils.getId(context,userUid);
		// type 是算法类型+密钥长度
		if ("SM2".equals(algType)) {
			tempdata.type = algType;
		} else {
			tempdata.type = algType + keyLength;
		}
		bean.command = "getInfo";
		bean.data = tempdata;
		
		return (InfoBaseDataBean)postRequest(bean, InfoBaseDataBean.class);
	}

	public void setExtraParams(Map<String, String> params){
		extraParams = params;
	}

	@Override
	public void canRegisterUser(String loginid) throws EOFException, SyncMobileShieldException {
		try {
			if (CommonUtils.isEmpty(companyId) || CommonUtils.isEmpty(loginid)){
				throw new Exception ("parameterIsEmptyOrNull");
			}
			RequestInfo bean=new RequestInfo();
			RequestInfo.Data tempdata = bean.new Data();
			tempdata.appId = this.appId;
			tempdata.secretKey = this.secretKey;
			tempdata.loginid = loginid;
			tempdata.companyId = companyId;
			tempdata.udid = BusinessLocalPublicUtils.getId(context,loginid);
			bean.command = "verifyUser";
			bean.data = tempdata;
			postRequest(bean, LoginReturnDataBean.class);
		} catch (Throwable t) {
			// sneakyThrow never returns; its RuntimeException return type only lets this be
			// written as a throw statement.
			throw sneakyThrow(t);
		}
	}

	@Override
	public void deleteKey(String userUid, int keyLength, String algType)
			throws EOFException, SyncMobileShieldException {
		try {
			if (CommonUtils.isEmpty(companyId) || CommonUtils.isEmpty(userUid)
					|| CommonUtils.isEmpty(algType)) {
				throw new Exception("parameterIsEmptyOrNull");
			}
			if (!("RSA".equals(algType) || "SM2".equals(algType))){
				throw new Exception(" algType :" + algType + " does not support.");
			}
			if ("RSA".equals(algType) && (keyLength != 1024 && keyLength != 2048)){
				throw new Exception("algorithm length:" + keyLength + " and algType:" + algType + " does not match.");
			}
			RequestInfo bean=new RequestInfo();
			RequestInfo.Data tempdata = bean.new Data();
			tempdata.appId = this.appId;
			tempdata.secretKey = this.secretKey;
			tempdata.loginid = userUid;
			tempdata.companyId = companyId;
			tempdata.udid = BusinessLocalPublicUtils.getId(context,userUid);
			// For SM2, keyLength is replaced with 256 only for the local deletion below; the
			// request still carries type "SM2".
			if ("SM2".equals(algType)){
				tempdata.type = algType;
				keyLength = 256;
			} else {
				tempdata.type = algType + keyLength;
			}
			bean.command = "delKey";
			bean.data = tempdata;
			postRequest(bean, LoginReturnDataBean.class);
			// Runs only after the server request returns; if postRequest throws, the local key is
			// left in place.
			CommonUtils.deleteLocalKey(context,userUid,algType,keyLength);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	public CertInfoDataBean getCert(String userUid, int keyLength, String algType)
			throws EOFException, SyncMobileShieldException {
		try {
			if (CommonUtils.isEmpty(companyId) || CommonUtils.isEmpty(userUid) ||
					 CommonUtils.isEmpty(algType)) {
				throw new Exception("parameterIsEmptyOrNull");
			}
			if (!("RSA".equals(algType) || "SM2".equals(algType))){
				throw new Exception(" algType :" + algType + " does not support.");
			}
			if ("RSA".equals(algType) && (keyLength != 1024 && keyLength != 2048)){
				throw new Exception("algorithm length:" + keyLength + " and algType:" + algType + " does not match.");
			}
			RequestInfo bean=new RequestInfo();
			RequestInfo.Data tempdata = bean.new Data();
			tempdata.appId = this.appId;
			tempdata.secretKey = this.secretKey;
			tempdata.loginid = userUid;
			tempdata.companyId = companyId;
			tempdata.udid = BusinessLocalPublicUtils.getId(context,userUid);
			// type 是算法类型+密钥长度
			if ("SM2".equals(algType)) {
				tempdata.type = algType;
			} else {
				tempdata.type = algType + keyLength;
			}
			bean.command = "getCert";
			bean.data = tempdata;

			// Sends command getCert, with the same validation and type rules as getInfo.
			return (CertInfoDataBean)postRequest(bean, CertInfoDataBean.class);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	public CertBaseDataBean getCertInfo(String userUid, int keyLength,
			String algType) throws EOFException, SyncMobileShieldException {
		try {
			if (CommonUtils.isEmpty(companyId) || CommonUtils.isEmpty(userUid)
					|| CommonUtils.isEmpty(algType)) {
				throw new Exception("parameterIsEmptyOrNull");
			}
			if (!("RSA".equals(algType) || "SM2".equals(algType))){
				throw new Exception(" algType :" + algType + " does not support.");
			}
			if ("RSA".equals(algType) && (keyLength != 1024 && keyLength != 2048)){
				throw new Exception("algorithm length:" + keyLength + " and algType:" + algType + " does not match.");
			}
			RequestInfo bean=new RequestInfo();
			RequestInfo.Data tempdata = bean.new Data();
			tempdata.appId = this.appId;
			tempdata.secretKey = this.secretKey;
			tempdata.udid = BusinessLocalPublicUtils.getId(context,userUid);
			tempdata.companyId = companyId;
			tempdata.loginid = userUid;
			// type 是算法类型+密钥长度
			if ("SM2".equals(algType)) {
				tempdata.type = algType;
			} else {
				tempdata.type = algType + keyLength;
			}
			bean.command = "certinfo";
			bean.data = tempdata;

			// Sends command certinfo, with the same validation and type rules as getInfo.
			return (CertBaseDataBean)postRequest(bean, CertBaseDataBean.class);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	public SignInfoListDataBean getSignInfoList(String userUid)
			throws EOFException, SyncMobileShieldException {
		try {
			// Only companyId and userUid are checked, since no algorithm is involved.
			if (CommonUtils.isEmpty(companyId) || CommonUtils.isEmpty(userUid)) {
				throw new Exception("parameterIsEmptyOrNull");
			}
			RequestInfo bean=new RequestInfo();
			RequestInfo.Data tempdata = bean.new Data();
			tempdata.appId = this.appId;
			tempdata.secretKey = this.secretKey;
			tempdata.loginid = userUid;
			tempdata.udid = BusinessLocalPublicUtils.getId(context,userUid);
			tempdata.companyId = companyId;
			bean.command = "signinfo";
			bean.data = tempdata;
			return (SignInfoListDataBean)postRequest(bean, SignInfoListDataBean.class);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	public void recordCert(String userUid, int keyLength, String algType,
			int certStatus, String encCert, String signCert,
			String encPrivateKey) throws EOFException, SyncMobileShieldException {
		try {
			if (CommonUtils.isEmpty(companyId) || CommonUtils.isEmpty(userUid)
					||  CommonUtils.isEmpty(algType)) {
				throw new Exception("parameterIsEmptyOrNull");
			}
			if (!("RSA".equals(algType) || "SM2".equals(algType))){
				throw new Exception(" algType :" + algType + " does not support.");
			}
			if ("RSA".equals(algType) && (keyLength != 1024 && keyLength != 2048)){
				throw new Exception("algorithm length:" + keyLength + " and algType:" + algType + " does not match.");
			}
			RequestInfo bean=new RequestInfo();
			RequestInfo.Data tempdata = bean.new Data();
			tempdata.appId = this.appId;
			tempdata.secretKey = this.secretKey;
			tempdata.loginid = userUid;
			tempdata.companyId = companyId;
			tempdata.udid = BusinessLocalPublicUtils.getId(context,userUid);
			// type 是算法类型+密钥长度
			if ("SM2".equals(algType)) {
				tempdata.type = algType;
			} else {
				tempdata.type = algType + keyLength;
			}
			// A null certificate or key leaves that field unset in the request instead of sending
			// an empty value.
			if (encCert != null) {
				tempdata.encCert = encCert;
			}
			if (encPrivateKey != null) {
				tempdata.encPrivate = encPrivateKey;
			}

			if (signCert != null) {
				tempdata.signCert = signCert;
			}

			// certStatus is sent as a decimal string, for example 1 becomes "1".
			tempdata.operType = "" + certStatus;
			bean.command = "updateCert";
			bean.data = tempdata;
			postRequest(bean, LoginReturnDataBean.class);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	public void register(String userUid, String pwd,String comName,String phone,String email)
			throws EOFException, SyncMobileShieldException {
		try {
			// All six values must be non-empty, or nothing is sent.
			if (CommonUtils.isEmpty(companyId) || CommonUtils.isEmpty(userUid) || CommonUtils.isEmpty(pwd)||CommonUtils.isEmpty(comName)||CommonUtils.isEmpty(phone)||CommonUtils.isEmpty(email)) {
				throw new Exception("parameterIsEmptyOrNull");
			}
			RequestInfo bean=new RequestInfo();
			RequestInfo.Data tempdata = bean.new Data();
			tempdata.appId = this.appId;
			tempdata.secretKey = this.secretKey;
			tempdata.udid = BusinessLocalPublicUtils.getId(context,userUid);
			tempdata.companyId = companyId;
			tempdata.comname = comName;
			tempdata.phone = phone;
			tempdata.email = email;
			tempdata.loginid = userUid;
			tempdata.passwd = pwd;
			bean.command = "register";
			bean.data = tempdata;
			postRequest(bean, LoginReturnDataBean.class);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// 将受检异常原样抛出，不需在方法签名中声明
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the original Throwable is thrown as is; T is
		// inferred as RuntimeException at call sites, which lets checked exceptions pass without
		// being declared.
		throw (T) thrown;
	}

}
