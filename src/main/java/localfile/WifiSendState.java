package localfile;

/** The book file types that the file folder lists when no WiFi receiver says which it takes. */
public class WifiSendState {
    /**
     * Extensions are lowercase, without the dot.
     */
    public static final String[] LOCAL_SUPPORTED_TYPES = {"txt", "epub", "ebk3", "umd", "pdf"};
}
