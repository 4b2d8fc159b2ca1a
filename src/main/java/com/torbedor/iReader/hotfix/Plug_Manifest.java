/*
 * Parses a plug-in's JSON description into four public fields. Only id is required, so a missing
 * id throws JSONException. A missing name falls back to the id, and a missing version or desc
 * becomes an empty string.
 */
package com.torbedor.iReader.hotfix;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A plug-in's plugin.meta: {"id", "name", "version", "desc"}.
 */
public class Plug_Manifest {

    public String id;
    public String name;
    public String version;
    public String desc;

    public static Plug_Manifest parse(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        Plug_Manifest m = new Plug_Manifest();
        m.id = o.getString("id");
        m.name = o.optString("name", m.id);
        m.version = o.optString("version", "");
        m.desc = o.optString("desc", "");
        return m;
    }

    @Override
    public String toString() {
        return "id: " + id + "\nname: " + name + "\nversion: " + version + (desc.isEmpty() ? "" : "\ndesc: " + desc);
    }
}
