/*
 * Stand-in for the mail library's com.fsck.k9.mail.Address (the library is served by no
 * registry). Only the members the app calls. Parsing and formatting are handed on to
 * jakarta.mail.internet.InternetAddress.
 */
package com.fsck.k9.mail;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * An e-mail address with an optional display name. Two addresses are equal when their address
 * parts are equal (ignoring case); the display name takes no part, so
 * {@code list.contains(new Address(email, null))} finds an entry that was added with a name.
 */
public class Address implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Address[] EMPTY_ADDRESS_ARRAY = new Address[0];

    /** Characters with a meaning in an address header (RFC 822 "specials"). */
    private static final String SPECIALS = "()<>@,;:\\\".[]";

    private final String mAddress;

    private final String mPersonal;

    /**
     * @param address  the address itself, e.g. "u1@corp.example"
     * @param personal the display name; an empty or blank name is kept as null
     */
    public Address(String address, String personal) {
        mAddress = address;
        if (personal != null && personal.trim().length() == 0) {
            personal = null;
        }
        mPersonal = personal;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getPersonal() {
        return mPersonal;
    }

    /**
     * Parses a comma separated list such as {@code "Zhang San" <u1@corp.example>, u2@corp.example}.
     * Returns an empty array when the text is empty or cannot be parsed.
     */
    public static Address[] parse(String addressList) {
        if (addressList == null || addressList.trim().length() == 0) {
            return EMPTY_ADDRESS_ARRAY;
        }
        try {
            InternetAddress[] parsed = InternetAddress.parseHeader(addressList, false);
            Address[] addresses = new Address[parsed.length];
            for (int i = 0; i < parsed.length; i++) {
                addresses[i] = new Address(parsed[i].getAddress(), parsed[i].getPersonal());
            }
            return addresses;
        } catch (AddressException e) {
            return EMPTY_ADDRESS_ARRAY;
        }
    }

    /**
     * Joins addresses as {@link #toString()} writes them, separated by ", ". Null gives "".
     */
    public static String toString(Address[] addresses) {
        if (addresses == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < addresses.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(addresses[i].toString());
        }
        return sb.toString();
    }

    /**
     * The address in the form the mail package sends.
     */
    InternetAddress toInternetAddress() throws AddressException {
        InternetAddress address = new InternetAddress(mAddress, true);
        if (mPersonal != null) {
            try {
                address.setPersonal(mPersonal, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new AddressException(e.getMessage());
            }
        }
        return address;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Address)) {
            return false;
        }
        String other = ((Address) o).mAddress;
        return mAddress == null ? other == null : mAddress.equalsIgnoreCase(other);
    }

    @Override
    public int hashCode() {
        return mAddress == null ? 0 : mAddress.toLowerCase(Locale.ROOT).hashCode();
    }

    /**
     * "Name &lt;address&gt;", the name quoted only where needed; just the address when there is
     * no name.
     */
    @Override
    public String toString() {
        if (mPersonal == null) {
            return mAddress;
        }
        return quoteIfNeeded(mPersonal) + " <" + mAddress + ">";
    }

    /**
     * Quotes a name that holds a character with a meaning in an address list, so it parses
     * back whole.
     */
    private static String quoteIfNeeded(String name) {
        for (int i = 0; i < name.length(); i++) {
            if (SPECIALS.indexOf(name.charAt(i)) != -1) {
                return "\"" + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            }
        }
        return name;
    }
}
