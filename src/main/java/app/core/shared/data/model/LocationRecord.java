/*
 * Holds a person's three name parts, a street address, phone and email as nine strings and moves
 * them through an Android Parcel as one string array. writeToParcel and the Parcel constructor,
 * reached through CREATOR, share a fixed slot order. Any added field needs a new slot and a larger
 * array on both sides.
 */
package app.core.shared.data.model;

import android.os.Parcel;
import android.os.Parcelable;

public class LocationRecord
        implements Parcelable {
    // Variables
    private String firstName;
    private String lastName;
    private String middleName;
    private String street;
    private String city;
    private String state;
    private String zip;
    private String email;
    private String phone;

    /**
     * Parcel rebuilds instances only through a public static final field with this exact name.
     */
    public static final Creator CREATOR = new Creator() {
        public LocationRecord createFromParcel(Parcel in) {
            return new LocationRecord(in);
        }

        public LocationRecord[] newArray(int size) {
            return new LocationRecord[size];
        }
    };

    // Constructor
    public LocationRecord() {
    }

    /**
     * The name parts come first, then street, city, state and zip, with phone at 7 before email at
     * 8. This must match writeToParcel slot for slot.
     */
    public LocationRecord(Parcel in) {
        String[] strings = new String[9];
        // The array must be 9 long to match the written count, since Parcel throws on a length
        // mismatch.
        in.readStringArray(strings);

        this.firstName = strings[0];
        this.lastName = strings[1];
        this.middleName = strings[2];
        this.street = strings[3];
        this.city = strings[4];
        this.state = strings[5];
        this.zip = strings[6];
        this.phone = strings[7];
        this.email = strings[8];
    }

    // Getters
    public String getPhone() {
        return this.phone;
    }

    public String getMiddleName() {
        return this.middleName;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public String getEmail() {
        return this.email;
    }

    public String getCity() {
        return this.city;
    }

    public String getLastName() {
        return this.lastName;
    }

    public String getZip() {
        return this.zip;
    }

    public String getState() {
        return this.state;
    }

    // Setters
    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setMiddleName(String middle) {
        this.middleName = middle;
    }

    public void setFirstName(String first) {
        this.firstName = first;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public void setState(String state) {
        this.state = state;
    }

    //parc
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Street is written at slot 3 even though it has no getter, so it still survives a parcel
        // round trip.
        String[] strings = new String[9];
        strings[0] = this.firstName;
        strings[1] = this.lastName;
        strings[2] = this.middleName;
        strings[3] = this.street;
        strings[4] = this.city;
        strings[5] = this.state;
        strings[6] = this.zip;
        strings[7] = this.phone;
        strings[8] = this.email;

        dest.writeStringArray(strings);
    }
}
