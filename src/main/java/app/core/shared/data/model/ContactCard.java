/*
 * Carries twelve string fields of a contact: name, address parts, phone, email, website, notes,
 * status and extra. They travel through an Android Parcel as a single string array. writeToParcel
 * fills twelve fixed slots, and the Parcel constructor, reached through the CREATOR factory, reads
 * them back by the same index, so the two slot lists must change together.
 */
package app.core.shared.data.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ContactCard implements Parcelable {

    // Variables
    private String name;
    private String phone;
    private String kind;
    private String email;
    private String website;
    private String code;
    private String region;
    private String city;
    private String zip;
    private String status;
    private String extra;
    private String notes;

    /**
     * Android looks up this exact static field to rebuild instances and arrays, so it must stay
     * public static final and named CREATOR.
     */
    public static final Creator CREATOR = new Creator() {
        public ContactCard createFromParcel(Parcel in) {
            return new ContactCard(in);
        }

        public ContactCard[] newArray(int size) {
            return new ContactCard[size];
        }
    };

    // Constructor
    public ContactCard() {}

    /**
     * Index order is shared with writeToParcel, not with the field declarations: notes sits at 9
     * before status at 10 and extra at 11. A new field must take index 12 on both sides.
     */
    public ContactCard(Parcel in) {
        String[] strings = new String[12];
        // Fills the preallocated array. Parcel requires its length to match the written count of
        // 12 and throws otherwise.
        in.readStringArray(strings);

        this.name = strings[0];
        this.kind = strings[1];
        this.code = strings[2];
        this.city = strings[3];
        this.region = strings[4];
        this.zip = strings[5];
        this.phone = strings[6];
        this.email = strings[7];
        this.website = strings[8];
        this.notes = strings[9];
        this.status = strings[10];
        this.extra = strings[11];
    }

    // Getters
    public String getCode() {
        return code;
    }

    public String getWebsite() {
        return website;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getExtra() {
        return this.extra;
    }

    public String getNotes() {
        return this.notes;
    }

    public String getCity() {
        return this.city;
    }

    public String getZip() {
        return zip;
    }

    public String getRegion() {
        return region;
    }

    public String getKind() {
        return this.kind;
    }

    public String getEmail() {
        return email;
    }

    public String getStatus() {
        return this.status;
    }

    // Setters
    public void setCode(String code) {
        this.code = code;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setStatus(String status)  {
        this.status = status;
    }

    //parc
    @Override
    public int describeContents() {
        // Zero means the contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The array length of 12 and the slot order must match the Parcel constructor. Unset
        // fields go through as null strings.
        String[] strings = new String[12];
        strings[0] = this.name;
        strings[1] = this.kind;
        strings[2] = this.code;
        strings[3] = this.city;
        strings[4] = this.region;
        strings[5] = this.zip;
        strings[6] = this.phone;
        strings[7] = this.email;
        strings[8] = this.website;
        strings[9] = this.notes;
        strings[10] = this.status;
        strings[11] = this.extra;

        dest.writeStringArray(strings);
    }
}
