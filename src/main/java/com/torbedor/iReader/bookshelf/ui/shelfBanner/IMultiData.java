package com.torbedor.iReader.bookshelf.ui.shelfBanner;

import android.os.Parcelable;

/** One item of a banner's list; kept across state saves, so it is Parcelable. */
public interface IMultiData extends Parcelable {
}
