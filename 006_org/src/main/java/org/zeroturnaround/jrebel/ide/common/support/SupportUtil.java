package org.zeroturnaround.jrebel.ide.common.support;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.zeroturnaround.bundled.org.apache.commons.codec.binary.Base64;
import org.zeroturnaround.bundled.org.apache.commons.codec.digest.HmacUtils;
import org.zeroturnaround.jrebel.client.constants.JavaConstants;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class SupportUtil {

	private static final Log log = JRebelClientAdapter.getInstance().getLogger(SupportUtil.class);
	
	/**
	 * Parses a response body into a JSON object. Both a parse failure and a body that parses to
	 * null surface as IOException, so callers handle one exception type.
	 */
	public static @NotNull JSONObject getResponseJson(@NotNull String entity)
			throws IOException {

		try {
			JSONParser parser = new JSONParser();
			JSONObject responseJson = (JSONObject) parser.parse(entity);

			// JSONParser returns null for the literal text "null", which would otherwise reach
			// callers despite @NotNull.
			if (responseJson == null) {
				throw new IOException("Error: empty response!");
			}
			return responseJson;
		} catch (ParseException e) {
			log.debug("Could not parse content:\n{}", entity);
			throw new IOException("Error parsing the response JSON: "
					+ e.getMessage(), e);
		}
	}
	
	/**
     * Calculates the HMAC signature of a request.
     * 
     * @param requestId The request uuid.
     * @param payload The request body.
     * @param id Client id for the IDE key definition.
     * @param key Client key for the IDE key definition.
     * @return The hmac, hex-encoded.
     */
	public static @NotNull String calculateSignature(@NotNull String requestId, @NotNull String payload, @NotNull String id, @NotNull String key) {
        // Layout of the signed text, e.g. request id "r1", client id "c1" and payload "{}" give
        // "Zt-Request-Id:r1/Zt-Client-Id:c1/{}". The verifier must rebuild the same text, so order
        // and separators must not change.
        String toDigest = "Zt-Request-Id:" + requestId 
                        + "/Zt-Client-Id:" + id
                        + "/" + payload;

        return HmacUtils.hmacSha1Hex(key, toDigest);
    }
	
	public static @NotNull String encodeBase64(@NotNull String utf8String) {
		// Encodes the UTF-8 bytes, e.g. "hi" becomes "aGk=".
		byte[] base64Code = Base64.encodeBase64(utf8String.getBytes(JavaConstants.UTF_8));
        return new String(base64Code);
	}

}
