package com.talnolio.jrebel.conf.gui.agent.custom;

/**
 * A custom system property: name and value.
 */
public class SysProp {

    private final String name;
    private final String value;

    public SysProp(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
