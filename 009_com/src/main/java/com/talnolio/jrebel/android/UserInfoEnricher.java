/*
 * Copies the license holder's email, first and last name and organization into a property map.
 */
package com.talnolio.jrebel.android;

import com.github.segmentio.models.Props;

public final class UserInfoEnricher implements PropsEnricher {

  private final License user;

  public UserInfoEnricher(License license) {
    this.user = license;
  }

  @Override
  public void enrich(Props props) {
    props.put("email", user.email);
    props.put("firstName", user.firstName);
    props.put("lastName", user.lastName);
    PropsUtil.put(props, "Organization", user.organization);
  }

}
