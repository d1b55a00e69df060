/*
 * Carries the SDK's settings as public fields, each starting from the defaults declared here, and
 * offers a Builder that fills them in. Two lookups read the settings: isFieldInWhiteList matches a
 * field name exactly against the privacy list, and isEventPrefixValid accepts an event key whose
 * start matches a built-in prefix or one supplied by the caller. Nothing validates the values, so
 * a zero or negative interval or count is stored as given.
 */
package cn.melbenex.sdk.export;

import android.text.TextUtils;
import android.util.Pair;

public class AgaConfig {

    public boolean debuggable;
    //是否采集游戏外事件，默认否
    public boolean uploadInternalEvents = false;
    //默认ping interval,单位ms
    public static final int DEFAULT_HEART_BEAT_INTERVAL = 2 * 60 * 1000;
    //默认一级重试间隔,单位ms
    public static final int DEFAULT_HIGH_PRIORITY_SEND_INTERVAL = 30 * 1000;
    //默认二级重试间隔,单位ms
    public static final int DEFAULT_LOW_PRIORITY_SEND_INTERVAL = 2 * 60 * 1000;
    //默认日志上传间隔
    public static final int DEFAULT_LOG_FLUSH_INTERVAL = 10 * 1000;//默认10秒就上传
    //默认重传次数
    public static final int DEFAULT_RETRY_COUNT = 1;
    //默认一次log上传数量
    public static final int DEFAULT_MAX_UPLOAD_COUNT = 50;
    //默认的数据保存最大数
    public static final int DEFAULT_MAX_STORE_SIZE = 10000;
    //默认log缓存时间，以天为单位
    public static final int DEFAULT_DATABASE_EXPIRE_DAYS = 7;
    //log默认上传间隔,单位ms
    public static final int DEFAULT_UPLOAD_TIME = 30000;
    //心跳间隔,单位ms,默认2分钟
    public int heartTime = DEFAULT_HEART_BEAT_INTERVAL;
    //一级上传重试间隔,单位ms,
    public int uploadTime = DEFAULT_HIGH_PRIORITY_SEND_INTERVAL;
    //log重传次数
    public int retryCount = DEFAULT_RETRY_COUNT;
    //log单次最大上传数量
    public int maxUploadCount = DEFAULT_MAX_UPLOAD_COUNT;
    //白名单
    public String[] whitePrivacyFields = null;
    //设置保存的最大条数,默认 10000 条
    public int maxStoreSize = DEFAULT_MAX_STORE_SIZE;
    //本地可以存储的天数
    public int expire = DEFAULT_DATABASE_EXPIRE_DAYS;
    //上传地址，可自行设置
    public String apiServer = "http://log.example/client/";
    //设置证书的名字和对应证书文件 key:ca名称 ，value 证书文件
    public Pair<String,byte[]> caData;
    //由业务方配置事件前缀白名单
    public String[] whiteEventPrefixArr = null;

    public boolean gpsEnable = false;

    //构造方法
    public AgaConfig(){

    }


    /**
     * Every setter writes straight into the one AgaConfig made in the constructor and returns the
     * builder for chaining; build returns that same object rather than a copy, so setters called
     * after build still change it.
     */
    public static class Builder {

        private AgaConfig mConfig;

        public Builder() {
            mConfig = new AgaConfig();
        }

        public Builder debuggable(boolean debuggable){
            mConfig.debuggable = debuggable;
            return this;
        }

        //设置心跳间隔
        public Builder setHeartTime(Integer val){
            // Like the other Integer setters, a null argument throws NullPointerException here
            // when it is unboxed into the int field.
            mConfig.heartTime = val;
            return this;
        }

        //设置上传频率
        public Builder setUploadTime(Integer val){
            mConfig.uploadTime = val;
            return this;
        }

        //设置重传次数
        public Builder setRetryCount(Integer val){
            mConfig.retryCount = val;
            return this;
        }

        //设置单次上传最大量
        public Builder setMaxUpload(Integer val){
            mConfig.maxUploadCount = val;
            return this;
        }

        //设置白名单
        public Builder setWhitePrivacyFields(String[] val){
            mConfig.whitePrivacyFields = val;
            return this;
        }

        //设置本地可以存储的最大条数
        public Builder setMaxStoreSize(Integer val){
            mConfig.maxStoreSize = val;
            return this;
        }

        //设置数据可保存的时间
        public Builder setExpire(Integer val){
            mConfig.expire = val;
            return this;
        }

        //设置上传地址
        public Builder setAgaApiServer(String val){
            mConfig.apiServer = val;
            return this;
        }

        // 设置https上传证书内容
        public Builder setCAData(String caName,byte[] byteArr){
            // The name and bytes are stored as given, with no check that either is non-null or
            // forms a valid certificate.
            mConfig.caData = new Pair<String, byte[]>(caName,byteArr);
            return this;
        }
        // 设置数据上报的事件前缀
        public Builder setWhiteEventPrefixArr(String[] val){
            mConfig.whiteEventPrefixArr = val;
            return this;
        }

        public Builder setUploadInternalEventsEnable(boolean isUploadInternalEvt) {
            mConfig.uploadInternalEvents = isUploadInternalEvt;
            return this;
        }

        public Builder setGpsEnable(boolean isGpsEnable) {
            mConfig.gpsEnable = isGpsEnable;
            return this;
        }

        public AgaConfig build() {
            return mConfig;
        }

    }

    /**
     * Checked before the caller's list in isEventPrefixValid; every key in EventKeys starts with
     * "sdk." and so always passes.
     */
    public static final String[] WHITE_EVENT_PREFIX_ARR = {"game.","client.","sdk."};

    public static final String NOT_CORE_EVENT = "NOT_CORE_EVENT";

    /**
     * Returns true only for an exact, case-sensitive match; TextUtils.equals treats two nulls as
     * equal, so a null name matches a null entry. A null or empty list gives false.
     */
    public boolean isFieldInWhiteList(String fieldName) {
        if (this.whitePrivacyFields != null
                && this.whitePrivacyFields.length != 0) {
            for (String whiteField : this.whitePrivacyFields) {
                if (TextUtils.equals(whiteField, fieldName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A null or empty key is always rejected. For example "game.start" passes on a built-in
     * prefix, while "shop.buy" passes only if whiteEventPrefixArr holds a prefix such as "shop.".
     */
    public boolean isEventPrefixValid(String evtKey){
        if(!TextUtils.isEmpty(evtKey)){
            for(String prefix :WHITE_EVENT_PREFIX_ARR){
                if(evtKey.startsWith(prefix)){
                    return true;
                }
            }
            // A null caller list counts as length zero; an empty-string entry accepts every
            // non-empty key, and a null entry makes startsWith throw NullPointerException.
            int whitePrefixArrLen = this.whiteEventPrefixArr == null ? 0 : this.whiteEventPrefixArr.length;
            if(whitePrefixArrLen > 0){
                for(String prefix : this.whiteEventPrefixArr){
                    if(evtKey.startsWith(prefix)){
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
