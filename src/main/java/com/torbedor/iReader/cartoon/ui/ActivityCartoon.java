package com.torbedor.iReader.cartoon.ui;

import com.torbedor.iReader.app.ui.ActivityBase;

/** The comic reader. */
public class ActivityCartoon extends ActivityBase {
}
