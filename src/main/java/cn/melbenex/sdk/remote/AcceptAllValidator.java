package cn.melbenex.sdk.remote;

import cn.gosdk.base.gson.JsonObject;

/**
 * A parser whose data check always passes.
 */
public class AcceptAllValidator extends ResponseParser {
    @Override
    protected boolean handleData(JsonObject data) {
        return true;
    }
}
