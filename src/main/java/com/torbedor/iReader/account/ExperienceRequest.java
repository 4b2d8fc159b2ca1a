/*
 * Builds the JSON body that uploads a user's reading records, taking the records and the next
 * order id from the shared ExperienceOpenBookManager. execute returns that JSON text, or an empty
 * string when there are no records or building the object throws.
 */
package com.torbedor.iReader.account;

import org.json.JSONArray;
import org.json.JSONObject;

/** The upload of a user's reading records: {userName, orderId, records}; empty when there are none. */
public class ExperienceRequest {
    private final String mUserName;

    public ExperienceRequest(String userName) {
        mUserName = userName;
    }

    public String execute() {
        ExperienceOpenBookManager manager = ExperienceOpenBookManager.getInstance();
        JSONArray records = manager.getRecords(mUserName);
        if (records.length() == 0) {
            return "";
        }
        try {
            return new JSONObject().put("userName", mUserName).put("orderId", manager.getNextOrderId())
                    .put("records", records).toString();
        } catch (Exception e) {
            return "";
        }
    }
}
