package com.torbedor.iReader.read.Core.Class;

/** The reader's record of the page on screen; the reader keeps one and reads nothing from it yet. */
public class PageState {
}
