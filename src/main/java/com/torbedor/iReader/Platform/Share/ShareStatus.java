package com.torbedor.iReader.Platform.Share;

/** The status listener of a share whose end changes nothing on the screen that started it. */
public class ShareStatus extends ShareListener {
}
