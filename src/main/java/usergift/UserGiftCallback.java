package usergift;

import android.graphics.Bitmap;

public interface UserGiftCallback {
    /** userGift is null when the user has no gift today or the request failed; bitmap may be null. */
    void onGiftLoaded(UserGift userGift, Bitmap bitmap);
}
