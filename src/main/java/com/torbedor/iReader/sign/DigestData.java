package com.torbedor.iReader.sign;

import java.io.Serializable;

/** One card of the shelf's head: a book digest (or the day's calendar card). */
public class DigestData implements Serializable {
    /**
     * The class is Serializable, so any field added here must be serializable too.
     */
    public String mID;
    public String mDigest;
}
