/*
 * Holds six descriptive strings, an ordered map of extras, an ordered map of named groups that
 * each map strings to strings, and two string lists, and flattens all of it into an Android Parcel
 * by hand. writeToParcel writes the strings, an int pair of extra and group counts, the extra
 * pairs, the group count again, an array of per-group sizes, each group key with its pairs, then
 * tags and labels. The Parcel constructor reads those items in the same order and uses the counts
 * and sizes to know how many strings follow, so both methods must change together.
 */
package app.core.shared.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProfileRecord
implements Parcelable, Serializable {

    // Variables
    private String name;
    private String type;
    private String url;
    private String path;
    private String summary;
    private String code;

    /**
     * LinkedHashMap keeps insertion order, so pairs come back in the order they were written.
     */
    private LinkedHashMap<String, String> extras = new LinkedHashMap<>();
    private LinkedHashMap<String, LinkedHashMap<String, String>> groups = new LinkedHashMap<>();
    private List<String> tags = new ArrayList<>();
    private List<String> labels = new ArrayList<>();

    // Parcel
    public static final Creator CREATOR = new Creator() {

        @Override
        public ProfileRecord createFromParcel(Parcel in) {
            return new ProfileRecord(in);
        }

        @Override
        public ProfileRecord[] newArray(int size) {
            return new ProfileRecord[size];
        }
    };

    // Constructor
    public ProfileRecord() {}

    public ProfileRecord(Parcel in) {

        // Strings
        String[] strings = new String[6];
        // The array must be 6 long to match the written count, or Parcel throws.
        in.readStringArray(strings);
        this.name = strings[0];
        this.type = strings[1];
        this.url = strings[2];
        this.path = strings[3];
        this.summary = strings[4];
        this.code = strings[5];

        // Integers
        int[] values = new int[2];
        // values[0] is the number of extra pairs and values[1] the number of groups, as written in
        // writeToParcel.
        in.readIntArray(values);

        // Extras
        for (int i = 0; i < values[0]; i++) {
            String key = in.readString();
            String value = in.readString();
            this.extras.put(key, value);
        }

        // The writer stores the group count a second time here, ahead of the size array, so the
        // array can be sized before readIntArray, which needs a matching length.
        int groupCount = in.readInt();

        // Group sizes
        int[] groupSizes = new int[groupCount];
        in.readIntArray(groupSizes);

        // Groups
        for (int i = 0; i < values[1]; i++) {
            String group = in.readString();
            LinkedHashMap<String, String> entries = new LinkedHashMap<>();
            // For example, groups {g: {x: y, z: w}} are read as key g, size 2 from groupSizes[0],
            // then x, y, z and w.
            for (int j = 0; j < groupSizes[i]; j++) {
                String content = in.readString();
                String preview = in.readString();
                entries.put(content, preview);
            }
            this.groups.put(group, entries);
        }

        // Tags
        in.readStringList(this.tags);

        // Labels
        in.readStringList(this.labels);
    }

    // Getters
    public String getUrl() {
        return this.url;
    }

    public List<String> getLabels() {
        return this.labels;
    }

    public String getPath() {
        return path;
    }

    public LinkedHashMap<String, String> getExtras() {
        return this.extras;
    }

    public String getSummary() {
        return this.summary;
    }

    public String getCode() {
        return code;
    }

    public LinkedHashMap<String, LinkedHashMap<String, String>> getGroups() {
        return this.groups;
    }

    public String getType() {
        return this.type;
    }

    public List<String> getTags() {
        return this.tags;
    }

    // Setters
    public void setUrl(String url) {this.url = url;}

    public void setLabels(List<String> labels) {
        this.labels = labels;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setExtras(LinkedHashMap<String, String> extras) {
        this.extras = extras;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setGroups(LinkedHashMap<String, LinkedHashMap<String, String>> groups) {
        this.groups = groups;
    }

    public void setType(String type) {this.type = type;}

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    // Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Strings
        String[] strings = new String[] {
                this.name,
                this.type,
                this.url,
                this.path,
                this.summary,
                this.code
        };

        dest.writeStringArray(strings);

        // Integers
        int[] values = new int[] {
                this.extras.size(),
                this.groups.size()
        };

        dest.writeIntArray(values);

        // Extras
        for (Map.Entry<String, String> e : this.extras.entrySet()) {
            dest.writeString(e.getKey());
            dest.writeString(e.getValue());
        }

        // Group entry sizes
        List<Integer> groupSizes = new ArrayList<>();
        // Sizes follow the map's iteration order, the same order the group loop below uses, so
        // groupSizes[i] belongs to the i-th key written.
        for (Map.Entry<String, LinkedHashMap<String, String>> group : this.groups.entrySet()) {
            groupSizes.add(group.getValue().size());
        }

        dest.writeInt(groupSizes.size());

        // writeIntArray needs a primitive array, so the boxed sizes are copied into one.
        int[] gss = new int[groupSizes.size()];
        for (int i = 0; i < groupSizes.size(); i++) {
            gss[i] = groupSizes.get(i);
        }

        dest.writeIntArray(gss);

        // Groups
        for (Map.Entry<String, LinkedHashMap<String, String>> group : this.groups.entrySet()) {
            dest.writeString(group.getKey());
            for (Map.Entry<String, String> entry : group.getValue().entrySet()) {
                dest.writeString(entry.getKey());
                dest.writeString(entry.getValue());
            }
        }

        // Tags and labels come last and read back into the lists created at the field
        // declarations.
        dest.writeStringList(this.tags);
        dest.writeStringList(this.labels);
    }
}
