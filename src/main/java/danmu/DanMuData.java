package danmu;

/** The reader's gift comments (danmu) that fly over the page. */
public class DanMuData {

    /** A gift sent to the book, as the gift page hands it back: the gift, its sender and the comment shown. */
    public static class DanMuItem {
        public int giftId;
        public String image;
        public String giftName;
        public String userName;
        public String userNick;
        public int commentStyle;
        public String defaultComment;
        public int arc;
    }
}
