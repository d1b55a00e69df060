/*
 * Parses the modal's option JSON into a message and button labels, keeping the defaults when the
 * string fails to parse, and writes them back as JSON for toString. Example:
 * {"message":"Quit?","buttons":["No","Yes"]} gives the message "Quit?" and two buttons, where "No"
 * becomes the first button and "Yes" the second.
 */
package com.torbenix.ejoysdk.modal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModalOption {

    public String message = "";
    public String[] buttons = new String[] {};

    public ModalOption(String jsonString) {
        JSONObject jsonObject;
        try{
            jsonObject = new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // A missing message key keeps the current value, and a "buttons" value that is not an
        // array leaves the empty array.
        this.message = jsonObject.optString("message", this.message);
        JSONArray buttonsJsonArray = jsonObject.optJSONArray("buttons");
        if (buttonsJsonArray != null) {
            int length = buttonsJsonArray.length();
            this.buttons = new String[length];
            for (int i=0; i<length; i++) {
                // Entries that are not strings are stored in their text form.
                this.buttons[i] = buttonsJsonArray.optString(i);
            }
        }
    }

    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("message", message);
            JSONArray buttonsJsonArray = new JSONArray();
            for (int i=0; i<this.buttons.length; i++) {
                buttonsJsonArray.put(this.buttons[i]);
            }
            jsonObject.put("buttons", buttonsJsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public String toString() {
        return toJSONObject().toString();
    }
}
