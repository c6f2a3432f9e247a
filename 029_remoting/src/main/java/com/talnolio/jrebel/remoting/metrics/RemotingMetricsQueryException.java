/*
 * Wraps every way a metrics query to a remote server can fail into one checked exception.
 * Remoting, IO and parse failures keep their cause and fold its message into this one. An
 * HTTP-level failure instead stores the status code and response body, and toString then appends
 * the body: as key/value lines when it parses as a JSON object, verbatim otherwise.
 */
package com.talnolio.jrebel.remoting.metrics;

import com.talnolio.jrebel.remoting.RemotingException;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;

public class RemotingMetricsQueryException extends Exception  {

    private Integer httpStatusCode;
    /**
     * Empty by default so that a null body passed to the status-code constructor still lets
     * toString size its buffer and append without a null check.
     */
    private String responseBody = "";

    public RemotingMetricsQueryException(RemotingException e) {
        super("RemotingException: msg = " + e.getMessage() + "; errorCode = " + e.getErrorCode(), e);
    }

    public RemotingMetricsQueryException(IOException ioe) {
        super("IOException: " + ioe.getMessage(), ioe);
    }

    public RemotingMetricsQueryException(ParseException pe) {
        super("ParseException: " + pe.getMessage(), pe);
    }

    public RemotingMetricsQueryException(Integer httpStatusCode, String rebelRespCode, String responseBody) {
        super("Server returned rebel response code: " + rebelRespCode + "; http status code " + httpStatusCode);
        this.httpStatusCode = httpStatusCode;
        if (responseBody != null) {
            this.responseBody = responseBody;
        }
    }

    public RemotingMetricsQueryException(String msg) {
        super(msg);
    }

    @Override
    public String toString() {
        // Only the status-code constructor sets httpStatusCode, so exceptions built by the other
        // constructors print just their message.
        if (httpStatusCode == null) {
            return getMessage();
        }
        StringBuilder sb = new StringBuilder(200 + responseBody.length());
        sb.append(getMessage()).append("\n");
        sb.append("response body: ");
        appendParsedJsonOrAsIs(sb, responseBody);
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private void appendParsedJsonOrAsIs(StringBuilder sb, String responseBody) {
        try {
            // An array or scalar body fails the cast, and text the parser rejects yields null;
            // both reach the catch before anything is appended, so the raw body is written once.
            JSONObject jsonResponse = (JSONObject) JSONValue.parse(responseBody);
            for (Map.Entry pair: (Set<Map.Entry>) jsonResponse.entrySet()) {
                sb.append(pair.getKey()).append(": ").append(pair.getValue()).append("\n");
            }
        }
        catch (Exception e) {   // catch unchecked NullPointerException or ClassCastException
            sb.append(responseBody);
        }
    }
}
