/*
 * Records that a gift was sent to a book, tagged with the book's id and name, as a behaviour
 * event.
 */
package dm;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;

import java.util.HashMap;

/** The reader's gift events. */
public class EventReporter {

    public static void reportSendGift(String bookId, String bookName) {
        HashMap<String, String> map = new HashMap<>();
        map.put("bid", bookId);
        map.put("bname", bookName);
        BEvent.event("send_gift", map);
    }
}
