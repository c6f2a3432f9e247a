/*
 * Models a URL in the jrebel: scheme as a scheme, a list of path segments and an ordered map of
 * query parameters, with storage supplied by JRebelUrlImpl. Instances come from newBuilder or
 * parse, and both go through UrlBuilder, whose addPath splits on '/' so one call can add several
 * segments. toUrlString reverses parse: segments are path-escaped and joined by '/', and query
 * pairs are form-escaped and joined by '&' after a '?'.
 */
package com.talnolio.jrebel.android.studio;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.escape.Escaper;
import com.google.common.net.UrlEscapers;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public abstract class JRebelUrl {

    private static final Escaper formEscaper = UrlEscapers.urlFormParameterEscaper();

    private static final Escaper pathEscaper = UrlEscapers.urlPathSegmentEscaper();

    public abstract String getScheme();

    public abstract ImmutableList<String> getPathSegments();

    public abstract ImmutableMap<String, String> getQueryParams();

    public abstract UrlBuilder toBuilder();

    /**
     * The scheme string includes the colon, so toUrlString puts the first segment directly after
     * it with no slash.
     */
    public static UrlBuilder newBuilder() {
        return new JRebelUrlImpl.Builder()
                .setScheme("jrebel:");
    }

    /**
     * Example: "jrebel:a%20b/c?x=1" gives segments "a b" and "c" and the query x=1. A query
     * element without '=' throws, and so does a trailing '?', because its single empty element has
     * no '='.
     */
    public static JRebelUrl parse(String url) {
        if (!url.startsWith("jrebel:"))
            throw new IllegalArgumentException("Not using jrebel protocol for url " + url);
        String rest = url.substring("jrebel:".length());

        UrlBuilder builder = newBuilder();

        try {
            final List<String> pathAndQuery = Splitter.on('?')
                    .limit(2)
                    .splitToList(rest);

            // An empty path, as in "jrebel:?x=1", still yields one empty segment, because the
            // split keeps empty strings.
            final Iterable<String> path = Splitter.on('/').split(pathAndQuery.get(0));
            for (String pathElement : path) {
                // Decoding happens before addPath splits again, so an encoded slash becomes a
                // separator: "a%2Fb" becomes the two segments "a" and "b".
                builder.addPath(URLDecoder.decode(pathElement, "UTF-8"));
            }

            if (pathAndQuery.size() == 2) {
                final Iterable<String> queryElements = Splitter.on('&').split(pathAndQuery.get(1));
                for (String queryElement : queryElements) {
                    final List<String> queryKeyValue = Splitter.on('=')
                            .limit(2)
                            .splitToList(queryElement);
                    if (queryKeyValue.size() != 2) {
                        throw new RuntimeException("Malformed query string in url " + url);
                    }
                    builder.addQuery(
                            URLDecoder.decode(queryKeyValue.get(0)),
                            URLDecoder.decode(queryKeyValue.get(1)));
                }
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            throw new RuntimeException("should not happen", e);
        }
        return builder.build();
    }

    @Override
    public final String toString() {
        return toUrlString();
    }

    public String toUrlString() {
        StringBuilder builder = new StringBuilder();
        builder.append(getScheme());
        builder.append(getPathSegments().stream()
                .map(pathEscaper::escape)
                .collect(Collectors.joining("/")));
        // The '?' is written only when at least one query parameter exists, so a URL with no query
        // ends after its path.
        if (!getQueryParams().isEmpty()) {
            builder.append("?");
            builder.append(buildQuery());
        }
        return builder.toString();
    }

    /**
     * The href is single-quoted, and text is inserted as given.
     */
    public String toHtmlLink(String text) {
        return "<a href='" + toUrlString() + "'>" + text + "</a>";
    }

    /**
     * Pairs appear in the map's iteration order, for example "utm=trial1&dismiss=false" when added
     * in that order.
     */
    private String buildQuery() {
        return getQueryParams().entrySet()
                .stream()
                .map(JRebelUrl::encodeEntry)
                .collect(Collectors.joining("&"));
    }

    /**
     * The form escaper encodes a space as '+', which URLDecoder turns back into a space during
     * parse.
     */
    private static String encodeEntry(Map.Entry<String, String> entry) {
        return formEscaper.escape(entry.getKey()) + "=" + formEscaper.escape(entry.getValue());
    }

    public abstract static class UrlBuilder {

        public abstract ImmutableList.Builder<String> getPathBuilder();

        public abstract ImmutableMap.Builder<String, String> getQueryBuilder();

        public abstract JRebelUrl build();

        /**
         * A path containing '/' adds several segments: addPath("a/b") adds "a" and then "b".
         */
        public UrlBuilder addPath(String path) {
            getPathBuilder().addAll(Splitter.on('/').split(path));
            return this;
        }

        public UrlBuilder addQuery(String key, String value) {
            getQueryBuilder().put(key, value);
            return this;
        }
    }
}
