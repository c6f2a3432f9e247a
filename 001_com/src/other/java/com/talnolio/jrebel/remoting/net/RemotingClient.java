/*
 * Sends transaction commands and file changes for a remote module as HTTP POST requests, where the
 * data travels in headers plus an optional gzipped body, and wraps each reply in a
 * RemotingHttpResponse. When the server configuration turns on password authentication, the
 * outgoing header map is Java-serialized and AES-encrypted. It is then replaced by a small outer
 * header set holding a hash of the remote id, the salt, the hex-encoded encrypted headers and an
 * HMAC; any body is encrypted too. Replies go through the same steps in reverse: encrypted headers
 * are decrypted and lower-cased, and the body is decrypted and then gunzipped. A static map shared
 * by all instances records which hash belongs to which remote id.
 */
package com.talnolio.jrebel.remoting.net;

import com.talnolio.jrebel.remoting.BaseRemoteModule;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.crypto.AESCipher;
import com.talnolio.jrebel.remoting.crypto.RSAHelper;
import com.talnolio.jrebel.remoting.util.HashHelper;
import com.talnolio.jrebel.remoting.util.HexEncoder;
import com.talnolio.jrebel.remoting.util.IoUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.bundled.org.apache.commons.io.IOUtils;
import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.bundled.org.apache.commons.lang3.tuple.Pair;
import org.zeroturnaround.bundled.org.apache.http.Header;
import org.zeroturnaround.bundled.org.apache.http.HeaderIterator;
import org.zeroturnaround.bundled.org.apache.http.HttpHost;
import org.zeroturnaround.bundled.org.apache.http.HttpResponse;
import org.zeroturnaround.bundled.org.apache.http.util.EntityUtils;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.DataLengthException;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.params.KeyParameter;
import org.zeroturnaround.bundled.org.bouncycastle.util.encoders.Hex;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * One instance serves one transaction and owns an HTTP helper built from that transaction's server
 * configuration; close releases that helper.
 */
public class RemotingClient {
	private static final ConsoleLog consoleLog = ConsoleLog.getInstance(RemotingClient.class);
	private static final Log log = JRebelClientAdapter.getInstance().getLogger(RemotingClient.class);

	/**
	 * Static and shared by every instance; only insertHashForRemoteId writes to it, and the first
	 * remote id stored for a hash is kept.
	 */
	private final static Map<String, String> rebelHashesToRemoteIds = new HashMap<String, String>();
	protected final Transaction transaction;
	protected final HttpClientHelper httpClient;
	private final Random random = new Random();
	private final EncryptionSettings encryptionSettings;

	/**
	 * The encryption mode is fixed here, once, so each request and response of this client uses
	 * the same key, salt and MAC key.
	 */
	public RemotingClient(Transaction transaction) {
		this.transaction = transaction;
		URI url = transaction.getUrl();
		consoleLog.debug("Environment Opts proxy settings for URL ({}): {}", url, proxyHost(url));

		RemoteServerConfiguration remoteServer = transaction.getRemoteServer();
		this.httpClient = new HttpClientHelper(remoteServer);
		this.encryptionSettings = getEncryptionSettings(remoteServer);
	}

	private HttpHost proxyHost(URI url) {
		return JRebelClientAdapter.getInstance().getClientSettings().getProxyProvider().getProxyFor(url);
	}

	@NotNull
	private EncryptionSettings getEncryptionSettings(RemoteServerConfiguration remoteServer) {
		if (remoteServer.isUseServerAuthentication()) {
			consoleLog.debug("Using password security");
			return new EncryptionSettings(transaction.getRemoteServer().getServerAuthenticationPassword());
		} else {
			consoleLog.debug("Security is not enabled");
			return new EncryptionSettings();
		}
	}

	/**
	 * Either all four fields come from a password or all are null; isEncryptionEnabled checks only
	 * helper. The encrypt, decrypt and generateHmac methods dereference these fields, so callers
	 * check isEncryptionEnabled before using them.
	 */
	private static class EncryptionSettings {
		private final PasswordBasedSecurityHelper helper;
		private final AESCipher sharedKey;
		private final String salt;
		private final KeyParameter macKey;

		/**
		 * The AES key, salt and MAC key are derived once per client, so every request from this
		 * client reuses the same salt.
		 */
		private EncryptionSettings(String password) {
			this.helper = new PasswordBasedSecurityHelper(password);
			this.sharedKey = helper.generateAESCipher();
			this.salt = helper.getSalt();
			this.macKey = helper.getMacKey();
		}

		private EncryptionSettings() {
			this.helper = null;
			this.sharedKey = null;
			this.salt = null;
			this.macKey = null;
		}

		private byte[] decrypt(byte[] encrypted) {
			return this.sharedKey.decrypt(encrypted);
		}

		private byte[] encrypt(byte[] value) {
			return this.sharedKey.encrypt(value);
		}

		private boolean isEncryptionEnabled() {
			return this.helper != null;
		}

		private String generateHmac(byte[] serializedFields, byte[] body) {
			return this.helper.generateHmac(serializedFields, body, this.macKey);
		}
	}

	public RemotingHttpResponse beginTransaction() {
		return sendTransactionCommand("begin");
	}

	public RemotingHttpResponse commitTransaction() {
		return sendTransactionCommand("commit");
	}

	public RemotingHttpResponse rollbackTransaction() {
		return sendTransactionCommand("rollback");
	}

	public void close() {
		this.httpClient.close();
	}

	/**
	 * begin sends no transaction id, while commit and rollback carry the transaction's id. The
	 * deployment id is trimmed to empty, so it is never null in this map. With encryption on, the
	 * body passed is null, so only the replaced headers matter and the right side of the pair is
	 * ignored. Connection failures surface as CONNECTION_FAILURE from tryMakePostRequest; an
	 * IOException while reading the reply becomes IO_EXCEPTION.
	 */
	private RemotingHttpResponse sendTransactionCommand(String command) {
		try {
			consoleLog.debug("Sending Transaction command: " + command);
			BaseRemoteModule project = transaction.getProject();
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("x-rebel-id", project.getConf().getRemoteId());
			headers.put("x-rebel-transaction", command);
			headers.put("x-rebel-deploymentId", StringUtils.trimToEmpty(transaction.getDeploymentId()));
			headers.put("x-rebel-sessionId", project.getSessionId());
			if (command.equals("commit") || command.equals("rollback")) {
				headers.put("x-rebel-transactionId", transaction.getId());
			}
			// This must run after the session id is put, because the signature built in
			// addIdeLicenseHeader reads x-rebel-sessionId from the same map.
			if (command.equals("begin")) {
				addIdeLicenseHeader(headers);
				headers.put("x-rebel-project-name", transaction.getProject().getName());
				headers.put("x-rebel-version", JRebelClientAdapter.getInstance().getClientSettings().getIdePluginVersion());
			}

			if (encryptionSettings.isEncryptionEnabled()) {
				Pair<Map<String, String>, byte[]> encryptedRequest = getEncryptedRequest(headers, null);
				headers = encryptedRequest.getLeft();
			}

			HttpResponse response = tryMakePostRequest(headers);
			return new RemotingHttpResponse(response);
		} catch (IOException ioex) {
			consoleLog.error(transaction.getLoggingPrefix() + "Error occurred when sending the request to server: " + ioex.getMessage());
			throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION, ioex);
		}
	}

	/**
	 * The parity of lsl follows the licence status. For a valid licence it is even (rand 37 gives
	 * 38, rand 98 stays 98). Otherwise it is odd (rand 37 stays 37, rand 98 gives 99). Its range
	 * is therefore 0 to 100.
	 */
	private void addIdeLicenseHeader(Map<String, String> headers) {
		int lsl;
		int rand = random.nextInt(100);
		if (hasLicense()) {
			lsl = rand % 2 == 0 ? rand : rand + 1;
		} else {
			lsl = rand % 2 != 0 ? rand : rand + 1;
		}
		headers.put("x-rebel-lsl", String.valueOf(lsl));
		// The signature is the hex of the hash of "lsl;sessionId", for example "38;" followed by
		// the session id, so it must be computed after both values are in the map.
		headers.put("x-rebel-sig", HexEncoder.encode(HashHelper.hash((headers.get("x-rebel-lsl") + ";" + headers.get("x-rebel-sessionId")).getBytes())));
		// The plugin's headers are added last, so any key they share with earlier entries, lsl and
		// sig included, takes the plugin's value.
		Map<String, String> idePluginHeaders = transaction.getProject().getAdditionalHeaders();
		if (idePluginHeaders != null) {
			headers.putAll(idePluginHeaders);
		}
	}

	private boolean hasLicense() {
		return Watcher.getLastLicensingStatus().isValid();
	}

	/**
	 * Transaction commands carry no body, so null is passed as the content.
	 */
	private HttpResponse tryMakePostRequest(Map<String, String> headers) {
		try {
			return httpClient.makePostRequest(headers, null);
		} catch (IOException e) {
			throw new RemotingException(RemotingException.ErrorCode.CONNECTION_FAILURE, e.getMessage(), e);
		}
	}

	/**
	 * Java serialization of the whole map means the receiver must deserialize a Map; the plaintext
	 * hex dump is logged at debug level before encryption.
	 */
	private byte[] encryptHeaders(Map<String, String> headers) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(headers);
			oos.close();
			byte[] serialized = baos.toByteArray();
			log.debug("serialized " + Hex.toHexString(serialized));
			return encryptionSettings.encrypt(serialized);
		} catch (IOException e) {
			consoleLog.error("Failed to encrypt headers: " + e.getMessage());
			throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION, e);
		}
	}

	/**
	 * Added and modified files send their hash and gzipped content, and deletions send headers
	 * only. An op type other than these three gets no x-rebel-optype header. The deployment id is
	 * put as-is here, unlike in sendTransactionCommand, which trims it.
	 */
	public RemotingHttpResponse uploadFile(RebelAction action) throws IOException {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("x-rebel-id", transaction.getProject().getConf().getRemoteId());
		headers.put("x-rebel-path", action.rebelFile.getRemotePath());
		headers.put("x-rebel-restype", action.rebelFile.getResType().toString());
		headers.put("x-rebel-transactionId", transaction.getId());
		headers.put("x-rebel-sessionId", transaction.getProject().getSessionId());
		headers.put("x-rebel-deploymentId", transaction.getDeploymentId());
		if (action.opType == OpType.fileAdded || action.opType == OpType.fileModified) {
			headers.put("x-rebel-optype", "add/change");
			headers.put("x-rebel-hash", action.rebelFile.getSource().getHash());
		} else if (action.opType == OpType.fileDeleted) {
			headers.put("x-rebel-optype", "delete");
		}

		// read the source and gzip it, so we get as a result byte array containing compressed source.
		InputStream is = null;
		byte[] gzipedContent = null;
		HttpResponse resp = null;
		try {
			// Only non-deleted files open a stream; the finally block closes it even when gzip,
			// encryption or the POST fails.
			if (action.opType != OpType.fileDeleted) {
				is = action.rebelFile.getSource().getInputStream();
				gzipedContent = IoUtil.encodeGzip(is);
			}

			// Content is gzipped first and encrypted second; the response side undoes this in
			// reverse order, decrypting and then gunzipping.
			if (encryptionSettings.isEncryptionEnabled()) {
				Pair<Map<String, String>, byte[]> requestPair = getEncryptedRequest(headers, gzipedContent);
				headers = requestPair.getLeft();
				gzipedContent = requestPair.getRight();
			}

			resp = httpClient.makePostRequest(headers, gzipedContent);
		} catch (IOException e) {
			consoleLog.error("Remoting - file upload failed: " + e.getMessage());
			throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION, e);
		} finally {
			IOUtils.closeQuietly(is);
		}

		return new RemotingHttpResponse(resp);
	}

	@NotNull
	private Pair<Map<String, String>, byte[]> getEncryptedRequest(@NotNull Map<String, String> headers, @Nullable byte[] body) {
		// The outer map has exactly five keys, and the real headers exist only inside
		// x-rebel-headers.
		Map<String, String> encodedHeaders = new HashMap<String, String>();
		encodedHeaders.put("x-rebel-request", "true");
		String remoteId = transaction.getProject().getConf().getRemoteId();
		// The SHA-1 of the remote id replaces the id itself on the wire; recording it lets
		// getRemoteIdForHash map a hash back to its id.
		String remoteIdHash = RSAHelper.getSha1(remoteId);
		insertHashForRemoteId(remoteIdHash, remoteId);
		encodedHeaders.put("x-rebel-id", remoteIdHash);
		encodedHeaders.put("x-rebel-salt", encryptionSettings.salt);
		byte[] encrptedHeaders = encryptHeaders(headers);
		encodedHeaders.put("x-rebel-headers", IoUtil.toHex(encrptedHeaders));
		// Body is null for transaction commands and deleted files; only headers are sent then
		byte[] encryptedBody = body == null ? null : encryptionSettings.encrypt(body);
		// The MAC covers the encrypted headers and the encrypted body, which is null when there is
		// no body, not the plaintext.
		encodedHeaders.put("x-rebel-mac", encryptionSettings.generateHmac(encrptedHeaders, encryptedBody));
		return Pair.of(encodedHeaders, encryptedBody);
	}

	/**
	 * First write wins: a hash already present is left untouched, so a later, different id for the
	 * same hash is dropped.
	 */
	public static void insertHashForRemoteId(String remoteIdHash, String remoteId) {
		if (getRemoteIdForHash(remoteIdHash) == null) {
			log.trace("Remote id " + remoteId + " has hash " + remoteIdHash);
			rebelHashesToRemoteIds.put(remoteIdHash, remoteId);
		}
	}

	public static String getRemoteIdForHash(String remoteIdHash) {
		return rebelHashesToRemoteIds.get(remoteIdHash);
	}

	/**
	 * Non-static, so it uses the enclosing client's encryption settings. The constructor reads the
	 * whole entity eagerly, and it parses headers before content because the error path of
	 * parseContent reads them through getRebelResponse and related getters.
	 */
	public class RemotingHttpResponse {
		private final Map<String, String> headers;
		private byte[] content;

		public RemotingHttpResponse(HttpResponse resp) throws IOException {
			this.headers = parseHeaders(resp);
			this.content = parseContent(resp, headers);
		}

		@Nullable
		private byte[] parseContent(HttpResponse resp, Map<String, String> headers) throws IOException {
			byte[] body = getDecryptedContent(resp);
			if (body == null) {
				return null;
			}

			try {
				return IoUtil.decodeGzip(body);
			} catch (IOException e) {
				if ("Not in GZIP format".equals(e.getMessage())) {
					consoleLog.error("Unexpected response from server. Raw Headers: " + headers.toString());

					logFirstKB(body);

					if (getRebelResponse() != null) {
						throw RemotingException.fromServerResponse(getRebelResponse(), getResponseMessage(), getServerVersion());
					} else {
						throw new RemotingException(RemotingException.ErrorCode.NO_REMOTING);
					}
				}
				consoleLog.error("Remoting error: " + e.getMessage());
				throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION, e);
			}
		}

		@Nullable
		private byte[] getDecryptedContent(HttpResponse resp) throws IOException {
			byte[] body = getContentFromResponse(resp);
			// A DataLengthException from decrypt is taken to mean plaintext, and the body is
			// returned unchanged; gzip decoding in parseContent then decides whether it is usable.
			if (encryptionSettings.isEncryptionEnabled() && body != null) {
				try {
					body = encryptionSettings.decrypt(body);
				} catch (DataLengthException e) {
					//unencrypted data, leaving as is
				}
			}
			return body;
		}

		@Nullable
		private byte[] getContentFromResponse(HttpResponse resp) throws IOException {
			byte[] body = EntityUtils.toByteArray(resp.getEntity());
			// A zero-length entity is reported as null, which callers treat as no content.
			if (body.length == 0) {
				return null;
			}
			consoleLog.debug("Content length: " + body.length);
			return body;
		}

		private Map<String, String> parseHeaders(HttpResponse resp) {
			Map<String, String> headers = getLowercaseHeaders(resp);
			consoleLog.debug("Raw Headers: " + headers.toString());

			// When encryption is on and x-rebel-headers is present, the decrypted map fully
			// replaces the raw headers; if it is absent, the raw headers are kept. Decrypted keys
			// are lower-cased so that the lower-case getters below match.
			if (encryptionSettings.isEncryptionEnabled()) {
				String encryptedHeaders = headers.get("x-rebel-headers");
				if (encryptedHeaders != null) {
					headers = lowerCaseMapKeys(decryptHeaders(encryptedHeaders));
					consoleLog.debug("Decrypted Headers: " + headers.toString());
				}
			}
			return headers;
		}

		@NotNull
		private Map<String, String> getLowercaseHeaders(HttpResponse resp) {
			Map<String, String> headers = new HashMap<String, String>();
			HeaderIterator it = resp.headerIterator();
			// Names are lower-cased, and a repeated header name keeps only the last value seen.
			while (it.hasNext()) {
				Header header = it.nextHeader();
				String name = header.getName();
				if (name != null) {
					name = name.toLowerCase();
				}
				headers.put(name, header.getValue());
			}
			return headers;
		}

		private Map<String, String> decryptHeaders(String headers) {
			// This reverses encryptHeaders (hex, then decrypt, then deserialize); any failure,
			// including a bad class or cast, becomes IO_EXCEPTION.
			try {
				byte[] encrypted = IoUtil.fromHex(headers);
				byte[] deserialized = encryptionSettings.decrypt(encrypted);

				ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(deserialized));
				@SuppressWarnings("unchecked")
				Map<String, String> decrypted = (Map<String, String>) ois.readObject();
				ois.close();

				return decrypted;
			} catch (Exception e) {
				consoleLog.error("Failed to decrypt headers: " + e.getMessage());
				throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION, e);
			}
		}

		/**
		 * Find out what server returned.
		 */
		private void logFirstKB(byte[] responseBody) {
			// Copies at most 1024 bytes; a 300-byte body is copied whole. Hex goes to debug and
			// text in the platform charset goes to error, and any throwable is swallowed so the
			// caller's exception is the one raised.
			try {
				consoleLog.error("Unexpected response from server. First kilobyte of content:");
				byte[] firstKB = new byte[Math.min(1024, responseBody.length)];
				System.arraycopy(responseBody, 0, firstKB, 0, firstKB.length);
				consoleLog.debug(IoUtil.toHex(firstKB));
				consoleLog.error(new String(firstKB) + "\n");
			} catch (Throwable th2) {
				// ignore
			}
		}

		private Map<String, String> lowerCaseMapKeys(Map<String, String> original) {
			Map<String, String> result = new HashMap<String, String>();

			for (Map.Entry<String, String> entry : original.entrySet()) {
				String key = entry.getKey();
				// A null key stays null instead of failing on toLowerCase.
				if (key != null) {
					key = key.toLowerCase();
				}
				result.put(key, entry.getValue());
			}

			return result;
		}

		public String getRebelResponse() {
			return headers.get("x-rebel-response");
		}

		public String getResponseMessage() {
			String statusMessage = headers.get("x-rebel-responsemessage");
			// Falls back to the x-rebel-response code when the message header is missing or empty.
			if (statusMessage == null || statusMessage.length() == 0) {
				statusMessage = getRebelResponse();
			}
			return statusMessage;
		}

		public String getServerVersion() {
			return headers.get("x-rebel-version");
		}

		public String getTransactionId() {
			return headers.get("x-rebel-transactionid");
		}

		public String getDeploymentId() {
			return headers.get("x-rebel-deploymentid");
		}

		public String getRemotingVersion() {
			return headers.get("x-rebel-remotingversion");
		}

		public String getHeader(String name) {
			// Keys are stored lower-cased, so lookups lower-case the name too; a null name looks
			// up the null key, which a header without a name may have stored.
			if (name == null) {
				return headers.get(null);
			}
			return headers.get(name.toLowerCase());
		}

		public Map<String, String> getHeaders() {
			return headers;
		}

		public InputStream getResponseBody() {
			// Never null: missing content yields an empty stream.
			return new ByteArrayInputStream(content != null ? content : new byte[0]);
		}
	}

}
