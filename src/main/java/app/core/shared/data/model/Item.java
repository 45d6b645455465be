/*
 * Pairs a string value with an integer count, both set only by the constructor. getDefaultValue
 * always returns "0" and isEnabled always returns false.
 */
package app.core.shared.data.model;

public class Item {
    private String value;
    private int count;

    public Item(String value, int count) {
        this.value = value;
        this.count = count;
    }

    public String getDefaultValue() {
        return "0";
    }

    public boolean isEnabled() {
        return false;
    }

    public int getCount() {
        return this.count;
    }

    public String getValue() {
        return this.value;
    }
}
