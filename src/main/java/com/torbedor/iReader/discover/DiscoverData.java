package com.torbedor.iReader.discover;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The discover tab's rows, in the server's order. */
public class DiscoverData {
    public List<LineItemData> items = new ArrayList<>();

    /** The rows of a discover reply with code 0, else null. */
    public static DiscoverData parse(String text) {
        try {
            JSONObject json = new JSONObject(text);
            // A reply without a code counts as -1, a failure.
            if (json.optInt("code", -1) != 0) {
                return null;
            }
            DiscoverData data = new DiscoverData();
            // A missing body or items, or any bad row, throws, and the whole reply gives null
            // rather than a partial list.
            JSONArray items = json.getJSONObject("body").getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                data.items.add(LineItemData.fromJson(items.getJSONObject(i)));
            }
            return data;
        } catch (Exception e) {
            return null;
        }
    }
}
