/*
 * Describes why querying a remote server for metrics failed. It either wraps a remoting, IO or
 * JSON parse error, or records the HTTP status together with the server's response code and body.
 * toString gives the detailed form: when a status is recorded, it adds the body, listing each key
 * of a JSON object on its own line or showing the raw text otherwise.
 */
package com.talnolio.jrebel.remoting.metrics;

import com.talnolio.jrebel.remoting.RemotingException;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;

public class RemotingMetricsQueryException extends Exception {

    private Integer httpStatusCode;
    /**
     * Starts empty and stays empty when the body is null, so toString never appends the text
     * "null" for the body.
     */
    private String responseBody = "";

    public RemotingMetricsQueryException(RemotingException e) {
        super("RemotingException: msg = " + e.getMessage() + "; errorCode = " + e.getErrorCode(), e);
    }

    public RemotingMetricsQueryException(IOException e) {
        super("IOException: " + e.getMessage(), e);
    }

    public RemotingMetricsQueryException(ParseException e) {
        super("ParseException: " + e.getMessage(), e);
    }

    public RemotingMetricsQueryException(Integer httpStatusCode, String rebelResponseStr, String httpResponseBody) {
        super("Server returned rebel response code: " + rebelResponseStr + "; http status code " + httpStatusCode);
        this.httpStatusCode = httpStatusCode;
        if (httpResponseBody != null) {
            responseBody = httpResponseBody;
        }
    }

    public RemotingMetricsQueryException(String message) {
        super(message);
    }

    @Override
    public String toString() {
        if (httpStatusCode == null) {
            return getMessage();
        }
        // The capacity is only a size hint: the body length plus 200 characters for the message
        // and label.
        StringBuilder sb = new StringBuilder(responseBody.length() + 200);
        sb.append(getMessage()).append("\n");
        sb.append("response body: ");
        appendParsedJsonOrAsIs(sb, responseBody);
        return sb.toString();
    }

    private void appendParsedJsonOrAsIs(StringBuilder sb, String json) {
        // If the body is not a JSON object, the resulting null or failed cast lands in the catch
        // block and the raw text is used instead.
        try {
            JSONObject jSon = (JSONObject) JSONValue.parse(json);
            for (Map.Entry entry : (Set<Map.Entry>) jSon.entrySet()) {
                sb.append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
            }
        } catch (Exception e) {
            sb.append(json);
        }
    }
}
