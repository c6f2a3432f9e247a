package org.zeroturnaround.javarebel.weld;

public class CDIConstants {

  public static final String BEAN_DESCRIPTOR_FILENAME = "beans.xml";

  public static final String BEANS_XML_LOCATION_IN_WAR = "WEB-INF/" + BEAN_DESCRIPTOR_FILENAME;
}
