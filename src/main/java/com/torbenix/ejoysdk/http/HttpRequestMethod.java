package com.torbenix.ejoysdk.http;

/**
 * The methods HttpClient sends; each name is the HTTP verb set on the connection.
 */
public enum HttpRequestMethod {
    /**
     * HttpURLConnection.setRequestMethod accepts only a fixed set of names and throws
     * ProtocolException for others such as PATCH.
     */
    GET, POST, PUT
}
