/*
 * Pairs an extension OID with its value, both as strings; nothing here checks the OID format, and
 * either field stays null until set.
 */
package com.ralvalor.ca.bean;

/**
 * 模板扩展项：扩展项OID与取值
 */
public class ExtensionAttr {

    private String attrOid;

    private String attrValue;

    public ExtensionAttr() {
    }

    public String getAttrOid() {
        return attrOid;
    }

    public void setAttrOid(String attrOid) {
        this.attrOid = attrOid;
    }

    public String getAttrValue() {
        return attrValue;
    }

    public void setAttrValue(String attrValue) {
        this.attrValue = attrValue;
    }
}
