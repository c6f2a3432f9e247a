/*
 * Maps the running JVM's vendor and name system properties to a short display label. Both
 * properties are lowercased with an English locale and matched by substring. The vendor picks a
 * family and the VM name picks a variant within it. When no branch returns, the lowercased VM name
 * itself is returned, which is an empty string when the property is absent.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.Locale;

/**
 * The class detects a name of the current JVM using JVM properties.
 * Differentiates OpenJDK, HotSpot and DCEVM JVMs.
 * Returns the JVM name otherwise.
 */
public class JVMName {

    private static final String OPENJDK = "OpenJDK";
    private static final String HOTSPOT = "Oracle JVM";
    private static final String AZUL_ZULU = "Azul Zulu";
    private static final String AZUL_ZING = "Azul Zing";
    private static final String IBM_J9 = "IBM J9";
    private static final String IBM_CLASSIC = "IBM Classic";
    private static final String SAP = "SAP JVM";
    private static final String APPLE = "Apple JVM";
    private static final String DCEVM = "DCEVM";


    public static String detect() {
        final String vmVendor = System.getProperty("java.vm.vendor", "").toLowerCase(Locale.ENGLISH);
        final String vmName = System.getProperty("java.vm.name", "").toLowerCase(Locale.ENGLISH);

        // Oracle, Sun and JetBrains vendors share one branch, checked in the order openjdk,
        // hotspot, dynamic code evolution. For example, vendor "Oracle Corporation" with name
        // "Java HotSpot(TM) 64-Bit Server VM" gives HOTSPOT. A name matching none of the three
        // falls through to the raw name at the end.
        if (vmVendor.contains("oracle") || vmVendor.contains("sun") || vmVendor.contains("jetbrains")) {
            if (vmName.contains("openjdk")) {
                return OPENJDK;
            } else if (vmName.contains("hotspot")) {
                return HOTSPOT;
            } else if (vmName.contains("dynamic code evolution")) {
                return DCEVM;
            }
        } else if (vmVendor.contains("apple")) {
            return APPLE;
        } else if (vmVendor.contains("ibm")) {
            if (vmName.contains("j9")) {
                return IBM_J9;
            } else if (vmName.contains("classic")) {
                return IBM_CLASSIC;
            }
        } else if (vmVendor.contains("azul")) {
            if (vmName.contains("zing")) {
                return AZUL_ZING;
            } else if (vmName.contains("openjdk")) {
                return AZUL_ZULU;
            }
        } else if (vmVendor.contains("sap")) {
            return SAP;
        }
        // Reached for unknown vendors and for known vendors whose VM name matched no variant, such
        // as an IBM VM whose name contains neither "j9" nor "classic".
        return vmName;
    }
}
