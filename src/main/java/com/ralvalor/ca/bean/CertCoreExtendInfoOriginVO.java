/*
 * Groups extension entries (OID and value pairs) under the id of one CA; the list is stored by
 * reference and stays null until set.
 */
package com.ralvalor.ca.bean;

import java.util.List;

/**
 * CA下证书模板扩展项的核心信息
 */
public class CertCoreExtendInfoOriginVO {

    private Long caId;

    private List<ExtensionAttr> coreExtendList;

    public CertCoreExtendInfoOriginVO() {
    }

    public Long getCaId() {
        return caId;
    }

    public void setCaId(Long caId) {
        this.caId = caId;
    }

    public List<ExtensionAttr> getCoreExtendList() {
        return coreExtendList;
    }

    public void setCoreExtendList(List<ExtensionAttr> coreExtendList) {
        this.coreExtendList = coreExtendList;
    }
}
