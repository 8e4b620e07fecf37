/*
 * Holds one taxi provider's settings as a plain mutable bean with no checks on any value.
 * PublicWsTask reads the service address and both timeouts from it each time it builds a
 * RestTemplate.
 */
package com.zalsanix.persistence.taxi;

/**
 * Settings of a taxi provider: its code name, the service address, the request timeouts and the
 * provider's logo image.
 */
public class ProviderSettings {

    private String codeName;
    private String taxiServiceUrl;
    /**
     * Milliseconds, passed to SimpleClientHttpRequestFactory. If never set it stays 0, which that
     * factory treats as no timeout.
     */
    private int connectTimeoutMs;
    /**
     * Same unit and zero rule as connectTimeoutMs.
     */
    private int readTimeoutMs;
    private int logoImageId;

    public String getCodeName() {
        return codeName;
    }

    public void setCodeName(String codeName) {
        this.codeName = codeName;
    }

    public String getTaxiServiceUrl() {
        return taxiServiceUrl;
    }

    public void setTaxiServiceUrl(String taxiServiceUrl) {
        this.taxiServiceUrl = taxiServiceUrl;
    }

    public int getConnectTimeoutMs() {
        return connectTimeoutMs;
    }

    public void setConnectTimeoutMs(int connectTimeoutMs) {
        this.connectTimeoutMs = connectTimeoutMs;
    }

    public int getReadTimeoutMs() {
        return readTimeoutMs;
    }

    public void setReadTimeoutMs(int readTimeoutMs) {
        this.readTimeoutMs = readTimeoutMs;
    }

    public int getLogoImageId() {
        return logoImageId;
    }

    public void setLogoImageId(int logoImageId) {
        this.logoImageId = logoImageId;
    }
}
