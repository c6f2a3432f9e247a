/*
 * Names the preference key for the remoting delete-files-on-sync default.
 */
package org.zeroturnaround.jrebel.client.constants;

public interface JRebelProperties {

    String REMOTING_DELETE_FILES_ON_SYNC_DEFAULT = "rebel.ide.remoting.delete_files_on_sync_default";

}
