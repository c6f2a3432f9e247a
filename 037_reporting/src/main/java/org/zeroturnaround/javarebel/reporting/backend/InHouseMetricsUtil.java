/*
 * Decides whether reporting should go to the in-house test storage rather than production. It
 * answers yes when SysPropConf enables test storage or when the license holder's organization or
 * e-mail ends with one of the listed suffixes. Each check handles a null license or null field by
 * answering no.
 */
package org.zeroturnaround.javarebel.reporting.backend;

import java.util.Arrays;
import java.util.Locale;

import org.slf4j.LoggerFactory;
import org.zeroturnaround.javarebel.reporting.ILicensing;
import org.zeroturnaround.javarebel.reporting.SysPropConf;

/**
 * Decides whether metrics are sent to the in-house test storage.
 */
public final class InHouseMetricsUtil {

    /**
     * True when test storage is configured or the licensee's organization or e-mail belongs to the vendor.
     */
    public static boolean shouldUseInHouseMetrics(ILicensing.SDKLicenseInfo li) {
        // Checks short-circuit in order, so the license is read only when system properties have
        // not already chosen test storage.
        if (SysPropConf.useTestStorage() || licenseeOrganizationIsZT(li) || emailDomainContainsZT(li)) {
            LoggerFactory.getLogger("SegmentIO").info("Sending all metrics to the test environment (as organization={}, email={}).", li.getLicenseeOrganization(), li.getEMail());
            return true;
        } else {
            return false;
        }
    }

    private static boolean licenseeOrganizationIsZT(ILicensing.SDKLicenseInfo li) {
        if (li != null && li.getLicenseeOrganization() != null) {
            // Lower-cased with Locale.US and trimmed, then suffix-matched, so trailing spaces or
            // an organization name ending in a listed word still match.
            String lowerCaseOrg = li.getLicenseeOrganization().toLowerCase(Locale.US).trim();
            return endsWithAny(lowerCaseOrg, "zeroturnaround", "zt.com", "roguewave", "rogue wave", "perforce", "perforce software, inc");
        }
        return false;
    }

    private static boolean emailDomainContainsZT(ILicensing.SDKLicenseInfo li) {
        if (li != null && li.getEMail() != null) {
            // The e-mail is lower-cased but not trimmed, so trailing whitespace stops a domain
            // match.
            String lowerCaseEmail = li.getEMail().toLowerCase(Locale.US);
            return endsWithAny(lowerCaseEmail, "@talnolio.com", "@0t.ee", "@roguewave.com", "@perforce.com");
        }
        return false;
    }

    /**
     * True as soon as any suffix matches; with no suffixes given, the stream is empty and the
     * result is false.
     */
    private static boolean endsWithAny(String s, String...extn) {
        return Arrays.stream(extn).anyMatch(s::endsWith);
    }

}
