/*
 * Verifies an activation by rebuilding the signed text from its fields and checking the
 * base64-decoded signature against it with the Signer.
 */
package com.talnolio.jrebel.android.studio;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

class SignatureMatcher implements Matcher {

    private final Signer store;

    SignatureMatcher(Signer store) {
        this.store = store;
    }

    @Override
    public boolean matches(Activation activation) {
        List<String> values = new ArrayList<>();
        values.add(activation.getLicenseId());
        values.add(activation.getProductName());
        values.add(activation.getOwner());
        if (activation.hasOfflineLease()) {
            values.add("true");
            values.add(String.valueOf(activation.getLeaseStart().getTime()));
            values.add(String.valueOf(activation.getLeaseEnd().getTime()));
        } else {
            values.add("false");
        }

        // Fields are joined with ';' in a fixed order, for example "L1;P;owner;false" without a
        // lease or "L1;P;owner;true;100;200" with one, the numbers being the getTime() values.
        // Changing the order or the separator makes verification fail. StringUtils.join writes a
        // null field as empty text.
        String joined = StringUtils.join(values, ";");

        return store.verify(StringBytes.toUtf8Bytes(joined),
                CryptoUtils.decodeBase64(activation.getSignature()));
    }
}
