package com.torbedor.iReader.tools;

/** Shared values of the reader's windows. */
public class Constants {
    /** Extra right padding of the comic menu's bottom bar where a screen needs its bars adjusted. */
    public static int cliResId = 0;
}
