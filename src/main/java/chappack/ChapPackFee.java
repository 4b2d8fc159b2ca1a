package chappack;

import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;

/** The price of a pack of chapters. */
public class ChapPackFee {

    /** Told the pack's price (null when it couldn't be had). */
    public interface Callback {
        void onFee(ChapPackFeeInfo info);
    }
}
