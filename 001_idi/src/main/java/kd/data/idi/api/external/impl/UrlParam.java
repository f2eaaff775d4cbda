/*
 * Mutable bean for an external endpoint, filled through setters; every field starts null and no
 * value is checked.
 */
package kd.data.idi.api.external.impl;

import java.util.Map;

/**
 * 外部接口的地址、客户标识、密钥和附加参数
 */
public class UrlParam {
    private String url;
    private String customerKey;
    private String secret;
    private String requestMethod;
    /**
     * Stored by reference: setParamMap does not copy, so the caller's map is shared.
     */
    private Map<String, String> paramMap;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCustomerKey() {
        return customerKey;
    }

    public void setCustomerKey(String customerKey) {
        this.customerKey = customerKey;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    public Map<String, String> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, String> paramMap) {
        this.paramMap = paramMap;
    }
}
