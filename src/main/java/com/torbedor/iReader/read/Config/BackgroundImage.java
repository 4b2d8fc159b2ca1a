package com.torbedor.iReader.read.Config;

/** A background picture offered by the custom theme window: the image file it draws. */
public class BackgroundImage {
    /**
     * Path of the image file, kept as given.
     */
    public String imagePath;

    public BackgroundImage(String imagePath) {
        this.imagePath = imagePath;
    }
}
