/*
 * Immutable holder for five strings about the user and their IDE setup: rebelUser, IDE, IDE
 * product, IDE version and plugin version. Values, nulls included, are stored and returned exactly
 * as passed.
 */
package org.zeroturnaround.javarebel.reporting.model;

public class UserMetadata {

    private final String rebelUser;
    private final String ide;
    private final String ideProduct;
    private final String ideVersion;
    private final String idePluginVersion;

    /**
     * All five parameters are strings, so swapped arguments still compile; the order must match
     * the field order.
     */
    public UserMetadata(String rebelUser, String ide, String ideProduct, String ideVersion, String idePluginVersion) {
        this.rebelUser = rebelUser;
        this.ide = ide;
        this.ideProduct = ideProduct;
        this.ideVersion = ideVersion;
        this.idePluginVersion = idePluginVersion;
    }

    public String getRebelUser() {
        return rebelUser;
    }

    public String getIde() {
        return ide;
    }

    public String getIdeProduct() {
        return ideProduct;
    }

    public String getIdeVersion() {
        return ideVersion;
    }

    public String getIdePluginVersion() {
        return idePluginVersion;
    }
}
