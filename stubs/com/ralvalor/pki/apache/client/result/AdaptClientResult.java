/*
 * Stand-in for the maker's HTTP client library: turns an HTTP response into a ClientResult.
 * Status 200 gives the body Base64-decoded (the raw bytes when it isn't Base64, null when empty);
 * any other status a failure carrying the error bean parsed from the JSON body.
 */
package com.ralvalor.pki.apache.client.result;

import com.alibaba.fastjson.JSON;
import com.ralvalor.pki.apache.client.core.ClientErrorBean;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.bouncycastle.util.encoders.Base64;

public class AdaptClientResult {

    public static ClientResult getResultFromClientResponse(CloseableHttpResponse response) throws IOException {
        try {
            int statusCode = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            byte[] body = entity == null ? null : EntityUtils.toByteArray(entity);
            if (statusCode != 200) {
                ClientErrorBean errorBean;
                try {
                    errorBean = JSON.parseObject(new String(body, StandardCharsets.UTF_8), ClientErrorBean.class);
                } catch (RuntimeException e) {
                    throw new IOException("HTTP " + statusCode + " without an error body", e);
                }
                if (errorBean == null) {
                    throw new IOException("HTTP " + statusCode + " without an error body");
                }
                return new ClientResult(errorBean, null);
            }
            if (body == null || body.length == 0) {
                return new ClientResult(null, null);
            }
            try {
                return new ClientResult(null, Base64.decode(body));
            } catch (RuntimeException e) {
                return new ClientResult(null, body);
            }
        } finally {
            response.close();
        }
    }
}
