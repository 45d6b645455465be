/*
 * Holds five strings describing a media item (title, subtitle, author, date and source) and sends
 * them through an Android Parcel as one string array in that order. writeToParcel and the Parcel
 * constructor, reached via CREATOR, use the same slots 0 to 4.
 */
package app.core.shared.data.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MediaRecord
        implements Parcelable {
    // Variables
    private String title;
    private String subtitle;
    private String author;
    private String date;
    private String source;

    /**
     * Android rebuilds instances through this field, so it must stay public static final and named
     * CREATOR.
     */
    public static final Creator CREATOR = new Creator() {
        public MediaRecord createFromParcel(Parcel in) {
            return new MediaRecord(in);
        }

        public MediaRecord[] newArray(int size) {
            return new MediaRecord[size];
        }
    };

    // Constructor
    public MediaRecord() {
    }

    public MediaRecord(Parcel in) {
        String[] strings = new String[5];
        // Parcel throws unless this array is exactly as long as the written one, so both sides use
        // 5.
        in.readStringArray(strings);

        this.title = strings[0];
        this.subtitle = strings[1];
        this.author = strings[2];
        this.date = strings[3];
        this.source = strings[4];
    }

    // Getters
    public String getSubtitle() {
        return this.subtitle;
    }

    public String getDate() {
        return this.date;
    }

    public String getAuthor() {
        return this.author;
    }

    public String getTitle() {
        return this.title;
    }

    public String getSource() {
        return this.source;
    }

    // Setters
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSource(String source) {
        this.source = source;
    }

    //parc
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Date stays a string in slot 3 and is passed as is, with no parsing.
        String[] strings = new String[5];
        strings[0] = this.title;
        strings[1] = this.subtitle;
        strings[2] = this.author;
        strings[3] = this.date;
        strings[4] = this.source;

        dest.writeStringArray(strings);
    }
}
