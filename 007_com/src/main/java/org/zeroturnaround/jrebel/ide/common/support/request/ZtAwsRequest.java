/*
 * Builds a signed POST to the support backend's aws/sign_s3/ endpoint carrying the user's email
 * and comment as metadata, plus the bucket region. Construction does all the work, and send
 * executes the prepared post.
 */
package org.zeroturnaround.jrebel.ide.common.support.request;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONObject;
import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.jrebel.client.constants.JavaConstants;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.support.SupportDataSender;
import org.zeroturnaround.jrebel.ide.common.support.SupportFormData;
import org.zeroturnaround.jrebel.ide.common.support.SupportUtil;

public class ZtAwsRequest extends AbstractRequest {

	private static final int MAX_COMMENT_LENGTH = 1024;

	private static final Log log = JRebelClientAdapter.getInstance().getLogger(ZtAwsRequest.class);

	private final SupportFormData data;

	private final HttpPost post;

	public ZtAwsRequest(@NotNull SupportDataSender.IDE ide, @NotNull SupportFormData data) {
		super(ide);
		this.data = data;
		this.post = createZtPost();
	}

	@NotNull
	private HttpPost createZtPost() {
		HttpPost post = new HttpPost(getUrl("aws/sign_s3/"));
		// commons-lang cuts comments longer than 1024 characters to 1021 characters plus "...",
		// which keeps the metadata bounded.
		String shortenedComment = StringUtils.abbreviate(data.getComment(), MAX_COMMENT_LENGTH);

		JSONObject metadata = new JSONObject();
		// Both values are Base64-encoded, which keeps the metadata ASCII so the US_ASCII entity
		// charset below loses nothing.
		metadata.put("email", SupportUtil.encodeBase64(data.getEmail()));
		metadata.put("comment", SupportUtil.encodeBase64(shortenedComment));

		JSONObject body = new JSONObject();
		body.put("metadata", metadata);
		body.put("region", getBucketRegion());
		// Signing runs only once the body is complete. The entity is then serialized from the same
		// unchanged object, so it matches the signed string.
		setHmacAuth(post, body);
		String bodyString = body.toJSONString();
		post.setEntity(new StringEntity(bodyString, JavaConstants.US_ASCII));
		return post;
	}

	@Override
	@NotNull
	public ConsumedHttpResponse send() throws Exception {
		log.debug("Requesting the Amazon URL from the ZT backend");
		return doSend(post);
	}

	@NotNull
	public HttpPost getPost() {
		return post;
	}
}
