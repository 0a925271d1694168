/*
 * Shared int and String codes for templates, users, certificate applications, administrators,
 * setup pages and revocation reasons, all as static final fields with nothing computed. Codes are
 * grouped by name prefix, and the same number means different things in different groups, so a
 * value must be compared only within its own group. Several int codes sit next to a display-label
 * string with a matching suffix, for example USER_PERSON_SEX_1 and PERSON_SEX_1.
 */
package com.ralvalor.ca.constant;

/**
 * 常量
 *
 */
public class SdkConstants {

    //模板可用
    public static final int TEMP_STATUS_NOT_RUN_1 = 1;
    //模板停用
    public static final int TEMP_STATUS_RUN_2 = 2;
    //模板删除
    public static final int TEMP_STATUS_STOP_3 = 3;

    // 自动审核策略
    public static final int TEMP_CHECK_STRATEGY_AUTO_1 = 1;
    //手动审核策略
    public static final int TEMP_CHECK_STRATEGY_MANUAL_2 = 2;
    //删除
    public static final int USER_STATUS_1 = -1;
    //正常
    public static final int USER_STATUS_NORMAL_0 = 0;
    //停用
    public static final int USER_STATUS_STOP_1 = 1;

    //简单下载
    public static final int DOWNLOAD_TYPE_1 = 1;
    //详细下载
    public static final int DOWNLOAD_TYPE_2 = 2;
    /**
     * 批量注册自然人
     */
    //批量注册用户类型
    public static final int USER_TYPE_PERSON_1 = 1;
    //批量注册用户信息模板-个人
    public static final String PERSON_1="个人用户批量注册信息表模板";
    /**
     * 批量注册企业/机构
     */
    //批量注册类型 2：单位
    public static final int USER_TYPE_ORGAN_2=2;
    //批量注册用户信息模板-机构
    public static final String ORGAN_1 = "机构用户批量注册信息表模板";
    /**
     * 批量注册设备
     */
    public static final int USER_TYPE_DEVICE_3 = 3;
    //批量注册用户信息模板-设备
    public static final String DEVICE_1="设备用户批量注册信息表模板";
    //excel文件后缀
    public static final String EXCEL_SUFFIX=".xlsx";
    //导入文件操作类型
    //普通excel表
    public static final String EXCEL_TYPE_1="xls";
    //普通excel表2007
    public static final String EXCEL_TYPE_2="xlsx";

    //证书算法
    public static final String SIGN_ALG_NAME_SM3_WHIT_SM2 = "SM3withSM2";
    /**
     * This holds "SHA-1withRSA" while the next constant holds "SHA1withRSA"; String.equals treats
     * the two as different names.
     */
    public static final String SIGN_ALG_NAME_SHA1_WHIT_RSA = "SHA-1withRSA";
    public static final String SIGN_ALG_NAME_SHA1_WHIT_RSA_2 = "SHA1withRSA";
    public static final String SIGN_ALG_NAME_SHA256_WHIT_RSA ="SHA256withRSA" ;
    public static final String SIGN_ALG_NAME_SHA384_WHIT_RSA ="SHA384withRSA" ;
    public static final String SIGN_ALG_NAME_SHA512_WHIT_RSA ="SHA512withRSA" ;
    /**
     * These ECDSA names follow the same digest-then-"with"-then-key pattern as the RSA names
     * above.
     */
    public static final String SIGN_ALG_NAME_SHA256_WHIT_ECDSA ="SHA256withECDSA" ;
    public static final String SIGN_ALG_NAME_SHA384_WHIT_ECDSA ="SHA384withECDSA" ;
    public static final String SIGN_ALG_NAME_SHA512_WHIT_ECDSA ="SHA512withECDSA" ;
    //Ed25519
    public static final String SIGN_ALG_NAME_ED25519 = "Ed25519";


    // 密钥方式枚举名称
    public static final String KEY_ALG_NAME_SM2 = "SM2";
    public static final String KEY_ALG_NAME_RSA ="RSA" ;
    /**
     * "NISTP256" and "ECC" are distinct key-algorithm strings, so a check that accepts one does
     * not accept the other.
     */
    public static final String KEY_ALG_NAME_NIST ="NISTP256" ;
    public static final String KEY_ALG_NAME_NIST_2 ="ECC" ;
    /**
     * These are ints whose value equals the number in the name, unlike the String key-algorithm
     * names above.
     */
    public static final int NIST_384 = 384;
    public static final int NIST_521 = 521;

    //证书单位信息
    //企业工商注册号
    public static final String ORGAN_LICENSE_TYPE_1 = "企业工商注册号";
    /**
     * Each organisation license label is paired with the int code that follows it, 1 to 4 in the
     * same order.
     */
    public static final int LICENSE_TYPE_1 = 1;
    //企业组织机构代码
    public static final String ORGAN_LICENSE_TYPE_2 = "企业组织机构代码";
    public static final int LICENSE_TYPE_2 = 2;
    //企业税号
    public static final String ORGAN_LICENSE_TYPE_3 = "企业税号";
    public static final int LICENSE_TYPE_3 = 3;
    //其他
    public static final String ORGAN_LICENSE_TYPE_4 = "其他";
    public static final int LICENSE_TYPE_4 = 4;
    public static final int LICENSE_TYPE_5 = 5;


    //自然人信息
    //性别: 0 男 1 女 2 未填
    //性别
    public static final String USER_PERSON_SEX_0 = "男";
    /**
     * Sex codes pair with the labels above, so "女" maps to 1.
     */
    public static final int PERSON_SEX_0 = 0;
    public static final String USER_PERSON_SEX_1 = "女";
    public static final int PERSON_SEX_1 = 1;
    public static final int PERSON_SEX_2 = 2;

    // 证件类型
    public static final String USER_PERSON_LICENSE_TYPE_1 = "身份证";
    /**
     * Person license codes run 1 to 4 in the order of their labels, so "护照" maps to 3.
     */
    public static final int PERSON_LICENSE_TYPE_1 = 1;
    public static final String USER_PERSON_LICENSE_TYPE_2 = "军官证";
    public static final int PERSON_LICENSE_TYPE_2 = 2;
    public static final String USER_PERSON_LICENSE_TYPE_3 = "护照";
    public static final int PERSON_LICENSE_TYPE_3 = 3;
    public static final String USER_PERSON_LICENSE_TYPE_4 = "其他";
    public static final int PERSON_LICENSE_TYPE_4 = 4;
    public static final int PERSON_LICENSE_TYPE_5 = 5;

    /**
     * 解析excel后，存入数据库的状态
     * "0"表示解析失败
     * "1"表示解析成功
     */
    public static final int ANALYSIS_EXCEL_0 = 0;
    /**
     * Here 1 means success, whereas FORMAT_DEVICE_USER_SUCESS is 0 and its failure value is 1, so
     * the two flags cannot be read the same way.
     */
    public static final int ANALYSIS_EXCEL_1 = 1;

    /**
     * 证书注册状态
     * 分别为：待审核 1
     * 审核失败 2
     * 待颁发 3
     * 颁发失败 4
     * 已颁发 5
     * 吊销失败 6
     * 已吊销 7
     */
    public static final int CERT_APPLY_STATUS_NOT_CHECK_1 = 1;
    /**
     * Each failure code is one above the pending state it failed from, for example NOT_ISSUE 3
     * becomes ISSUE_FAIL 4.
     */
    public static final int CERT_APPLY_STATUS_CHECK_FAIL_2 = 2;
    public static final int CERT_APPLY_STATUS_NOT_ISSUE_3 = 3;
    public static final int CERT_APPLY_STATUS_ISSUE_FAIL_4 = 4;
    public static final int CERT_APPLY_STATUS_ISSUED_5 = 5;
    public static final int CERT_APPLY_STATUS_REVOKE_FAIL_6 = 6;
    public static final int CERT_APPLY_STATUS_REVOKED_7 = 7;

    /**
     * 证书申请类型
     * 申请
     * 更新
     * 吊销
     * 恢复
     * 冻结
     * 解冻
     */
    public static final int CERT_APPLY_TYPE_ISSUE_1 = 1;
    /**
     * These application-type codes differ from the OPERATE_TYPE codes below: revoke is 3 here but
     * 4 there, so the two sets are not interchangeable.
     */
    public static final int CERT_APPLY_TYPE_UPDATE_2 = 2;
    public static final int CERT_APPLY_TYPE_REVOKE_3 = 3;
    public static final int CERT_APPLY_TYPE_RECOVERY_4 = 4;
    public static final int CERT_APPLY_TYPE_FREEZE_5 = 5;
    public static final int CERT_APPLY_TYPE_UNFREEZE_6 = 6;

    /**
     * 用户密钥操作类型
     */
    public static final int OPERATE_TYPE_ENTRY_1 = 1;
    /**
     * Key operation codes run 1 to 5 and reuse numbers from other groups with other meanings.
     */
    public static final int OPERATE_TYPE_UPDATE_2 = 2;
    public static final int OPERATE_TYPE_CHECK_3 = 3;
    public static final int OPERATE_TYPE_REVOKE_4 = 4;
    public static final int OPERATE_TYPE_ISSUE_5 = 5;

    //导入的证书类型，验证PFX用
    // SINGLE 证书类型，分别为：单签
    public static final int CERT_TYPE_SINGLE_1 = 1;
    //SIGN 签名
    public static final int CERT_TYPE_SIGN_2 = 2;
    //ENC 加密
    public static final int CERT_TYPE_ENC_3 = 3;

    /**
     * 0：未确认
     * 1：正常
     * 2：已过期
     * 3：已吊销
     */
    public static final int CERT_STATUS_NO_CONFIRM_0 = 0;
    /**
     * Certificate status starts at 0, unlike application status, which starts at 1.
     */
    public static final int CERT_STATUS_NORMAL_1 = 1;
    public static final int CERT_STATUS_EXPIRED_2 = 2;
    public static final int CERT_STATUS_REVOKED_3 = 3;

    /**
     * 设备用户导入，解析excel相关判断
     */
    //验证失败
    public static final int FORMAT_DEVICE_USER_FAIL=1;
    //验证成功
    public static final int FORMAT_DEVICE_USER_SUCESS=0;

    /**
     * 证书申请操作类型
     */
    public static final int CERT_APPLY_OPERATE_TYPE_SUBMIT_SUCCESS_1 = 1;
    /**
     * Submit and update take 1 and 2; after that, each step has a fail code followed by a success
     * code, so check is 3 and 4, revoke 5 and 6, and issue 7 and 8.
     */
    public static final int CERT_APPLY_OPERATE_TYPE_UPDATE_SUCCESS_2 = 2;
    public static final int CERT_APPLY_OPERATE_TYPE_CHECK_FAIL_3 = 3;
    public static final int CERT_APPLY_OPERATE_TYPE_CHECK_SUCCESS_4 = 4;

    public static final int CERT_APPLY_OPERATE_TYPE_REVOKE_FAIL_5 = 5;
    public static final int CERT_APPLY_OPERATE_TYPE_REVOKE_SUCCESS_6 = 6;

    public static final int CERT_APPLY_OPERATE_TYPE_ISSUE_FAIL_7 = 7;
    public static final int CERT_APPLY_OPERATE_TYPE_ISSUE_SUCCESS_8 = 8;

    /**
     * 申请用户类型：
     */
    public static final int APPLY_USER_TYPE_NORMAL_USER_1 = 1;
    /**
     * Distinguishes an application made by a normal user from one made by an administrator.
     */
    public static final int APPLY_USER_TYPE_ADMIN_2 = 2;

    /**
     * 申请证书类型：
     */
    public static final int APPLY_CERT_TYPE_BY_UKEY_1 = 1;
    /**
     * Marks whether the key came from a UKEY or from a P10 request.
     */
    public static final int APPLY_CERT_TYPE_BY_P10_2 = 2;

    /**
     * 证书更新密钥：1 可以修改，0 不可修改
     */
    public static final int UPDATE_CERT_KEY_1= 1;
    /**
     * 1 allows the key to change on update and 0 forbids it.
     */
    public static final int CANNOT_UPDATE_CERT_KEY_0= 0;

    /**
     * 管理员类型
     */
    public static final int ADMIN_TYPE_OTHER_0 = 0;
    /**
     * Administrator types start at 0 for other.
     */
    public static final int ADMIN_TYPE_BUSINESS_1 = 1;
    public static final int ADMIN_TYPE_AUDIT_2 = 2;
    public static final int ADMIN_TYPE_OPERATOR_3 = 3;

    /**
     * 管理员角色
     */
    public static final int ADMIN_ROLE_BUSINESS_1 = 1;
    /**
     * Role codes match the type codes for business (1) and audit (2) but diverge after that: role
     * 3 is operator input while type 3 is operator, and roles 3 to 5 all carry OPERATOR in their
     * names.
     */
    public static final int ADMIN_ROLE_AUDIT_2 = 2;
    public static final int ADMIN_ROLE_OPERATOR_INPUT_3 = 3;
    public static final int ADMIN_ROLE_OPERATOR_AUDIT_4 = 4;
    public static final int ADMIN_ROLE_OPERATOR_ISSUE_5 = 5;

    /**
     * 初始化配置
     */
    public static final int TEST_CaServerConf_SUCCESS = 200;
    public static final int ISINIT_STATUS_TRUE = 1;
    /**
     * The init and reboot flags both use 1 for true and 0 for false.
     */
    public static final int ISINIT_STATUS_FALSE = 0;
    public static final int ISREBOOT_TRUE = 1;
    public static final int IISREBOOT_FALSE = 0;
    /**
     * This has no leading dot, unlike EXCEL_SUFFIX, so name.endsWith(TRUSTFILE_END_WITH) accepts
     * "ca.p7b".
     */
    public static final String TRUSTFILE_END_WITH = "p7b";
    /**
     * These are the standard media types for a PKCS#12 file and for a PKCS#7 certificate bundle.
     */
    public static final String CERT_FORMAT_TYPE = "application/x-pkcs12";
    public static final String CHAIN_FORMAT_TYPE = "application/x-pkcs7-certificates";

    /**
     * 密码机连接状态信息
     */
    //连接成功
    public static final int HSM_CONNECT_SUCCESS = 1;
    //连接失败
    public static final int HSM_CONNECT_FAIL = 0;

    /**
     * 注册加密机页面单选框默认选择
     */
    //welcome
    public static final int WELCOME_PAGE = 0;
    //hsm配置页面
    public static final int HSM_SERVER_PAGE = 1;
    //ca_server页面
    public static final int CA_SERVER_PAGE = 2;
    //ra_server页面
    public static final int RA_SERVER_PAGE = 3;
    //business_admin_page
    public static final int BUSINESS_ADMIN_PAGE = 4;
    //auditor_admin_page
    public static final int AUDITOR_ADMIN_PAGE = 5;
    //restart页面
    public static final int SYSTEM_RESTART = 6;

    /**
     * 区分RSA算法编号、国密算法编号
     */
    public static final Integer RSA_ALG_1 = 1;
    /**
     * These are boxed Integer values, not int, so compare them with equals; == between two
     * Integers only holds for small cached values.
     */
    public static final Integer SM2_ALG_2 = 2;

    /**
     * 撤销原因
     */
    public static final int REV_REASON_UNSPECIFIED_0 = 0;
    /**
     * These values match the X.509 CRLReason enumeration, which also leaves 7 unassigned.
     */
    public static final int REV_REASON_KEY_COMPROMISE_1 = 1;
    public static final int REV_REASON_CA_COMPROMISE_2 = 2;
    public static final int REV_REASON_AFFILIATION_CHANGED_3 = 3;
    public static final int REV_REASON_SUPERSEDED_4 = 4;
    public static final int REV_REASON_CESSATION_OF_OPERATION_5 = 5;
    public static final int REV_REASON_CERTIFICATE_HOLD_6 = 6;
    //7 没有枚举
    public static final int REV_REASON_REMOVE_FROM_CRL_8 = 8;
    public static final int REV_REASON_PRIVILEGE_WITH_DRAWN_9 = 9;
    /**
     * 10 is the highest revocation reason code defined here.
     */
    public static final int REV_REASON_AA_COMPROMISE_10 = 10;
}
