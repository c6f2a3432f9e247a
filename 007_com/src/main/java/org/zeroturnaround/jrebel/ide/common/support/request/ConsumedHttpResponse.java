/*
 * Wraps an HTTP response whose entity is read eagerly into a UTF-8 string at construction, so the
 * content stays available after the stream is consumed.
 */
package org.zeroturnaround.jrebel.ide.common.support.request;

import java.io.IOException;

import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.zeroturnaround.jrebel.client.constants.JavaConstants;

public class ConsumedHttpResponse {

	private final String content;

	private final ClassicHttpResponse httpResponse;

	public ConsumedHttpResponse(ClassicHttpResponse httpResponse) throws IOException, ParseException {
		this.httpResponse = httpResponse;
		// Reading here consumes the entity, so read the body through getContent rather than from
		// getHttpResponse.
		this.content = EntityUtils.toString(httpResponse.getEntity(), JavaConstants.UTF_8);
	}

	public String getContent() {
		return content;
	}

	public ClassicHttpResponse getHttpResponse() {
		return httpResponse;
	}
}
