/*
 * Stand-in for the maker's HTTP client library, on Apache HttpClient 4.5. The url comes without a
 * scheme ("host:port/ca-openapi/…"); https:// is put before it when isHttps, else http://.
 * HTTPS trusts what the JVM's own trust settings (javax.net.ssl.trustStore) trust.
 */
package com.ralvalor.pki.apache.client.utils;

import com.ralvalor.pki.apache.client.core.ApacheHttpException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Map;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;

public class ApacheClientHttpUtils {

    public static CloseableHttpResponse sendApacheClientRequest(byte[] reqBody, Map<String, String> params,
            Map<String, String> headers, String url, String contentType, String protectionAlgName, boolean isHttps,
            String requestMethod, boolean isUseHsm, RequestConfig requestConfig) throws ApacheHttpException {
        try {
            URIBuilder uriBuilder = new URIBuilder((isHttps ? "https://" : "http://") + url);
            HttpRequestBase request;
            if ("post".equalsIgnoreCase(requestMethod)) {
                HttpPost post = new HttpPost(uriBuilder.build());
                if (reqBody != null) {
                    post.setEntity(new ByteArrayEntity(reqBody,
                            contentType == null ? ContentType.DEFAULT_BINARY : ContentType.parse(contentType)));
                }
                request = post;
            } else {
                if (params != null) {
                    params.forEach(uriBuilder::addParameter);
                }
                request = new HttpGet(uriBuilder.build());
            }
            if (headers != null) {
                headers.forEach(request::setHeader);
            }
            if (requestConfig != null) {
                request.setConfig(requestConfig);
            }
            // A fresh TLS context each time, so trust follows the JVM's trust settings as they are now.
            return HttpClients.custom().setSSLSocketFactory(new SSLConnectionSocketFactory(SSLContexts.createDefault()))
                    .build().execute(request);
        } catch (IOException | URISyntaxException e) {
            throw new ApacheHttpException("请求" + url + "失败", e);
        }
    }
}
