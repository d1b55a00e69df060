/*
 * Keeps the current user's account identity in static fields that the whole process shares. init
 * fills them from an InitParam, and they are read through static getters or written out by toJson
 * as a JSON object. When the parameter leaves the session id empty, it falls back to a value
 * stored in SpStore. Because the fields are static, every AccountInfo instance produces the same
 * JSON, and a later init call overwrites only the fields it supplies.
 */
package cn.melbenex.sdk.d.stats;

import android.content.Context;
import android.text.TextUtils;

import cn.melbenex.sdk.export.InitParam;
import cn.melbenex.sdk.utils.storage.prefs.SpStore;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountInfo {

    public static final String KEY_USER_TYPE = "userType";
    public static final String KEY_CREATOR = "creator";
    public static final String KEY_ACCOUNT_ID = "accountId";
    public static final String KEY_PERSON_ID = "personId";
    public static final String KEY_UCID = "ucid";
    private static String si = "";

    private static String userType = "";

    private static String creator = "";

    private static String accountId = "";

    private static String personId = "";

    private static String ucid = "";

    /**
     * Builds a fresh object from the static fields on each call; if put throws JSONException, the
     * keys added so far are returned.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(KEY_USER_TYPE, getUserType());
            jsonObject.put(KEY_CREATOR, getCreator());
            jsonObject.put(KEY_ACCOUNT_ID, getAccountId());
            jsonObject.put(KEY_PERSON_ID, getPersonId());
            jsonObject.put(KEY_UCID, getUcid());
        } catch (JSONException e) {
        }
        return jsonObject;
    }

    public static String getSi() {
        return si;
    }

    public static void setSi(String si) {
        AccountInfo.si = si;
    }

    public static String getUserType() {
        return userType;
    }

    public static String getCreator() {
        return creator;
    }

    public static String getAccountId() {
        return accountId;
    }

    public static String getPersonId() {
        return personId;
    }

    public static String getUcid() {
        return ucid;
    }

    /**
     * A null param only reports the problem and leaves all fields unchanged. For the other five
     * fields, a null or empty value keeps the previous value, while the literal "empty" clears it;
     * e.g. userType "empty" sets "", and "vip" sets "vip".
     */
    public static void init(Context context, InitParam param) {
        if (param == null)
            StatInfoReporter.reportStatInfo("AccountInfo", "InitParam is null");
        else {
            // si is the only field that is reloaded rather than kept when absent; it becomes empty
            // if nothing is stored under the preference key.
            if (TextUtils.isEmpty(param.si)) {
                si = SpStore.getString("cn.melbenex.xdatasdk.pref.si", "");
            } else {
                si = param.si;
            }
            if (!TextUtils.isEmpty(param.userType)) {
                if ("empty".equals(param.userType))
                    userType = "";
                else
                    userType = param.userType;
            }
            if (!TextUtils.isEmpty(param.ucId)) {
                if ("empty".equals(param.ucId))
                    ucid = "";
                else
                    ucid = param.ucId;
            }
            if (!TextUtils.isEmpty(param.creator)) {
                if ("empty".equals(param.creator))
                    creator = "";
                else
                    creator = param.creator;
            }
            if (!TextUtils.isEmpty(param.accountId)) {
                if ("empty".equals(param.accountId))
                    accountId = "";
                else
                    accountId = param.accountId;
            }

            if (!TextUtils.isEmpty(param.personId)) {
                if ("empty".equals(param.personId))
                    personId = "";
                else
                    personId = param.personId;
            }
        }
    }
}
