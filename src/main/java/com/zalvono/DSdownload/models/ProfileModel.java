/*
 * Holds one server profile's connection settings: type, name, address, HTTP and HTTPS admin ports,
 * account, password and an HTTPS flag. Only setName and setAddress dispatch change events; the
 * other setters store silently. Identity through equals and hashCode rests on name, address and
 * both ports alone. Two profiles that differ only in credentials, type or the HTTPS flag are
 * therefore equal, which is what lets ProfileListModel replace a stored profile in place.
 */
package com.zalvono.DSdownload.models;

import com.zalvono.DSdownload.Common;
import com.zalvono.DSdownload.events.EventDispatcher;
import com.zalvono.DSdownload.events.SimpleEvent;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ProfileModel extends EventDispatcher{

    public static class ChangeEvent extends SimpleEvent {
        public static final String NAME_CHANGED = "nameChanged";
        public static final String ADDRESS_CHANGED = "addressChanged";

        public ChangeEvent(String name) {
            super(name);

        }
    }

    private Common.ProfileType type;

    public Common.ProfileType getType() {
        return type;
    }

    public void setType(Common.ProfileType _type) {
        type = _type;
    }

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String _name) {
        if (name != _name) {
            name = _name;
            notifyChange(ChangeEvent.NAME_CHANGED);
        }
    }

    private String address;

    public String getAddress() {
        return address;
    }

    public void setAddress(String _address) {
        if (address != _address) {
            address = _address;
            notifyChange(ChangeEvent.ADDRESS_CHANGED);
        }
    }

    /**
     * Ports are kept as long with no range check, and their setters send no event.
     */
    private long adminHttpPort;
    private long adminHttpsPort;

    public long getAdminHttpPort() {
        return adminHttpPort;
    }

    public void setAdminHttpPort(long _adminHttpPort) {
        if (adminHttpPort != _adminHttpPort) {
            adminHttpPort = _adminHttpPort;
        }
    }

    public long getAdminHttpsPort() {
        return adminHttpsPort;
    }

    public void setAdminHttpsPort(long _adminHttpsPort) {
        if (adminHttpsPort != _adminHttpsPort) {
            adminHttpsPort = _adminHttpsPort;
        }
    }

    private String account;

    public String getAccount() {
        return account;
    }

    public void setAccount(String _account) {
        if (account != _account) {
            account = _account;
        }
    }

    private String password;

    public String getPassword() {
        return password;
    }

    public void setPassword(String _password) {
        if (password != _password) {
            password = _password;
        }
    }

    private boolean isHttps;

    public boolean isHttps() {
        return isHttps;
    }

    public void setHttps(boolean _isHttps) {
        if (isHttps != _isHttps) {
            isHttps = _isHttps;
        }
    }

    /**
     * Hashes the same four fields that equals compares, so equal profiles get equal hash codes; 17
     * and 31 are the odd seed and multiplier HashCodeBuilder requires.
     */
    public int hashCode() {
        return new HashCodeBuilder(17, 31).append(name).append(address).append(adminHttpPort).append(adminHttpsPort).hashCode();
    }

    public boolean equals(final Object obj) {
        if(obj == null){ return false; }
        // isAssignableFrom accepts ProfileModel and any subclass, so a subclass instance with
        // matching fields counts as equal.
        if(!ProfileModel.class.isAssignableFrom(obj.getClass())){  return false; }
        final ProfileModel otherObject = (ProfileModel)obj;
        // Example: two profiles named nas at the same address with ports 5000 and 5001 are equal
        // even if their passwords differ.
        return new EqualsBuilder().
                append(name, otherObject.getName()).
                append(address, otherObject.getAddress()).
                append(adminHttpPort, otherObject.getAdminHttpPort()).
                append(adminHttpsPort, otherObject.getAdminHttpsPort()).
                isEquals();
    }

    private void notifyChange(String name) {
        dispatchEvent(new ChangeEvent(name));
    }
}
