package com.torbenix.ejoysdk.http;

/**
 * Told whether HttpClient.addCert registered the certificate.
 */
public interface AddCAHandler {
    void onSuccess();

    void onFailure();
}
