/*
 * Signs requests to the CA's open-api and sends them over an Apache HTTP client, returning the
 * outcome as an SdkResult rather than throwing for most failures. The signed path checks that the
 * key material is present, builds the data to sign from the serial, a millisecond timestamp and
 * either the body (POST) or the path (GET), then signs it with a cipher machine or a software key.
 * The signature goes into sn/time/sign headers. The init path sends the request with no headers.
 * Error codes from the CA are turned into ErrorEnum values by getErrorEnum.
 */
package com.ralvalor.ca.utils;

import com.ralvalor.ca.error.ErrorBean;
import com.ralvalor.ca.error.ErrorEnum;
import com.ralvalor.ca.sdk.SdkResult;
import com.ralvalor.pki.apache.client.core.ApacheHttpException;
import com.ralvalor.pki.apache.client.core.ClientErrorBean;
import com.ralvalor.pki.apache.client.core.ClientErrorEnum;
import com.ralvalor.pki.apache.client.result.AdaptClientResult;
import com.ralvalor.pki.apache.client.result.ClientResult;
import com.ralvalor.pki.apache.client.utils.ApacheClientHttpUtils;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 调用CA的open-api接口,请求使用密码机或软件私钥签名
 */
public class ClientHttpUtils {
	protected final static transient Logger logger = LoggerFactory.getLogger(ClientHttpUtils.class);
	
	/**
	 * Looks up the numeric code in ErrorEnum first, then falls back to two fixed codes; e.g.
	 * errCode 10002 with no ErrorEnum match yields CA_MISSING_REQUIRED_PARAMETERS, and any other
	 * unmatched code yields CA_OPEN_API_INNER_EXCEPTION.
	 */
	private static ErrorEnum getErrorEnum(ErrorBean errorBean){
		String errCode = String.valueOf(errorBean.getErrCode());
		ErrorEnum errorEnumByCode = ErrorEnum.getErrorEnumByCode(errCode);
		if(null != errorEnumByCode){
			return errorEnumByCode;
		}else if("10001".equals(errCode)){
			return ErrorEnum.CA_ILLEGAL_REQUEST_PARAMETER;
		}else if("10002".equals(errCode)){
			return ErrorEnum.CA_MISSING_REQUIRED_PARAMETERS;
		}
		logger.info("=================CA的open-api内部异常==================");
		return ErrorEnum.CA_OPEN_API_INNER_EXCEPTION;
	}

	/**
	 * keyIndex and pwd are only used when isUseHsm is true, and privateKey only when it is false.
	 * Validation, signing and parse errors come back as errors inside the result. Only the send
	 * call can throw ApacheHttpException.
	 */
	public static SdkResult sendApacheClientRequest(int keyIndex, String pwd, byte[] privateKey, byte[] reqBody, Map<String, String> paramsMap,
			String url, String contentType, String raSignSn, X509Certificate[] caCerts,
			String protectionAlgName, boolean isHttps, boolean isUseHsm,
			String requestMethod) throws ApacheHttpException {
		SdkResult sdkResult = new SdkResult();
		logger.debug("===============================通过密码机配置和算法确定通道是否使用密码机:{}", isUseHsm);

		// 参数校验
		if(isUseHsm){
			// The same isUseHsm flag picks the signer below, so each branch checks only the input
			// that its signer needs.
			if(StringUtils.isBlank(pwd)){
				sdkResult.setError(ErrorEnum.CMP_API_PARAMS_KEY_PWD_IS_EMPTY);
				return sdkResult;
			}
		}else {
			if(privateKey == null){
				sdkResult.setError(ErrorEnum.CMP_API_PARAMS_RA_PRIVATE_KEY_IS_EMPTY);
				return sdkResult;
			}
		}
		if(StringUtils.isBlank(raSignSn)){
			sdkResult.setError(ErrorEnum.CMP_API_PARAMS_RA_SIGN_SN_IS_EMPTY);
			return sdkResult;
		}
		
		// ===================封装请求消息 开始=========================
		String time = String.valueOf(System.currentTimeMillis());
		// 签名值
		String signData = null;
		// This holds the data to be signed, built per method. The time value placed in it is the
		// same one sent in the header.
		String base64Data = null;
		try {
			if("post".equalsIgnoreCase(requestMethod)){
				// 构建portSign用的数据
				base64Data = OpenApiReqSignDataUtil.buildPostReqSignData(raSignSn, time, reqBody);
			}else if("get".equalsIgnoreCase(requestMethod)){
				// 获取接口地址
				String[] split = url.split("/");
				// Drops the first "/"-separated segment and rejoins the rest with leading slashes,
				// e.g. "ctx/api/cert" becomes "/api/cert", which is the path that gets signed.
				StringBuffer sb = new StringBuffer();
				for (int i = 1; i < split.length; i++) {
					sb.append("/").append(split[i]);
				}
				String uri = sb.toString();
				// get请求构建portSign用的数据
				base64Data = OpenApiReqSignDataUtil.buildGetReqSignData(raSignSn, time, uri);
			}else{
				logger.info("暂不支持该请求方式 ========== :{}", requestMethod);
				sdkResult.setError(ErrorEnum.REQUEST_METHOD_IS_NOT_SUPPORT);
				return sdkResult;
			}

			// 对porSign进行签名
			logger.debug(" ================ RA封装消息使用的服务器证书的签名算法为：{}", protectionAlgName);

			// Note that a blank signature from either signer is reported as SIGN_BY_HSM_IS_ERROR.
			if(isUseHsm){
				signData = SdkHsmUtils.signByYunHsm(protectionAlgName, keyIndex, pwd, base64Data);
			}else {
				signData= SdkHsmUtils.signByBC(protectionAlgName, privateKey, base64Data);
			}

			if (StringUtils.isBlank(signData)) {
				sdkResult.setError(ErrorEnum.SIGN_BY_HSM_IS_ERROR);
				return sdkResult;
			}
		} catch (Exception e) {
			// Any exception thrown while building or signing the data, including from the software
			// signer, is reported as GET_SIGN_BY_YUN_HSM_EXCEPTION.
			logger.info("请求 ========== 获取签名值异常", e);
			sdkResult.setError(ErrorEnum.GET_SIGN_BY_YUN_HSM_EXCEPTION);
			return sdkResult;
		}

		// 构建请求头部
		Map<String, String> headerMap = new HashMap<String, String>();
		headerMap.put("sn", raSignSn);
		headerMap.put("time", time);
		headerMap.put("sign", signData);
		// ===================封装请求消息 结束=========================

		// 请求CA原生open-api接口
		CloseableHttpResponse closeableHttpResponse = ApacheClientHttpUtils.sendApacheClientRequest(reqBody, paramsMap, headerMap, url, contentType, protectionAlgName, isHttps, requestMethod, isUseHsm,null);
		ClientResult clientResultFromClientResponse = null;
		try {
			// An IOException while reading the response becomes RESOLVE_CLIENT_RESULT_EXCEPTION
			// instead of being rethrown.
			clientResultFromClientResponse = AdaptClientResult.getResultFromClientResponse(closeableHttpResponse);
		} catch (IOException e) {
			logger.error("请求返回数据解析异常", e);
			sdkResult.setErrorBean(new ErrorBean(ClientErrorEnum.RESOLVE_CLIENT_RESULT_EXCEPTION.code, ClientErrorEnum.RESOLVE_CLIENT_RESULT_EXCEPTION.desc));
			return sdkResult;
		}


		// The client's raw code and message are copied as they are, without mapping through
		// getErrorEnum. Info is still set afterwards, even on failure.
		if(!clientResultFromClientResponse.isSuccess()){
			sdkResult.setErrorBean(new ErrorBean(clientResultFromClientResponse.getClientErrorBean().getErrCode(), clientResultFromClientResponse.getClientErrorBean().getErrMsg()));
		}
		sdkResult.setInfo(clientResultFromClientResponse.getInfo());
		return sdkResult;
	}

    /**
     * 不带签名请求头发送请求
     */
    public static SdkResult sendApacheClientRequestInit(byte[] reqBody, Map<String, String> paramsMap, String url,
			String contentType, String protectionAlgName, boolean isHttps, String requestMethod, boolean isUseHsm)
            throws ApacheHttpException {
        // Does no parameter checks and sends a null header map. On success it returns the info at
        // once. On failure it maps the client's code through getErrorEnum.
        SdkResult sdkResult = new SdkResult();

        // 请求CA原生open-api接口
        CloseableHttpResponse closeableHttpResponse = ApacheClientHttpUtils.sendApacheClientRequest(reqBody, paramsMap, null, url, contentType, protectionAlgName, isHttps, requestMethod, isUseHsm,null);

        ClientResult resultFromClientResponse = null;
        try {
			resultFromClientResponse = AdaptClientResult.getResultFromClientResponse(closeableHttpResponse);
			if (resultFromClientResponse.isSuccess()){
				sdkResult.setInfo(resultFromClientResponse.getInfo());
				return sdkResult;
			}
		} catch (IOException e) {
			logger.error("请求返回数据解析异常", e);
            sdkResult.setErrorBean(new ErrorBean(ClientErrorEnum.RESOLVE_CLIENT_RESULT_EXCEPTION.code, ClientErrorEnum.RESOLVE_CLIENT_RESULT_EXCEPTION.desc));
			return sdkResult;
		}

		ClientErrorBean clientErrorBean = resultFromClientResponse.getClientErrorBean();
		sdkResult.setError(getErrorEnum(new ErrorBean(clientErrorBean.getErrCode(), clientErrorBean.getErrMsg())));
		return sdkResult;
    }

	/**
	 * A non-200 response has its body parsed as an ErrorBean JSON and mapped; if parsing fails,
	 * the result is CA_OPEN_API_RETURN_EXCEPTION. A 200 response with no body or an empty body
	 * gives null info.
	 */
	private static SdkResult getResultFromClientResponse(CloseableHttpResponse closeableHttpResponse) throws IOException {
		SdkResult sdkResult = new SdkResult();
		byte[] body = null;
		// 返回值状态码
		int statusCode = closeableHttpResponse.getStatusLine().getStatusCode();
		logger.info("========== 执行调用远程状态码【" + statusCode + "】");
		HttpEntity entity = closeableHttpResponse.getEntity();

		if(entity != null){
			body = EntityUtils.toByteArray(entity);
		}
		if (statusCode != HttpStatus.SC_OK) {
			try {
				ErrorBean errorBean = SdkJsonUtils.json2Object(new String(body), ErrorBean.class);
				logger.info("POST请求========= CA的外部接口返回非200状态信息:" + statusCode + " ====== errorCode:"
						+ errorBean.getErrCode() + " ====== errorMsg:" + errorBean.getErrMsg());
				sdkResult.setError(getErrorEnum(errorBean));
				return sdkResult;
			} catch (Exception e) {
				logger.error(" ========== 异常信息:{}", e);
				sdkResult.setError(ErrorEnum.CA_OPEN_API_RETURN_EXCEPTION);
				return sdkResult;
			}
		}

		if (null == body || body.length == 0) {
			sdkResult.setInfo(null);
		} else {
			// A body that is not valid Base64 makes the decoder throw, so the raw bytes are kept
			// as info instead.
			try {
				//如果返回data是base64的则解码
				byte[] resp = Base64.decode(body);
				sdkResult.setInfo(resp);
			} catch (Exception e) {
				sdkResult.setInfo(body);
			}
		}


		return sdkResult;
	}

}
