package com.talnolio.jrebel.android.studio;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Objects;

/**
 * The value class of {@link JRebelUrl}: a scheme, path segments and query parameters, equal by value.
 */
final class JRebelUrlImpl extends JRebelUrl {

    private final String scheme;
    private final ImmutableList<String> pathSegments;
    private final ImmutableMap<String, String> queryParams;

    private JRebelUrlImpl(String scheme, ImmutableList<String> pathSegments, ImmutableMap<String, String> queryParams) {
        this.scheme = scheme;
        this.pathSegments = pathSegments;
        this.queryParams = queryParams;
    }

    @Override
    public String getScheme() {
        return scheme;
    }

    @Override
    public ImmutableList<String> getPathSegments() {
        return pathSegments;
    }

    @Override
    public ImmutableMap<String, String> getQueryParams() {
        return queryParams;
    }

    @Override
    public UrlBuilder toBuilder() {
        Builder builder = new Builder().setScheme(scheme);
        builder.getPathBuilder().addAll(pathSegments);
        builder.getQueryBuilder().putAll(queryParams);
        return builder;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof JRebelUrl)) {
            return false;
        }
        JRebelUrl that = (JRebelUrl) o;
        return scheme.equals(that.getScheme()) && pathSegments.equals(that.getPathSegments())
                && queryParams.equals(that.getQueryParams());
    }

    @Override
    public int hashCode() {
        return Objects.hash(scheme, pathSegments, queryParams);
    }

    static final class Builder extends UrlBuilder {
        private String scheme;
        private final ImmutableList.Builder<String> pathBuilder = ImmutableList.builder();
        private final ImmutableMap.Builder<String, String> queryBuilder = ImmutableMap.builder();

        Builder setScheme(String scheme) {
            this.scheme = scheme;
            return this;
        }

        @Override
        public ImmutableList.Builder<String> getPathBuilder() {
            return pathBuilder;
        }

        @Override
        public ImmutableMap.Builder<String, String> getQueryBuilder() {
            return queryBuilder;
        }

        @Override
        public JRebelUrl build() {
            return new JRebelUrlImpl(scheme, pathBuilder.build(), queryBuilder.build());
        }
    }
}
