/*
 * Holds a titled set of contacts grouped under string keys and flattens it into an Android Parcel
 * by hand. writeToParcel writes title, subtitle and footer as one string array, then the tag list,
 * the group count and a list of group sizes. After that it writes each key followed by eight
 * strings per ContactDetails. The Parcel constructor reads the same items in the same order and
 * uses the size list to know how many contacts follow each key, so writer and reader must change
 * together.
 */
package app.core.shared.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ParcelableGroup
        implements Parcelable {
    // Vars
    private String title;
    private String subtitle;
    private String header;
    private String footer;

    private List<String> tags = new ArrayList<>();

    /**
     * LinkedHashMap keeps insertion order, which lets the size list and the key-by-key contact
     * data be written in matching order.
     */
    private LinkedHashMap<String, ArrayList<ContactDetails>> entries = new LinkedHashMap<>();

    // Parcel
    public static final Creator CREATOR = new Creator() {

        @Override
        public ParcelableGroup createFromParcel(Parcel source) {
            return new ParcelableGroup(source);
        }

        @Override
        public ParcelableGroup[] newArray(int size) {
            return new ParcelableGroup[size];
        }
    };

    // Constructor
    public ParcelableGroup(){}

    public ParcelableGroup(Parcel in) {

        // Only title, subtitle and footer travel in this array.
        String[] strings = new String[3];

        List<Integer> listSizes = new ArrayList<>();

        in.readStringArray(strings);
        this.title = strings[0];
        this.subtitle = strings[1];
        this.footer = strings[2];

        // Reads into the list created at the field declaration, which exists before the
        // constructor body runs.
        in.readStringList(this.tags);

        int entriesLength = in.readInt();

        // Integers need no class loader, so null is passed.
        in.readList(listSizes, null);

        for (int i = 0; i < entriesLength; i++) {
            String group = in.readString();
            ArrayList<ContactDetails> entries = new ArrayList<>();
            // listSizes.get(i) gives the contact count for the i-th key. With sizes [2, 1], group
            // 0 reads 16 strings and group 1 reads 8.
            for (int j = 0; j < listSizes.get(i); j++) {
                ContactDetails contact = new ContactDetails();
                // The eight reads must follow writeToParcel's order exactly. One read out of place
                // shifts every later string into the wrong field or group.
                contact.setName(in.readString());
                contact.setKind(in.readString());
                contact.setCode(in.readString());
                contact.setCity(in.readString());
                contact.setRegion(in.readString());
                contact.setZip(in.readString());
                contact.setPhone(in.readString());
                contact.setEmail(in.readString());

                entries.add(contact);
            }
            // The local list shares the field's name, so this.entries is needed to reach the map.
            this.entries.put(group, entries);
        }
    }

    // Getter
    public LinkedHashMap<String, ArrayList<ContactDetails>> getEntries() {
        return this.entries;
    }

    public String getTitle() {
        return this.title;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public List<String> getTags() {
        return this.tags;
    }

    // parc
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        String[] strings = new String[3];
        strings[0] = this.title;
        strings[1] = this.subtitle;
        strings[2] = this.footer;
        dest.writeStringArray(strings);
        dest.writeStringList(this.tags);

        dest.writeInt(this.entries.size());

        // Sizes go before the entries, as the reader needs them first
        List<Integer> listSizes = new ArrayList<>();
        // values() and entrySet() iterate the map in the same order, so sizes line up with the
        // keys written below.
        for (ArrayList<ContactDetails> contacts : this.entries.values()) {
            listSizes.add(contacts.size());
        }

        dest.writeList(listSizes);

        for (Map.Entry<String, ArrayList<ContactDetails>> entry : this.entries.entrySet()) {
            dest.writeString(entry.getKey());
            for (ContactDetails contact : entry.getValue()) {
                dest.writeString(contact.getName());
                dest.writeString(contact.getKind());
                dest.writeString(contact.getCode());
                dest.writeString(contact.getCity());
                dest.writeString(contact.getRegion());
                dest.writeString(contact.getZip());
                dest.writeString(contact.getPhone());
                dest.writeString(contact.getEmail());
            }
        }
    }

    public String getFooter() {
        return this.footer;
    }

    public String getHeader() {
        return header;
    }

    public void setEntries(LinkedHashMap<String, ArrayList<ContactDetails>> entries) {
        this.entries = entries;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public void setHeader(String header) {
        this.header = header;
    }
}
