/*
 * Holds eight contact strings and passes them through an Android Parcel as one string array whose
 * slot order writeToParcel and the Parcel constructor share. ParcelableGroup stores lists of these
 * and writes their fields one by one in that same order instead of calling writeToParcel, so a
 * field change here must also be made there.
 */
package app.core.shared.data.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ContactDetails
        implements Parcelable {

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
     * Parcel rebuilds instances through this field, which must keep the name CREATOR and stay
     * public static final.
     */
    public static final Creator CREATOR = new Creator() {
        public ContactDetails createFromParcel(Parcel in) {
            return new ContactDetails(in);
        }

        public ContactDetails[] newArray(int size) {
            return new ContactDetails[size];
        }
    };

    // Constructor
    public ContactDetails() {
    }

    /**
     * Slot numbers follow writeToParcel, not the field declaration order: kind is slot 1 and phone
     * is slot 6.
     */
    public ContactDetails(Parcel in) {
        String[] strings = new String[8];
        // Parcel throws if the array length differs from the stored count, so 8 must match the
        // writer.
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
    public String getEmail() {
        return this.email;
    }

    public String getPhone() {
        return this.phone;
    }

    public String getCode() {
        return this.code;
    }

    public String getName() {
        return this.name;
    }

    public String getRegion() {
        return this.region;
    }

    public String getKind() {
        return this.kind;
    }

    public String getZip() {
        return this.zip;
    }

    public String getCity() {
        return this.city;
    }

    // Setters
    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public void setCity(String city) {
        this.city = city;
    }

    //parc
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null fields travel as null entries and read back as null.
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
