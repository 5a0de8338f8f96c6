/*
 * Represents one message recipient: user ID, name, e-mail, a delivery type (TO, CC, BCC or not yet
 * set) and an observable active-account flag. The display string is fixed at construction as the
 * name followed by the e-mail in angle brackets, and createAddressee copies the identity under a
 * new delivery type.
 */
package com.oe.jca.messenger;

import com.oe.jca.model.EmployeeInfo;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public class Addressee {

    private final Long userID;
    private String displayString;
    private String fullName;
    private String email;

    public static enum DeliveryType {
        TO,
        CC,
        BCC,
        UNDEFINED
    }

    /**
     * Starts true; createAddressee does not carry it over, so every copy starts active.
     */
    private BooleanProperty activeAccount = new SimpleBooleanProperty(true);

    public boolean isActiveAccount() {
        return activeAccount.get();
    }

    public BooleanProperty isActiveAccountProperty() {
        return activeAccount;
    }

    public void setActiveAccount(boolean activeAccount) {
        this.activeAccount.set(activeAccount);
    }

    private DeliveryType deliveryType = DeliveryType.UNDEFINED;

    public Addressee(EmployeeInfo employee) {
        this(Long.valueOf(employee.getUser_id()), employee.getFullName(), employee.getEmail());
    }

    public Addressee(Long id, String fullName, String email) {
        this(id, fullName, email, DeliveryType.UNDEFINED);
    }

    public Addressee createAddressee(DeliveryType messageDeliveryType) {
        return new Addressee(userID, fullName, email, messageDeliveryType);
    }

    public Addressee(Long userID, String fullName, String email, DeliveryType deliveryType) {
        this.userID = userID;
        this.fullName = fullName;
        this.email = email;
        this.deliveryType = deliveryType;
        displayString = (fullName + " <" + email + ">");
    }

    //A lone "@" filter is matched against the name only, not the e-mail.
    public boolean containsString(String processedFilter) {
        // The filter is compared as given against lower-cased text, so it must already be lower
        // case to match letters.
        if (fullName.toLowerCase().contains(processedFilter)) {
            return true;
        }
        if (!processedFilter.equalsIgnoreCase("@")
            && email.toLowerCase().contains(processedFilter)) {
            return true;
        }
        return false;
    }

    //----GETTERS----
    public Long getUserID() { return userID; }
    public String getDisplayString() { return displayString; }
    public String getFirstName() { return fullName; }
    public String getEmail() { return email; }
    public DeliveryType getDelivery() { return deliveryType; }
    public String getFullName() { return fullName; }
}
