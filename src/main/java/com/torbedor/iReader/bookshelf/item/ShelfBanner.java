/*
 * Holds one banner book's id, name, cover link, description and tags, and carries them across an
 * Android Parcel. writeToParcel flattens the fields, and CREATOR rebuilds an instance on the
 * receiving side through the protected constructor.
 */
package com.torbedor.iReader.bookshelf.item;

import android.os.Parcel;
import android.os.Parcelable;

import com.torbedor.iReader.bookshelf.ui.shelfBanner.IMultiData;

import java.util.ArrayList;

/** A book recommended in the shelf's top banner. */
public class ShelfBanner implements IMultiData {
    public int mBookId;
    public String mBookName;
    public String mCoverUrl;
    public String mBookDesc;
    public ArrayList<String> mTags = new ArrayList<>();

    public ShelfBanner() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: an int, three strings, then
     * a string list. Changing one order without the other shifts every later field. readStringList
     * fills the mTags list that the field initializer has already created.
     */
    protected ShelfBanner(Parcel in) {
        mBookId = in.readInt();
        mBookName = in.readString();
        mCoverUrl = in.readString();
        mBookDesc = in.readString();
        in.readStringList(mTags);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mBookId);
        dest.writeString(mBookName);
        dest.writeString(mCoverUrl);
        dest.writeString(mBookDesc);
        dest.writeStringList(mTags);
    }

    @Override
    public int describeContents() {
        // No field holds a file descriptor, so no content flags are reported.
        return 0;
    }

    public static final Parcelable.Creator<ShelfBanner> CREATOR = new Parcelable.Creator<ShelfBanner>() {
        @Override
        public ShelfBanner createFromParcel(Parcel in) {
            return new ShelfBanner(in);
        }

        @Override
        public ShelfBanner[] newArray(int size) {
            return new ShelfBanner[size];
        }
    };
}
