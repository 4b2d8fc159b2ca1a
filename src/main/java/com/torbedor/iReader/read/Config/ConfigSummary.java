package com.torbedor.iReader.read.Config;

/** One entry of the reader's theme, style or layout lists: its key and the title shown for it. */
public class ConfigSummary {
    /**
     * name is the key stored in the settings, for example "style_normal". summary is only the
     * title shown for it.
     */
    public String name;
    public String summary;

    public ConfigSummary(String name, String summary) {
        this.name = name;
        this.summary = summary;
    }
}
