/*
 * Decides whether an address counts as internal, first by exact match against a fixed list of
 * addresses, then by suffix match against a fixed list of domains.
 */
package com.talnolio.jrebel.android.studio;

public class InternalAddressChecker {

    private static final String[] internalDomains = new String[] {"vendor.example",
            "vendor-ee.example", "short.example", "labs.example", "product.example"};

    private static final String[] internalAddresses = new String[] {
            "tester1@mail.example", "tester2@mail.example", "tester3@mail.example"};

    public static boolean isInternal(String address) {
        return matchesInternal(address);
    }

    /**
     * Both checks are case-sensitive, and endsWith accepts any address whose text ends in a listed
     * domain. A null address throws NullPointerException at the first equals call.
     */
    private static boolean matchesInternal(String analyzedAddress) {
        for (String address : internalAddresses) {
            if (analyzedAddress.equals(address)) {
                return true;
            }
        }

        for (String domain : internalDomains) {
            if (analyzedAddress.endsWith(domain)) {
                return true;
            }
        }

        return false;
    }
}
