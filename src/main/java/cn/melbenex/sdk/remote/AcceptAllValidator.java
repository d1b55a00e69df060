/*
 * Response parser that accepts every data object without inspecting it.
 */
package cn.melbenex.sdk.remote;

import com.google.gson.JsonObject;

public class AcceptAllValidator extends ResponseParser {
    @Override
    protected boolean handleData(JsonObject data) {
        return true;
    }
}
