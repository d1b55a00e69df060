/*
 * Decodes a server reply into a code, a message and business data. The raw body is a JSON envelope
 * whose "d" field is Base64 text. That text is decrypted with the spec the request was encrypted
 * with, gunzipped in GZ_RA mode, and parsed as JSON holding "state" and "data". The state replaces
 * the default one, and the data goes to handleData on success or checkData otherwise. Each early
 * return leaves the state as it was set so far, which callers read through getCode and getMessage.
 */
package cn.melbenex.sdk.remote;

import android.util.Base64;

import cn.melbenex.library.log.NGLog;
import cn.melbenex.library.util.GZIP;
import cn.melbenex.sdk.crypto.CipherMode;
import cn.melbenex.sdk.crypto.CipherService;
import cn.melbenex.sdk.crypto.CipherSpec;
import cn.melbenex.sdk.utils.GsonProvider;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;

/**
 * 解析Response对象的基类，处理通用Response格式和解密逻辑，但不处理具体业务数据
 *
 */
public abstract class ResponseParser implements RemoteResponse {

    private static final String DEFAULT_ERROR_MSG = "\u7f51\u7edc\u8bf7\u6c42\u53d1\u751f\u5f02\u5e38";
    private final static NGLog LOG = NGLog.createNGLog(ResponseParser.class.getName());
    private static final CipherService decryptor = new CipherService();

    /**
     * Starts as code 2 with the default message. Code 2 is not the success code 2000000, so a
     * reply that stops parsing early still reads as a failure.
     */
    protected ResponseState responseState;

    public ResponseParser() {
        responseState = new ResponseState();
    }

    @Override
    public void parseResponse(byte[] body,CipherSpec encryptSpec) {

        // 请求失败时body可能为null
        if (body == null || body.length == 0) {
            responseState.code = -1;
            responseState.msg = "\u7f51\u7edc\u8fde\u63a5\u53d1\u751f\u9519\u8bef";
            return;
        }

        // Without a spec nothing can be decrypted. The state keeps its default code 2, not -1.
        if (encryptSpec == null) {
            LOG.w("encryptSpec is null");
            return;
        }

        String raw = new String(body);
        EncryptedEnvelope envelope = GsonProvider.getGson().fromJson(raw, EncryptedEnvelope.class);

        // The envelope counts as good only when "c" is 1. Any other code stops parsing with the
        // default state.
        if (!envelope.isSuccess()) {
            LOG.w("request body encrypted with wrong key.");
            return;
        }

        byte[] decoded;
        try {
            decoded = Base64.decode(envelope.message, Base64.DEFAULT);
        } catch (Exception e) {
            LOG.w(e);
            return;
        }
        byte[] decrypted = decryptor.decryptWithSpec(decoded, encryptSpec);
        if (decrypted == null || decrypted.length == 0) {
            LOG.w("decrypt body failed.");
            return;
        }

        // compressd
        if (encryptSpec.getMode() == CipherMode.GZ_RA) {
            try {
                decrypted = GZIP.decompress(decrypted);
            } catch (IOException e) {
                LOG.w(e);
                responseState.code = 1;
                return;
            }
        }

        // parse fixed format
        JsonObject jo = GsonProvider.parseJson(decrypted);
        if (jo == null) {
            LOG.w("Invalid Response body.");
            return;
        }
        try {
            ResponseState state = GsonProvider.getGson().fromJson(jo.getAsJsonObject("state"), ResponseState.class);
            if (state == null) {
                LOG.w("Response body without state tag.");
                return;
            }

            // The parsed state replaces the default one before "data" is read. A reply with a
            // state but no data therefore still reports its code and message.
            responseState = state;
            JsonObject data = jo.getAsJsonObject("data");
            if (data == null) {
                return;
            }

            // The boolean results of handleData and checkData are ignored here. A subclass's
            // failure shows only through its own fields.
            if (isSuccess()) {
                handleData(data);
            } else {
                checkData(data);
            }
        } catch (Exception e) {
            LOG.w(e);
        }
    }

    protected boolean checkData(JsonObject data) {
        return true;
    }

    protected abstract boolean handleData(JsonObject data);

    @Override
    public boolean isSuccess() {

        // Example: code 0 or code 2 is a failure; only 2000000 means success.
        return responseState.code == 2000000;
    }

    @Override
    public int getCode() {
        return responseState.code;
    }

    @Override
    public String getMessage() {
        return responseState.msg;
    }

    @Override
    public String describe() {

        // Example: code -1 with message M gives "(-1)M".
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        sb.append(responseState.code);
        sb.append(")");
        sb.append(responseState.msg);

        return sb.toString();
    }

    private class EncryptedEnvelope {
        @SerializedName("c") @Expose private int code;
        @SerializedName("d") @Expose private String message;

        public EncryptedEnvelope() {
            code = -1;
            message = "";
        }

        public boolean isSuccess() {

            return code == 1;
        }
    }

    private class ResponseState {
        @SerializedName("code") @Expose private int code;
        @SerializedName("msg") @Expose private String msg;

        public ResponseState() {
            code = 2;
            msg = DEFAULT_ERROR_MSG;
        }

    }
}
