/*
 * Holds one named template parameter as a name and value pair; the two-argument constructor sets
 * both, the no-arg one leaves them null.
 */
package com.ralvalor.ca.bean;

/**
 * 模板参数：参数名称与取值
 */
public class TempParasInfo {

    private String name;

    private String value;

    public TempParasInfo() {
    }

    public TempParasInfo(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
