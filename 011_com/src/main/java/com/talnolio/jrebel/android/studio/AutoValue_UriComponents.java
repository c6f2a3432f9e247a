/*
 * Concrete link value that computes its URL string once and caches it.
 */
package com.talnolio.jrebel.android.studio;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

final class AutoValue_UriComponents extends AbstractUriComponents {

  AutoValue_UriComponents(
      String scheme,
      ImmutableList<String> path,
      ImmutableMap<String, String> params) {
    super(scheme, path, params);
  }

  private volatile String cachedUrl;

  @Override
  public String toUrlString() {
    // Double-checked locking on the volatile field: the first caller computes super.toUrlString()
    // under the lock, and later callers read the cached string without locking. A null result
    // throws NullPointerException.
    if (cachedUrl == null) {
      synchronized (this) {
        if (cachedUrl == null) {
          cachedUrl = super.toUrlString();
          if (cachedUrl == null) {
            throw new NullPointerException("url() cannot return null");
          }
        }
      }
    }
    return cachedUrl;
  }

}
