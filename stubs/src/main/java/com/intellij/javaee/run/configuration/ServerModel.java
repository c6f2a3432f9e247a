package com.intellij.javaee.run.configuration;

/** Stand-in for IntelliJ IDEA Ultimate's ServerModel: an application server run configuration's server part. */
public interface ServerModel {
}
