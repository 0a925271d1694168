/*
 * Lists the errors the SDK reports, each with a numeric code and a Chinese description;
 * SdkResult.setError copies both into an ErrorBean, and getErrorEnumByCode maps a code given as
 * text back to its constant. Codes are grouped by their leading digits, and every code listed is
 * distinct.
 */
package com.ralvalor.ca.error;

/**
 * 错误码枚举：错误码与CA共用
 */
public enum ErrorEnum {

    /**
     * 20xxx: checks on the caller's parameters.
     */
    APPLY_USER_TYPE_IS_ERROR(20001, "请求用户类型错误"),
    CERT_VALIDITY_CANNOT_LESS_ZERO(20002, "证书有效期不可以小于0"),
    MISSING_REQUIRED_PARAMETERS(20003, "缺少必填参数"),
    CERT_SIGN_ALG_IS_NOT_SUPPORT(20004, "证书签名算法不支持"),
    REQUEST_METHOD_IS_NOT_SUPPORT(20005, "暂不支持该请求方式"),
    CMP_API_PARAMS_KEY_PWD_IS_EMPTY(20006, "密码机密钥密码为空"),
    CMP_API_PARAMS_RA_PRIVATE_KEY_IS_EMPTY(20007, "RA签名私钥为空"),
    CMP_API_PARAMS_RA_SIGN_SN_IS_EMPTY(20008, "RA签名证书序列号为空"),
    CERT_DN_IS_NOT_FORMAT(20009, "证书DN格式错误"),
    /**
     * 21xxx: random numbers, HTTP transport and errors reported by the CA's open-api.
     */
    GET_CMP_RANDOM_IS_EXCEPTION(21001, "获取CMP请求随机数异常"),
    SEND_HTTP_MESSAGE_EXCEPTION(21002, "发送Http请求异常"),
    CONNECT_CA_OPEN_API_REFUSED(21003, "连接CA的open-api接口被拒绝"),
    TEST_CA_SERVER_CONNECT_ERROR(21004, "测试CA服务连通性失败"),
    CA_OPEN_API_RETURN_INFO_IS_EMPTY(21005, "CA返回数据为空"),
    CA_OPEN_API_RETURN_EXCEPTION(21006, "CA的open-api接口返回异常"),
    CA_OPEN_API_INNER_EXCEPTION(21007, "CA的open-api内部异常"),
    CA_ILLEGAL_REQUEST_PARAMETER(21008, "CA收到非法的请求参数"),
    CA_MISSING_REQUIRED_PARAMETERS(21009, "CA收到的请求缺少必填参数"),
    CA_OPEN_API_RETURN_PKI_ERROR_MSG(21010, "CA返回错误消息结构体"),
    /**
     * 22xxx: random generation, signing and signature verification.
     */
    GET_RANDOM_BY_HSM_EXCEPTION(22001, "通过密码机获取随机数异常"),
    GET_SIGN_BY_YUN_HSM_EXCEPTION(22002, "获取签名值异常"),
    SIGN_BY_HSM_IS_ERROR(22003, "签名值为空"),
    GMSSL_VERIFY_SIGN_DATA_IS_EXCEPTION(22004, "验签异常"),
    GMSSL_VERIFY_SIGN_DATA_IS_ERROR(22005, "验签失败"),
    /**
     * 23xxx: failures while building outgoing CMP structures and envelopes.
     */
    MAKE_CERT_REQUEST_EXCEPTION(23001, "封装CertRequest异常"),
    MAKE_CERT_REQUEST_MESSAGE_EXCEPTION(23002, "封装CertReqMessages异常"),
    MAKE_PKI_MESSAGE_EXCEPTION(23003, "封装PKIMessage异常"),
    MAKE_REV_REQ_CONTENT_EXCEPTION(23004, "封装RevReqContent异常"),
    MAKE_CERT_CONFIRM_CONTENT_EXCEPTION(23005, "封装CertConfirmContent异常"),
    ERROR_MSG_CONTENT_EXCEPTION(23006, "封装ErrorMsgContent异常"),
    BUILD_SIGNEDANDENVLOPEDDATA_FROM_ENCRYPTEDVALUE_EXCPTION(23007, "由EncryptedValue构建数字信封异常"),
    BUILD_TRAIN_CERT_P7b_IS_ERROR(23008, "封装证书链异常"),
    /**
     * 24xxx: lookups in the local CMP cache by transaction id.
     */
    LOCAL_CMP_CACHE_IS_EMPTY(24001, "本地缓存数据为空"),
    CANNOT_GET_TRANS_ID_FORM_LOCAL_CACHE(24002, "未从本地缓存中找到该transId"),
    NO_RA_SEND_TRANS_ID(24003, "未找到RA发送的transId"),
    /**
     * 25xxx: checks on the header of the CA's response, such as nonces, transaction id and CA DN.
     */
    NO_PKI_MESSAGE_RESP_MESSAGE(25001, "没有PKIMessage响应消息"),
    NO_HEADER_IN_RESPONSE_MESSAGE(25002, "响应消息中没有消息头"),
    RECEIVED_CA_DN_NOT_EXPECT(25003, "收到的CA DN与预期不符"),
    WRONG_LEN_OF_RECEIVED_SENDER_NONCE(25004, "收到的senderNonce长度错误"),
    RECIPIENT_NONCE_NOT_THE_SAME_AS_WE_SENT(25005, "收到的nonce与发送的不一致"),
    TRANS_ID_IS_NOT_THE_SAME_AS_WE_SENT(25006, "收到的transId与发送的不一致"),
    CA_CERT_INFO_IS_ERROR(25007, "CA证书信息错误"),
    NO_PROTECTION_ALG_IN_PKI_HEADER(25008, "消息头中没有保护算法"),
    /**
     * 26xxx: parsing the body of the CA's response.
     */
    RESOLVE_ERROR_MSG_CONTENT_EXCEPTION(26001, "解析ErrorMsgContent异常"),
    RESOLVE_CERT_REP_MESSAGE_EXCEPTION(26002, "解析CertRepMessage异常"),
    RESOLVE_REV_REP_CONTENT_EXCEPTION(26003, "解析RevRepContent异常"),
    RESOLVE_KEY_REC_REP_CONTENT_EXCEPTION(26004, "解析KeyRecRepContent异常"),
    RA_NOT_SUPPORT_THIS_CERT_BODY_TAG(26005, "RA不支持该消息体类型"),
    NO_CERT_REQ_MESSAGE_RECEIVED(26006, "没有收到CertRepMessage"),
    NO_CERT_RESPONSE_MESSAGE_RECEIVED(26007, "没有收到CertResponse"),
    NO_PKI_STATUS_INFO_FOR_RECEIVE(26008, "没有收到PKIStatusInfo"),
    NO_CERTIFIED_KEY_PAIR_FOR_RECEIVED(26009, "没有收到CertifiedKeyPair"),
    NO_CERT_OR_ENC_CERT_FOR_RECEIVED(26010, "没有收到CertOrEncCert"),
    NO_KEY_REC_REP_CONTENT_MESSAGE_RECEIVED(26011, "没有收到KeyRecRepContent"),
    RA_RECEIVED_CERT_REQ_ID_IS_ERROR(26012, "收到的certReqId错误"),
    /**
     * 27xxx: checks on the returned certificate and the CA chain.
     */
    NO_X509_CERT_FOR_RECEIVED(27001, "没有收到证书"),
    NO_ENCODE_CERT_FOR_RECEIVED(27002, "收到的证书编码为空"),
    CMP_CERT_ENCODE_EXCEPTION(27003, "证书编码异常"),
    NOT_POSSIBLE_TO_CREATE_CERT(27004, "无法生成证书"),
    RECEIVE_SUBJECT_DN_IS_NOT_SAME_APPLY(27005, "收到的证书主体与申请的不一致"),
    USER_CERT_VERIFY_FAIL(27006, "用户证书验证失败"),
    CA_CERTS_NOT_EXIST(27007, "缺少CA证书链"),
    /**
     * 28xxx: the current status of an issued certificate.
     */
    RA_CERT_ISSUE_STATUS_REVOKED(28001, "证书已被撤销"),
    RA_CERT_ISSUE_STATUS_FROZEND(28002, "证书已被冻结"),
    RA_CERT_ISSUE_STATUE_NORMAL(28003, "证书处于正常状态"),
    CA_CERT_CHAIN_HASH_NOT_MATCH(11451, "CA证书链hash不匹配");

    /**
     * Public and final, so callers read the code directly without a getter.
     */
    public final int code;

    public final String desc;

    ErrorEnum(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * 按错误码的十进制文本查找，未找到时返回null
     */
    public static ErrorEnum getErrorEnumByCode(String code) {
        // Scans in declaration order comparing exact decimal text: "20003" returns
        // MISSING_REQUIRED_PARAMETERS, while "020003", " 20003" or null return null. If two
        // constants shared a code, the earlier one would win.
        for (ErrorEnum errorEnum : values()) {
            if (String.valueOf(errorEnum.code).equals(code)) {
                return errorEnum;
            }
        }
        return null;
    }
}
