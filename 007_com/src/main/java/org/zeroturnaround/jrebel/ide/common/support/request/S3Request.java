/*
 * Uploads a zip file with an HTTP PUT whose target URL, content type and metadata headers all come
 * from a JSON response passed to the constructor. The request is fully validated and built during
 * construction, and send only executes it through doSend.
 */
package org.zeroturnaround.jrebel.ide.common.support.request;

import java.io.File;
import java.io.IOException;

import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.FileEntity;
import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONObject;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.support.SupportDataSender;

public class S3Request extends AbstractRequest {

	/**
	 * Each constant's name is both the key looked up in the response metadata and the header
	 * copied onto the upload.
	 */
	public enum AmazonHeaders {

		COMMENT("x-amz-meta-comment"), EMAIL("x-amz-meta-email");

		public final String name;

		private AmazonHeaders(String name) {
			this.name = name;
		}
	}

	private static final Log log = JRebelClientAdapter.getInstance().getLogger(S3Request.class);

	private final HttpPut put;

	public S3Request(@NotNull SupportDataSender.IDE ide, @NotNull JSONObject responseJson, @NotNull File zip) throws IOException {
		super(ide);
		this.put = createS3Put(responseJson, zip);
	}

	@NotNull
	private HttpPut createS3Put(@NotNull JSONObject responseJson, @NotNull File zipContainingFiles) throws IOException {
		JSONObject metadata = (JSONObject) responseJson.get("metadata");
		String url = (String) responseJson.get("url");
		String contentTypeString = (String) responseJson.get("Content-Type");

		if (metadata == null) {
			throw new IOException("There is no metadata in response");
		}
		if (url == null) {
			throw new IOException("There is no URL in response");
		}
		if (contentTypeString == null) {
			throw new IOException("There is no Content-Type in response");
		}

		log.debug("Got 1st step response from support backend : " + responseJson.toJSONString());

		HttpPut put = new HttpPut(url);
		// The raw header string is sent as-is, while the parsed ContentType only labels the file
		// entity.
		put.setHeader("Content-Type", contentTypeString);
		ContentType contentType = ContentType.parse(contentTypeString);
		put.setEntity(new FileEntity(zipContainingFiles, contentType));
		for (AmazonHeaders header : AmazonHeaders.values()) {
			// Keys absent from metadata are skipped, so a response carrying only the email key
			// yields just the x-amz-meta-email header.
			String value = (String) metadata.get(header.name);
			if (value != null) {
				put.setHeader(header.name, value);
			}
		}
		return put;
	}

	@Override
	@NotNull
	public ConsumedHttpResponse send() throws Exception {
		log.debug("Sending the support data to Amazon");
		return doSend(put);
	}

	@NotNull
	public HttpPut getPut() {
		return put;
	}
}
