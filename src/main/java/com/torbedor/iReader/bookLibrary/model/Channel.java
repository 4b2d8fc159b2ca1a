/*
 * Holds one store channel's id, name, web address and editable flag, built from server JSON by
 * fromJson, written back by toJson, and passed between Android components as a Parcel. Identity
 * rests on the id alone, so equals and hashCode let lists find or drop a channel by id. The
 * fragment holder is transient and is written neither to JSON nor to the Parcel, so it stays with
 * this object only.
 */
package com.torbedor.iReader.bookLibrary.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import org.json.JSONException;
import org.json.JSONObject;

/** A store channel: its id, name, web page and whether the user may move it out of "my channels". */
public class Channel implements Parcelable {

    /** Holds the page that shows the channel in the store, once it is made. */
    public static class FragmentClient {
        private BaseFragment mFragment;

        public FragmentClient(BaseFragment fragment) {
            mFragment = fragment;
        }

        public BaseFragment getFragment() {
            return mFragment;
        }
    }

    public String id;
    public String name;
    public String url;
    public boolean isEditable = true;
    public transient FragmentClient mFragmentClient;

    public Channel() {
    }

    public static Channel fromJson(JSONObject json) {
        Channel c = new Channel();
        c.id = json.optString("id");
        c.name = json.optString("name");
        c.url = json.optString("url");
        // A missing editable key leaves the channel editable, matching the field's default.
        c.isEditable = json.optBoolean("editable", true);
        return c;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("id", id).put("name", name).put("url", url).put("editable", isEditable);
    }

    @Override
    public boolean equals(Object o) {
        // Equality needs a non-null id; names, urls and flags are ignored, so two channels with id
        // "7" are equal.
        return o instanceof Channel && id != null && id.equals(((Channel) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    /**
     * Reads the fields in the exact order writeToParcel writes them, with the flag as 1 or 0;
     * changing one order without the other mixes the fields up.
     */
    protected Channel(Parcel in) {
        id = in.readString();
        name = in.readString();
        url = in.readString();
        isEditable = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(url);
        dest.writeInt(isEditable ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Channel> CREATOR = new Creator<Channel>() {
        @Override
        public Channel createFromParcel(Parcel in) {
            return new Channel(in);
        }

        @Override
        public Channel[] newArray(int size) {
            return new Channel[size];
        }
    };
}
