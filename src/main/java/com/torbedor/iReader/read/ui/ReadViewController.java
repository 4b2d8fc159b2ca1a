package com.torbedor.iReader.read.ui;

/** A part of the reader that BookBrowserFragment holds a field for; none of its members is called yet. */
class ReadViewController {
}
