/*
 * Server choices, grouped into one array per Java version: ALL_V15, ALL_V14 and ALL_IBM are what
 * WizardStateImpl.getServersAvailable returns for V15_PLUS, V14 and IBM. Several servers come as a
 * _JAVA14/_JAVA15 pair that share one id string and differ only in label. A saved id is therefore
 * matched against whichever array the current Java version selects.
 */
package com.talnolio.jrebel.conf.bus.wizard;

import com.talnolio.jrebel.conf.bus.Item;

public interface Server {
	Item TOMCAT_JAVA14 = new Item("tomcat", "Apache Tomcat 4.x, 5.0.x");
	Item TOMCAT_JAVA15 = new Item("tomcat", "Apache Tomcat 4.x, 5.x, 6.x");
	Item TCAT_JAVA15 = new Item("tcat", "MuleSoft TCat");
	Item GERONIMO_JAVA15 = new Item("geronimo", "Apache Geronimo");
	Item JBOSS400_JAVA14 = new Item("jboss400", "JBoss 4.0.0");
	Item JBOSS400_JAVA15 = new Item("jboss400", "JBoss 4.0.0");
	Item JBOSS_JAVA14 = new Item("jboss", "JBoss 4.x (except 4.0.0)");
	Item JBOSS_JAVA15 = new Item("jboss", "JBoss 4.x (except 4.0.0), 5.x, 6.x, 7.x");
	Item GLASSFISH = new Item("glassfish", "Glassfish 2.x, 3.x");
	Item JETTY_JAVA14 = new Item("jetty", "Jetty 5.x, 6.x");
	Item JETTY_JAVA15 = new Item("jetty", "Jetty 5.x, 6.x, 7.x");
	Item MAVEN_JETTY_PLUGIN = new Item("mavenjetty", "Maven Jetty Plugin");
	Item ORACLE_APP_SERVER_9 = new Item("oracle9", "Oracle Application Server 9.x");
	Item ORACLE_APP_SERVER_10 = new Item("oracle10", "Oracle Application Server 10.x");
	Item WEBLOGIC_JAVA14 = new Item("weblogic", "Oracle Weblogic 7.x, 8.x");
	Item WEBLOGIC_JAVA15 = new Item("weblogic", "Oracle Weblogic 9.x, 10.x");
	Item WEBSPHERE = new Item("was", "IBM Websphere 6.0.x, 6.1.x, 7.x");
	Item RESIN_30 = new Item("resin30", "Resin 3.0");
	Item RESIN_31_PLUS = new Item("resin", "Resin 3.1 or later");
	Item NETWEAVER_70 = new Item("sap70", "SAP NetWeaver 7.0.x");
	Item NETWEAVER_71 = new Item("sap71", "SAP NetWeaver 7.1.x");
	Item SPRINGSOURCE_DM_SERVER = new Item("springdm", "SpringSource dm Server (Eclipse Virgo)");
	Item SPRINGSOURCE_TC_SERVER = new Item("springtc", "SpringSource tc Server");
	Item GOOGLE_APP_ENGINE = new Item("gae", "Google App Engine 1.x");
	Item GWT = new Item("gwt", "Google Web Toolkit");
	Item WAS_CE_JAVA15 = new Item("wasce", "IBM WebSphere AS CE");
	Item OTHER = new Item("other", "Other");
	Item STANDALONE = new Item("standalone", "Standalone Application");
	/**
	 * The two JRun entries are in none of the three arrays, so getServersAvailable never offers
	 * them and they are never among the items WizardStateUtil passes to PropertiesUtil.toItem.
	 */
	@Deprecated
	Item JRUN_JAVA14 = new Item("jrun", "Adobe JRun 4");
	@Deprecated
	Item JRUN_JAVA15 = new Item("jrun", "Adobe JRun 4");
	
	Item DEFAULT = TOMCAT_JAVA15;
	/**
	 * getServersAvailable sorts these arrays in place, so after its first call their order is the
	 * sorted one rather than the order written here.
	 */
	Item[] ALL_V15 = new Item[] { TOMCAT_JAVA15, TCAT_JAVA15, GERONIMO_JAVA15, JBOSS400_JAVA15, JBOSS_JAVA15, GLASSFISH, JETTY_JAVA15,
								  MAVEN_JETTY_PLUGIN, ORACLE_APP_SERVER_9, ORACLE_APP_SERVER_10, WEBLOGIC_JAVA15, WAS_CE_JAVA15, RESIN_30,
								  RESIN_31_PLUS, NETWEAVER_71, SPRINGSOURCE_DM_SERVER, SPRINGSOURCE_TC_SERVER, GOOGLE_APP_ENGINE, GWT, OTHER, STANDALONE };
	
	Item[] ALL_V14 = new Item[] { TOMCAT_JAVA14, JBOSS400_JAVA14, JBOSS_JAVA14, JETTY_JAVA14, MAVEN_JETTY_PLUGIN, ORACLE_APP_SERVER_9,
								  ORACLE_APP_SERVER_10, WEBLOGIC_JAVA14, RESIN_30, NETWEAVER_70, STANDALONE };
	
	/**
	 * WEBSPHERE appears only in this array, just as NETWEAVER_70 appears only in ALL_V14 and
	 * NETWEAVER_71 only in ALL_V15.
	 */
	Item[] ALL_IBM = new Item[] { WEBSPHERE, OTHER };
}
