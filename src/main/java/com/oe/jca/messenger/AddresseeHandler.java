/*
 * Keeps the known addressees by user ID and refreshes them from a JSON array of employee records
 * sent by the server. updateAddressees diffs IDs: vanished ones move to a separate obsolete map,
 * new ones are added, and shared ones keep their existing Addressee objects. Each successful
 * update stamps lastUpdateAt, which isAddresseeDataUpToDate compares with a ten-minute cutoff, and
 * records a LastEvent for the outcome.
 */
package com.oe.jca.messenger;

import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.EmployeeInfo;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddresseeHandler {
    private static final Logger log = LoggerFactory.getLogger(AddresseeHandler.class);

    private InboxEnums.LastEvent lastUpdateEvent = InboxEnums.LastEvent.NA;

    private final Map<Long, Addressee> addressees = new HashMap<>();
    private final Map<Long, Addressee> obsoleteAddressees = new HashMap<>();

    private final ObjectProperty<Date> lastUpdateAt = new SimpleObjectProperty<>(null);
    public Date getLastUpdateAt() { return lastUpdateAt.get(); }
    public ObjectProperty<Date> lastUpdateAtProperty() { return lastUpdateAt; }


    private final int lifeTimeCutoffInSeconds = 600;
    private BooleanProperty isUpToDate = new SimpleBooleanProperty(false);

    /**
     * Records with a user ID of zero or less are dropped; a repeated ID keeps the last record.
     * Parse errors propagate to updateAddressees.
     */
    private Map<Long, Addressee> parseNewAddressees(String serverResponse) {
        JSONArray res = new JSONArray(serverResponse);
        Map<Long, Addressee> newAddresseesMap = new HashMap<>();
        res.forEach(obj -> {
            EmployeeInfo employee = new EmployeeInfo((JSONObject) obj);
            Long id = employee.getUser_id();
            if (id > 0) {
                newAddresseesMap.put(id, new Addressee(employee));
            }
        });
        return newAddresseesMap;
    }

    //Returns false if the server response could not be parsed.
    public boolean updateAddressees(String serverResponse) {
        boolean isFirstRun;
        // The first successful update is reported as DONE even though every ID is new.
        isFirstRun = null == getLastUpdateAt();

        Map<Long, Addressee> newAddressees = null;
        try {
            newAddressees = parseNewAddressees(serverResponse);
        } catch (Exception e) {
            e.printStackTrace();
            lastUpdateEvent = InboxEnums.LastEvent.FAILED_TO_UPDATE_ADDRESSEES;
            return false;
        }

        System.out.println("1 in addhandler " + addressees.size() + " " + obsoleteAddressees.size() );
        // Example: current {1,2}, new {2,3} gives removed {1} and added {3}; 2 keeps its old
        // Addressee, not the freshly parsed one.
        Set<Long> previouslyActiveAddressees = new HashSet<>(addressees.keySet());
        previouslyActiveAddressees.removeAll(newAddressees.keySet());
        Set<Long> newAddedAddressees = new HashSet<>(newAddressees.keySet());

        newAddedAddressees.removeAll(addressees.keySet());
        System.out.println("2 in addhandler  " + addressees.size() + ", " + obsoleteAddressees.size()
                + newAddedAddressees.size() + ", " + previouslyActiveAddressees.size());

        //new and removed  sets should not intersect
        for (Long id : previouslyActiveAddressees) {
            // Must run before the removal loop below, since it reads the outgoing entries from
            // addressees.
            obsoleteAddressees.put(id, addressees.get(id));
        }

        for (Long id : newAddedAddressees) {
            addressees.put(id, newAddressees.get(id));
        }
        System.out.println("3 in addhandler  " + addressees.size() + ", " + obsoleteAddressees.size()
                + newAddedAddressees.size() + ", " + previouslyActiveAddressees.size());

        for (Long id : previouslyActiveAddressees ) {
            addressees.remove(id);
        }
        // An ID that comes back is dropped from the obsolete map, keeping the two maps disjoint.
        for (Long id : newAddedAddressees) {
            obsoleteAddressees.remove(id);
        }

        System.out.println("4 in addhandler  " + addressees.size() + ", " + obsoleteAddressees.size()
                + newAddedAddressees.size() + ", " + previouslyActiveAddressees.size());

        setLastUpdateAt(new Date());


        if ((previouslyActiveAddressees.isEmpty() && newAddedAddressees.isEmpty())
            || isFirstRun) {
            lastUpdateEvent = InboxEnums.LastEvent.DONE;
            return true;
        }
        // Reached only after a non-first update that added or removed at least one ID.
        lastUpdateEvent = InboxEnums.LastEvent.ADDRESSEES_CHANGED;
        return true;
    }

    /**
     * Returns a new Addressee with the requested delivery type, leaving the stored one unchanged;
     * unknown IDs are logged and give null.
     */
    public Addressee getAddresseeCopyByID(Long id, Addressee.DeliveryType deliveryType) {
        Addressee addressee = addressees.get(id);
        if (null != addressee) {
            return addressee.createAddressee(deliveryType);
        } else {
            log.warn("No such addressee. Id is " + id
                    + " addressees.size()" + addressees.size() + " ");
        }
        return null;
    }

    public Addressee getAddressee(Long id) {
        // Unknown IDs get a stored placeholder with the localized invalid-user name and e-mail, so
        // containsUser reports them afterwards; if the next server list lacks that ID,
        // updateAddressees moves it to the obsolete map.
        if (!addressees.containsKey(id))
            addressees.put(id, new Addressee(id,
                    JcaRes.get("messenger.addressee.invalid.user.name"),
                    JcaRes.get("messenger.addressee.invalid.user.email"),
                    Addressee.DeliveryType.TO));
        return addressees.containsKey(id) ? addressees.get(id) : addressees.get(Long.valueOf(-1));
    }

    //returns null for an unknown id
    public String employeeIDToString(Long id) {
        Addressee addressee = addressees.get(id);
        if (null == addressee) {
            log.error("Error getting employee with id: "
            + id);
            return null;
        }
        return addressee.getDisplayString();
    }

    private int getSecondsSinceLastUpdate() {
        // Requires lastUpdateAt to be set; the millisecond difference is truncated to whole
        // seconds.
        return (int) ((new Date().getTime() - getLastUpdateAt().getTime()) / 1000);
    }

    public boolean isAddresseeDataUpToDate() {
        if (getLastUpdateAt() == null) return false;
        // E.g. an update 599 seconds ago is fresh, one 600 seconds ago is not.
        return getSecondsSinceLastUpdate() < lifeTimeCutoffInSeconds;
    }

    public boolean containsUser(Long senderID) {
        return addressees.containsKey(senderID);
    }

    //----GETTERS and SETTERS----//

    public Map<Long, Addressee> getAddressees() { return addressees; }

    public void setLastUpdateAt(Date lastUpdateAt) { this.lastUpdateAt.set(lastUpdateAt); }

}
