/*
 * Client side of a header-based update protocol over HTTP POST. A transaction is begun, files are
 * added, changed or deleted one request at a time, and the transaction is then committed or rolled
 * back. When the project has a private key, beginTransaction first runs an RSA handshake that
 * yields an AES shared key. From then on, request headers are serialized into one encrypted header
 * and bodies are encrypted. RemotingHttpResponse reverses this with the same sharedKey and then
 * gunzips the body; all requests go through one HttpClientHelper bound to the project's URL and
 * proxy.
 */
package com.talnolio.jrebel.remoting.net;

import com.talnolio.jrebel.remoting.EnvironmentOptions;
import com.talnolio.jrebel.remoting.Project;
import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.configuration.ProxySettings;
import com.talnolio.jrebel.remoting.crypto.AESCipher;
import com.talnolio.jrebel.remoting.crypto.RSAHelper;
import com.talnolio.jrebel.remoting.log.Logger;
import com.talnolio.jrebel.remoting.util.IoUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.bouncycastle.crypto.CryptoException;

public class RemotingClient {

    /**
     * Sent as x-rebel-remotingVersion with every transaction command.
     */
    public static final String REMOTING_VERSION = "2";

    protected final Transaction transaction;
    protected final HttpClientHelper httpClient;
    protected final Logger log;

    /**
     * Null until a handshake succeeds; every request and response checks it to decide whether to
     * encrypt or decrypt.
     */
    private AESCipher sharedKey;

    public RemotingClient(Transaction transaction) {
        // to simplify logging reference
        this.log = transaction.getLogger();

        this.transaction = transaction;
        URL url = transaction.getProject().getRemoteUrl();
        EnvironmentOptions opts = transaction.getProject().getEnvironmentOptions();
        if(opts==null)log.debug("Environment Opts is NULL");
        // Without environment options no proxy is used.
        ProxySettings proxy = opts != null ? opts.getProxySettings(url) : null;
        httpClient = new HttpClientHelper(url, proxy, transaction.getLogger());
    }

    /**
     * The handshake runs at most once per client; a later begin reuses the existing key. Calls
     * made before the first begin are therefore unencrypted.
     */
    public RemotingHttpResponse beginTransaction() {
        // if privateKey is set and sharedKey is not generated
        byte[] privKey = transaction.getProject().getPrivateKey();
        if (privKey != null && sharedKey == null) {
            log.debug("Using security");
            performHandshake(privKey);
        } else {
            log.debug("Security is not enabled");
        }
        return sendTransactionCommand("begin");
    }

    public RemotingHttpResponse commitTransaction() {
        return sendTransactionCommand("commit");
    }

    public RemotingHttpResponse rollbackTransaction() {
        return sendTransactionCommand("rollback");
    }

    private void performHandshake(byte[] privKey) {
        log.debug("Performing handshake");
        try {
            // The server sees only the SHA-1 of the remote id, and the signature over that hash
            // proves possession of the private key.
            String rebelHash = RSAHelper.getSha1(transaction.getProject().getConf().getRemoteId());
            byte[] signature = RSAHelper.sign(rebelHash.getBytes("UTF-8"), privKey);
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("x-rebel-request", "true");
            headers.put("x-rebel-id", rebelHash);
            headers.put("x-rebel-signature", IoUtil.toHex(signature));

            HttpResponse resp = httpClient.makePostRequest(headers, null);
            // The handshake answer is carried in headers only, so the body is consumed just to
            // release the connection.
            EntityUtils.consume(resp.getEntity());

            Header responseHeader = resp.getFirstHeader("x-rebel-response");
            if (responseHeader == null)
                throw new RemotingException(
                    RemotingException.ErrorCode.NO_REMOTING,
                    "JRebel Remoting did not respond."
                );

            String response = responseHeader.getValue();

            // Known error codes map to specific ErrorCodes; for example ERR_UNKNOWN_REBEL_ID
            // becomes ERR_OLD_VERSION, and any other non-OK value is passed on as the message of
            // ERR_UNKNOWN.
            if (!response.equals("HANDSHAKE_OK")) {
                if (response.equals("ERR_SIGNATURE_ERROR"))
                    throw new RemotingException(
                        RemotingException.ErrorCode.ERR_SIGNATURE_ERROR,
                        "Signature not accepted"
                    );
                if (response.equals("ERR_UNKNOWN_REBEL_ID"))
                    throw new RemotingException(RemotingException.ErrorCode.ERR_OLD_VERSION, "Old JRebel on server side");
                throw new RemotingException(RemotingException.ErrorCode.ERR_UNKNOWN, response);
            }


            // The server returns the AES key as hex of RSA-encrypted bytes, which the private key
            // decrypts.
            String secret = resp.getFirstHeader("x-rebel-key").getValue();
            byte[] encryptedBytes = IoUtil.fromHex(secret);
            sharedKey = new AESCipher(RSAHelper.decrypt(encryptedBytes, privKey));
            log.debug("Handshake successful");
        } catch (CryptoException e) {
            throw new RemotingException(
                RemotingException.ErrorCode.CRYPTO_EXCEPTION,
                "Handshake failed",
                e
            );
        } catch (IOException e) {
            throw new RemotingException(
                RemotingException.ErrorCode.IO_EXCEPTION,
                "Unexpected IO Exception",
                e
            );
        }
    }

    private RemotingHttpResponse sendTransactionCommand(String command) {
        try {
            log.debug("Sending Transaction command: " + command);
            Project project = transaction.getProject();
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("x-rebel-id", project.getConf().getRemoteId());
            headers.put("x-rebel-transaction", command);
            String deploymentId = project.getDeploymentId();
            // A missing deployment id is sent as an empty string.
            if (deploymentId == null)
                deploymentId = "";
            headers.put("x-rebel-deploymentId", deploymentId);
            headers.put("x-rebel-sessionId", project.getSessionId());
            headers.put("x-rebel-remotingVersion", REMOTING_VERSION);
            // Only commit and rollback name a transaction; begin sends none, and its response
            // offers getTransactionId.
            if (command.equals("commit") || command.equals("rollback")) {
                headers.put("x-rebel-transactionId", transaction.getId());
            }

            // Encryption replaces the whole header map, so it must come after every header has
            // been added.
            if (sharedKey != null)
                headers = getEncryptedHeaders(headers);

            HttpResponse resp = httpClient.makePostRequest(headers, null);
            return new RemotingHttpResponse(resp);
        } catch (IOException e) {
            throw new RemotingException("Error occurred when sending the request to server: " + e.getMessage(), e);
        }
    }

    /**
     * The outer request carries only the request marker, the hashed id used in the handshake and
     * the encrypted original headers; the plain remote id travels only inside the ciphertext.
     */
    private Map<String,String> getEncryptedHeaders(Map<String,String> headers){
        String rebelHash = RSAHelper.getSha1(transaction.getProject().getConf().getRemoteId());
        String encHeaders = encryptHeaders(headers);

        Map<String, String> answer = new HashMap<String, String>();
        answer.put("x-rebel-request", "true");
        answer.put("x-rebel-id", rebelHash);
        answer.put("x-rebel-headers", encHeaders);

        return answer;
    }

    /**
     * Java-serializes the map, AES-encrypts the bytes and hex-encodes them, so the result fits in
     * one header value.
     */
    private String encryptHeaders(Map<String, String> headers) {
        try{
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(buf);
            out.writeObject(headers);
            out.close();

            byte[] encHeaders = sharedKey.encrypt(buf.toByteArray());
            return IoUtil.toHex(encHeaders);
        } catch (IOException e){
            throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION,"Failed to encrypt headers", e);
        }
    }

    /**
     * Reverses encryptHeaders: hex to bytes, AES decrypt, then deserialize. Any IO or class
     * failure becomes IO_EXCEPTION.
     */
    @SuppressWarnings("unchecked")
    private Map<String,String> decryptHeaders(String ciphertext){
        try{
            byte[] enc = IoUtil.fromHex(ciphertext);
            byte[] txt = sharedKey.decrypt(enc);

			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(txt)) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    String name = desc.getName();
                    // Deserialization resolves only HashMap, LinkedHashMap and String; any other
                    // class is rejected with InvalidClassException.
                    if (!name.equals("java.util.HashMap")
                            && !name.equals("java.util.LinkedHashMap")
                            && !name.equals("java.lang.String")) {
                        throw new InvalidClassException(name, "Unexpected type in headers");
                    }
                    return super.resolveClass(desc);
                }
            };
			Map<String, String> headers = (Map<String, String>)in.readObject();
            in.close();
            return headers;
		} catch (IOException e) {
			throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION,"Failed to decrypt headers", e);
		} catch (ClassNotFoundException e) {
            throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION,"Failed to decrypt headers", e);
        }
    }


    /**
     * Builds the file request headers, reads and gzips the local source for adds and changes, and
     * encrypts headers and body when a shared key exists. Deletes send no body and no hash.
     */
    public RemotingHttpResponse uploadFile(RebelAction action) throws IOException {
        Map<String, String> headers = new HashMap<String, String>();
        byte[] payload = null;

        headers.put("x-rebel-id", transaction.getProject().getConf().getRemoteId());
        headers.put("x-rebel-path", action.rebelFile.getRemotePath());
        headers.put("x-rebel-restype", action.rebelFile.getResType().toString());
        headers.put("x-rebel-transactionId", transaction.getId());
        headers.put("x-rebel-sessionId", transaction.getProject().getSessionId());
        headers.put("x-rebel-deploymentId", transaction.getProject().getDeploymentId());

        // An op type outside the three known values gets no x-rebel-optype header.
        if (action.opType == OpType.fileAdded || action.opType == OpType.fileModified) {
            // add operation
            headers.put("x-rebel-optype", "add/change");
            headers.put("x-rebel-hash", action.rebelFile.getSource().getHash());
        } else if (action.opType == OpType.fileDeleted) {
            // delete operation
            headers.put("x-rebel-optype", "delete");
            // we won't add hash for deletes
        }
        InputStream in = null;
        HttpResponse response = null;
        try {
            if (action.opType != OpType.fileDeleted) {
                in = action.rebelFile.getSource().getInputStream();
                // The body is gzipped before encryption; the response path decrypts first and then
                // gunzips, in the reverse order.
                payload = IoUtil.encodeGzip(in);
            }

            if (sharedKey != null) {
                headers = getEncryptedHeaders(headers);
                if (payload != null)
                    payload = sharedKey.encrypt(payload);
            }

            response = httpClient.makePostRequest(headers, payload);

        } catch (IOException e) {
            throw new RemotingException("Uploading file failed", e);
        } finally {
            // The source stream is closed whether the upload succeeds or fails.
            IoUtil.closeStream(in);
        }

        return new RemotingHttpResponse(response);
    }

    /**
     * An inner class, so it reads the enclosing client's sharedKey and log; building one fully
     * reads the response entity.
     */
    public class RemotingHttpResponse {
        private Map<String, String> headers;
        private byte[] content;

        public RemotingHttpResponse(HttpResponse response) throws IOException {

            content = EntityUtils.toByteArray(response.getEntity());
            log.debug("Content length: " + content.length);

            // An empty body becomes null, so the decrypt and gunzip steps below are skipped.
            if (content.length == 0)
                content = null;

            headers = new HashMap<String, String>();
            HeaderIterator it = response.headerIterator();
            while (it.hasNext()) {
                Header h = it.nextHeader();
                String name = h.getName();
                if (name != null)
                    name = name.toLowerCase();
                headers.put(name, h.getValue());
            }

            if (sharedKey != null) {
                // In encrypted mode the plain HTTP headers are discarded and only the decrypted
                // map is kept, so getHeader sees only headers the server put inside
                // x-rebel-headers.
                headers = decryptHeaders(headers.get("x-rebel-headers"));
                // Decrypted keys keep whatever case the server used, so they are lowercased again
                // to match the getters.
                headers = caseInsensitiviseMapKeys(headers);
                if (content != null)
                    content = sharedKey.decrypt(content);
            }

            if (content != null)
                content = IoUtil.decodeGzip(content);
        }

        private Map<String,String> caseInsensitiviseMapKeys(Map<String,String> map) {
            Map<String,String> answer = new HashMap<String, String>();
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String key = entry.getKey();
                if (key != null)
                    key = key.toLowerCase();
                answer.put(key, entry.getValue());
            }
            return answer;
        }

        public String getRebelResponse() {
            return headers.get("x-rebel-response");
        }

        /**
         * Falls back to the response code when the message is missing or empty; for example,
         * message "" with code "OK" returns "OK".
         */
        public String getResponseMessage() {
            String msg = headers.get("x-rebel-responsemessage");
            if (msg == null || (msg.length() == 0))
                msg = getRebelResponse();
            return msg;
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

        /**
         * The name is lowercased to match the stored keys; null looks up the null key.
         */
        public String getHeader(String name) {
            if (name == null)
                return headers.get(null);
            else
                return headers.get(name.toLowerCase());
        }

        public Map<String, String> getHeaders() {
            return headers;
        }

        public InputStream getResponseBody() {
            return new ByteArrayInputStream(this.content);
        }

    }
}
