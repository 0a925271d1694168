/*
 * Stand-in for the maker's HTTP client library: a server's answer, the decoded body on success
 * or the error bean on failure.
 */
package com.ralvalor.pki.apache.client.result;

import com.ralvalor.pki.apache.client.core.ClientErrorBean;

public class ClientResult {

    private final ClientErrorBean clientErrorBean;

    private final Object info;

    ClientResult(ClientErrorBean clientErrorBean, Object info) {
        this.clientErrorBean = clientErrorBean;
        this.info = info;
    }

    public boolean isSuccess() {
        return clientErrorBean == null;
    }

    public ClientErrorBean getClientErrorBean() {
        return clientErrorBean;
    }

    public Object getInfo() {
        return info;
    }
}
