package usergift;

/** The day's gift to a user: what it is and the picture that shows it. */
public class UserGift {
    /**
     * Filled by UserGiftView.parse: fields are empty strings rather than null when the reply lacks
     * them, and mId is never empty.
     */
    public String mId;
    public String mTitle;
    public String mDesc;
    public String mImageUrl;
}
