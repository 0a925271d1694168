/*
 * Maps each key algorithm constant to its name from SdkConstants; ECC is the only constant.
 */
package com.ralvalor.ca.constant;

/**
 * 密钥算法枚举
 */
public enum KeyAlgEnum {

    /**
     * NIST椭圆曲线密钥，SdkConstants中另有名称"ECC"
     */
    ECC(SdkConstants.KEY_ALG_NAME_NIST);

    private final String desc;

    KeyAlgEnum(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
