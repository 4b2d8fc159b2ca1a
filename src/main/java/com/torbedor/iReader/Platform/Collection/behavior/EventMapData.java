package com.torbedor.iReader.Platform.Collection.behavior;

import android.support.v4.util.ArrayMap;

import java.util.Map;

/** The fields of a click or show event, as the screens fill them; ext holds the event's own extra fields. */
public class EventMapData {

    public String page_type;
    public String page_name;
    public String page_key;
    public String cli_res_type;
    public String cli_res_name;
    public String cli_res_id;
    public String block_type;
    public String block_name;
    public String block_id;
    public String block_pos;
    public String biz_type;
    public Map<String, String> ext;

    /** The set fields under their names, then ext's. */
    public Map<String, String> toMap() {
        ArrayMap<String, String> map = new ArrayMap<>();
        put(map, "page_type", page_type);
        put(map, "page_name", page_name);
        put(map, "page_key", page_key);
        put(map, "cli_res_type", cli_res_type);
        put(map, "cli_res_name", cli_res_name);
        put(map, "cli_res_id", cli_res_id);
        put(map, "block_type", block_type);
        put(map, "block_name", block_name);
        put(map, "block_id", block_id);
        put(map, "block_pos", block_pos);
        put(map, "biz_type", biz_type);
        if (ext != null) {
            map.putAll(ext);
        }
        return map;
    }

    private static void put(Map<String, String> map, String name, String value) {
        if (value != null) {
            map.put(name, value);
        }
    }
}
