package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

/**
 * Contains methods for reconstructing:
 * - response without valid_from,valid_to fields (valid = false)
 * - full response with valid_from,valid_to fields (valid = true)
 * - simple response of email and validity
 */
final class LicensingResponses {
	private static final LicensingLogger log = LicensingLoggerFactory.getInstance("Licensing-LS");

	static final private String SEPARATOR = ";";

	static String buildOfflineResponse(String email, String public_key, String users) {
		String valid = Boolean.FALSE.toString();

		// $public_key;$users;$email;$valid
		String response = public_key + SEPARATOR + users + SEPARATOR + email + SEPARATOR + valid;

		log.trace("Reconstructed server response: '{}'", response);
		return response;
	}

	static String buildResponse(String email, Long valid_from, Long valid_to, String public_key, String users) {
		String valid = Boolean.TRUE.toString();

		String vfrom = longToString(valid_from);
		String vto = longToString(valid_to);

		// $public_key;$users;$email;$valid;$valid_from;$valid_to
		String response = public_key + SEPARATOR + users + SEPARATOR + email + SEPARATOR + valid + SEPARATOR + vfrom + SEPARATOR + vto;

		log.trace("Reconstructed server response: '{}'", response);
		return response;
	}

	static String buildSimpleResponse(String email, String valid) {

		// $email;$valid
		String response = email + SEPARATOR + valid;

		log.trace("Reconstructed server response: '{}'", response);
		return response;
	}

	private static String longToString(Long longVal) {
		return String.valueOf(longVal);
	}
}
