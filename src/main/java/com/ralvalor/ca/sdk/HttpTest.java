/*
 * Fetches the certificate template list through CmpApi and prints the SdkResult as JSON; an
 * IOException only prints its stack trace.
 */
package com.ralvalor.ca.sdk;

import com.alibaba.fastjson.JSON;

import java.io.IOException;

public class HttpTest {


    public static void main(String[] args) {
        CmpApi cmpApi = new CmpApi();
        try {
            SdkResult certDetailInfo = cmpApi.getCertTemplateList();
            System.out.println(JSON.toJSONString(certDetailInfo));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


}
