/*
 * Builds the encrypted form body for a remote request. The request's id, device info, data and
 * format fields are turned into JSON, and the JSON is gzipped when it is above the size threshold.
 * CipherService then encrypts it. The wrapped key, the IV, the interface key version and the
 * Base64 ciphertext go into a PostData, which is itself sent as JSON. The CipherSpec from that
 * encryption stays on the instance and is exposed by getCipherSpec.
 */
package cn.melbenex.sdk.remote;

import android.util.Base64;
import android.util.Pair;

import cn.melbenex.library.log.NGLog;
import cn.melbenex.library.util.GZIP;
import cn.melbenex.sdk.crypto.CipherMode;
import cn.melbenex.sdk.crypto.CipherService;
import cn.melbenex.sdk.crypto.CipherSpec;
import cn.melbenex.sdk.crypto.CryptoManager;
import cn.melbenex.sdk.d.stats.DeviceInfo;
import cn.melbenex.sdk.utils.GsonProvider;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.io.IOException;
import java.util.UUID;

public class EncryptedRequest {
    private static NGLog log=NGLog.createNGLog(EncryptedRequest.class.getName());

    /**
     * Byte count above which the JSON body is gzipped before encryption; a body of exactly 4096
     * bytes stays uncompressed.
     */
    private static long compressThreshold=4*1024;

    @SerializedName("id")
    @Expose
    private String requestId;

    @SerializedName("client")
    @Expose
    private Object client;

    @SerializedName("data")
    @Expose
    private Object data;

    @SerializedName("df")
    @Expose
    private String dataFormat;

    private CipherSpec cipherSpec;
    public static class PostData{

        @SerializedName("i")
        @Expose
        private String iv;

        @SerializedName("k")
        @Expose
        private String key;

        @SerializedName("d")
        @Expose
        private String body;

        @SerializedName("v")
        @Expose
        private int version;
    }

    public EncryptedRequest() {
        // 32 hex characters: a random UUID with its hyphens removed.
        this.requestId= UUID.randomUUID().toString().replace("-","");
        this.dataFormat="ra";
        this.client=DeviceInfo.getInstance();
    }

    public EncryptedRequest setData(Object obj){
        if(obj==null){
            // A null payload becomes an empty object, so the data field always has a value.
            obj=new Object();
        }
        this.data=obj;
        return this;
    }

    protected String encodeBody(CipherService cipherService, byte[] rawBody, CipherMode cipherMode){
        // Stays empty when encryption fails, and cipherSpec is then left unchanged.
        String value="";
        Pair<CipherSpec,byte[]> cipherResult= cipherService.encryptBytes(rawBody);
        if(cipherResult!=null){//加密成功,否则data不上传
            cipherSpec=cipherResult.first;
            cipherSpec.setMode(cipherMode);
            value=new String(Base64.encode(cipherResult.second,0));
        }
        return value;
    }

    protected PostData buildPostData(CipherService cipherService) throws IOException {
        // Serialized before compression is chosen, so the df field always carries the
        // constructor's "ra"; the mode actually used is recorded only on cipherSpec.
        String bodyString= GsonProvider.getGson().toJson(this);
        byte[] body=bodyString.getBytes();
        CipherMode cipherMode = CipherMode.RA;
        if(body.length>EncryptedRequest.compressThreshold){
            body= GZIP.compressToByte(bodyString);
            cipherMode=CipherMode.GZ_RA;
        }
        String value=encodeBody(cipherService,body,cipherMode);

        PostData pd=new PostData();
        // Read at build time, so it matches whichever key setKey last installed.
        pd.version= CryptoManager.getInstance().getVersion();
        pd.iv=cipherSpec.getEncodedIv();
        pd.key=cipherSpec.getEncodedKey();
        pd.body=value;
        return pd;
    }

    public RequestBody toRequestBody(CipherService cipherService)  {
        RequestBody requestBody=null;
        try {
            PostData postData = buildPostData(cipherService);
            requestBody= RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), GsonProvider.getGson().toJson(postData).getBytes());
        } catch (Throwable e) {
            log.w(e);
        }
        return requestBody;
    }

    public CipherSpec getCipherSpec() {
        return cipherSpec;
    }
}
