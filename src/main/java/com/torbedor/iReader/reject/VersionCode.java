package com.torbedor.iReader.reject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** The app version (code) in which the annotated member came in. */
@Retention(RetentionPolicy.CLASS)
public @interface VersionCode {
    /**
     * Kept in the class files only (CLASS retention), so reflection cannot read it at run time.
     */
    int value();
}
