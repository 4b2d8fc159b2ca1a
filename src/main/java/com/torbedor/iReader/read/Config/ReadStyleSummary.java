package com.torbedor.iReader.read.Config;

/** An entry of the font window's theme and style lists. */
public class ReadStyleSummary extends ConfigSummary {

    /**
     * Adds nothing to ConfigSummary. ConfigMgr's three lists hold this type.
     */
    public ReadStyleSummary(String name, String summary) {
        super(name, summary);
    }
}
