/*
 * Holds the string keys of IDE-related rebel properties; each constant is only the key text, not a
 * value.
 */
package org.zeroturnaround.jrebel.client.constants;

public interface JRebelProperties {

    String REMOTING_DELETE_FILES_ON_SYNC_DEFAULT = "rebel.ide.remoting.delete_files_on_sync_default";
    String HYBRIS_SCAN = "rebel.ide.hybris_scan";
    String EXTERNAL_XML_AUTOCONVERT = "rebel.ide.external_xml_autoconvert";
    String IS_HOSTED_TRIAL = "rebel.ide.hosted_trial";
}
