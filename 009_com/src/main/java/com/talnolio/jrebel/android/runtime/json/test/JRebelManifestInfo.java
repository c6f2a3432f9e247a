/*
 * Data holder with two public version strings and no behaviour.
 */
package com.talnolio.jrebel.android.runtime.json.test;

public class JRebelManifestInfo {
    public String jrebelVersion;
    public String applicationVersion;
}
