/*
 * Immutable holder for a link's scheme, path segments and query parameters, each rejected when
 * null. toBuilder returns a builder seeded with these values. Callers edit the path or query
 * through lazily created Guava builders, and build() produces a new AutoValue_UriComponents.
 * Equality and hashing cover all three parts and accept any NotificationLink as a peer.
 */
package com.talnolio.jrebel.android.studio;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

abstract class AbstractUriComponents extends NotificationLink {

  private final String scheme;
  private final ImmutableList<String> path;
  private final ImmutableMap<String, String> params;

  AbstractUriComponents(String scheme, ImmutableList<String> path, ImmutableMap<String, String> params) {
    if (scheme == null) {
      throw new NullPointerException("Null scheme");
    }
    this.scheme = scheme;
    if (path == null) {
      throw new NullPointerException("Null path");
    }
    this.path = path;
    if (params == null) {
      throw new NullPointerException("Null params");
    }
    this.params = params;
  }

  @Override
  public String getScheme() {
    return scheme;
  }

  @Override
  public ImmutableList<String> getPathSegments() {
    return path;
  }

  @Override
  public ImmutableMap<String, String> getQueryParams() {
    return params;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Compares through the NotificationLink getters, so a different NotificationLink subclass with
    // equal scheme, path and params counts as equal.
    if (o instanceof NotificationLink) {
      NotificationLink that = (NotificationLink) o;
      return this.scheme.equals(that.getScheme())
          && this.path.equals(that.getPathSegments())
          && this.params.equals(that.getQueryParams());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field is folded in by multiplying the running value by 1000003 and XOR-ing in its hash,
    // so field order affects the result.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= scheme.hashCode();
    h$ *= 1000003;
    h$ ^= path.hashCode();
    h$ *= 1000003;
    h$ ^= params.hashCode();
    return h$;
  }

  @Override
  public UrlBuilder toBuilder() {
    return new AbstractUriComponentsBuilder(this);
  }

  static final class AbstractUriComponentsBuilder extends UrlBuilder {
    private String scheme;
    private ImmutableList.Builder<String> pathBuilder;
    private ImmutableList<String> path;
    private ImmutableMap.Builder<String, String> paramsBuilder;
    private ImmutableMap<String, String> params;

    AbstractUriComponentsBuilder() {
    }

    /**
     * Copies the current immutable values; builders are created later, and only if a caller asks
     * to edit the path or query.
     */
    private AbstractUriComponentsBuilder(NotificationLink source) {
      this.scheme = source.getScheme();
      this.path = source.getPathSegments();
      this.params = source.getQueryParams();
    }

    public UrlBuilder setScheme(String scheme) {
      if (scheme == null) {
        throw new NullPointerException("Null scheme");
      }
      this.scheme = scheme;
      return this;
    }

    @Override
    public ImmutableList.Builder<String> getPathBuilder() {
      // On the first call, copies any existing path into a fresh builder and clears path, so
      // build() takes the builder's contents instead of the stale list. Later calls return the
      // same builder.
      if (pathBuilder == null) {
        if (path == null) {
          pathBuilder = ImmutableList.builder();
        } else {
          pathBuilder = ImmutableList.builder();
          pathBuilder.addAll(path);
          path = null;
        }
      }
      return pathBuilder;
    }

    @Override
    public ImmutableMap.Builder<String, String> getQueryBuilder() {
      // Same lazy copy as the path: existing params are moved into the builder once and params is
      // cleared. Putting a key that is already present makes build() throw, because Guava's map
      // builder rejects duplicate keys.
      if (paramsBuilder == null) {
        if (params == null) {
          paramsBuilder = ImmutableMap.builder();
        } else {
          paramsBuilder = ImmutableMap.builder();
          paramsBuilder.putAll(params);
          params = null;
        }
      }
      return paramsBuilder;
    }

    @Override
    public NotificationLink build() {
      // A builder that was requested wins over the stored value; a part that was never set or
      // touched defaults to an empty list or map.
      if (pathBuilder != null) {
        path = pathBuilder.build();
      } else if (path == null) {
        path = ImmutableList.of();
      }
      if (paramsBuilder != null) {
        params = paramsBuilder.build();
      } else if (params == null) {
        params = ImmutableMap.of();
      }
      // Only scheme is required; without it build() throws IllegalStateException naming the
      // missing property.
      String missing = "";
      if (scheme == null) {
        missing = missing + " scheme";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_UriComponents(scheme, path, params);
    }
  }
}
