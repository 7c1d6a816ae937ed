/*
 * Mutable holder for one contact suggestion: icon and name fixed at construction, address, phone
 * and email set later and null until then.
 */
package net.torbedex.cal.Utils;

public class ContactItem {
    private int icon;
    private String name;
    private String address;
    /**
     * ContactSuggestionLoader puts several newline-joined entries here when a contact has more
     * than one.
     */
    private String phone;
    private String email;

    public ContactItem(int icon, String name) {
        this.icon = icon;
        this.name = name;
    }

    public int getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
