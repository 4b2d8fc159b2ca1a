package channeldata;

import com.torbedor.iReader.bookLibrary.model.Channel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The store's channel lists as JSON, as they are saved and read back. */
public class ChannelJsonEncoder {

    /** The channels as a JSON array, each marked with the list type (0 mine, 1 more, 2 activity). */
    public static String channelsToJson(List<Channel> channels, int type) {
        JSONArray array = new JSONArray();
        if (channels != null) {
            for (Channel c : channels) {
                try {
                    JSONObject json = c.toJson();
                    // Overwrites any "type" the channel's own JSON had.
                    json.put("type", type);
                    array.put(json);
                } catch (JSONException e) {
                    // skipped
                }
            }
        }
        // A null list encodes as "[]".
        return array.toString();
    }

    public static String idsToJson(List<String> ids) {
        return new JSONArray(ids).toString();
    }

    public static ArrayList<Channel> jsonToChannels(String json) {
        ArrayList<Channel> channels = new ArrayList<>();
        // Never null: a null input is an empty list.
        if (json == null) {
            return channels;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                channels.add(Channel.fromJson(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            // an unreadable list is empty
        }
        return channels;
    }
}
