/*
 * Holds eight contact strings and passes them through an Android Parcel as one string array.
 * writeToParcel and the Parcel constructor, reached through CREATOR, share the slot order. The
 * class is also Serializable, so Java serialization can write its instance fields, all of them
 * strings.
 */
package app.core.shared.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class PersonRecord implements Parcelable, Serializable {
    // Variables
    private String name;
    private String phone;
    private String kind;
    private String email;
    private String code;
    private String region;
    private String city;
    private String zip;

    /**
     * Static, so Java serialization skips it. Android reaches it by the name CREATOR when
     * unparceling.
     */
    public static final Creator CREATOR = new Creator() {
        public PersonRecord createFromParcel(Parcel in) {
            return new PersonRecord(in);
        }

        public PersonRecord[] newArray(int size) {
            return new PersonRecord[size];
        }
    };

    // Constructor
    public PersonRecord() {
    }

    /**
     * Slot i must name the same field as slot i in writeToParcel, for instance kind at 1 and email
     * at 7.
     */
    public PersonRecord(Parcel in) {
        String[] strings = new String[8];
        // Parcel throws if this length differs from the written count of 8.
        in.readStringArray(strings);

        this.name = strings[0];
        this.kind = strings[1];
        this.code = strings[2];
        this.city = strings[3];
        this.region = strings[4];
        this.zip = strings[5];
        this.phone = strings[6];
        this.email = strings[7];
    }

    // Getters
    public String getPhone() {
        return phone;
    }

    public String getCity() {
        return this.city;
    }

    public String getKind() {
        return this.kind;
    }

    public String getCode() {
        return this.code;
    }

    public String getZip() {
        return this.zip;
    }

    public String getRegion() {
        return this.region;
    }
    // Setters
    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public void setCode(String code) {this.code = code;}

    public void setZip(String zip) {
        this.zip = zip;
    }

    public void setRegion(String region) {
        this.region = region;
    }


    //parc
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Name and email have no getters but still travel in slots 0 and 7.
        String[] strings = new String[8];
        strings[0] = this.name;
        strings[1] = this.kind;
        strings[2] = this.code;
        strings[3] = this.city;
        strings[4] = this.region;
        strings[5] = this.zip;
        strings[6] = this.phone;
        strings[7] = this.email;

        dest.writeStringArray(strings);
    }
}
