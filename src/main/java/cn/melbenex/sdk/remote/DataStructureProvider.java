/*
 * Remote request whose payload is a LogRecord taken from the request parameters under the
 * "dataStructure" key.
 */
package cn.melbenex.sdk.remote;

import cn.melbenex.sdk.d.stats.LogRecord;

public class DataStructureProvider extends  DefaultRemoteRequest {


    private static final String DATA_STRUCTURE_KEY = "dataStructure";
    private LogRecord structure=null;


    @Override
    public void setParams(RequestParams params) {
        // Without that key, the previously stored record is kept.
        if(params!=null && params.containsKey(DATA_STRUCTURE_KEY)){
            structure= params.get(DATA_STRUCTURE_KEY,null);
        }
    }

    @Override
    protected Object getSelf() {
        return structure;
    }
}
