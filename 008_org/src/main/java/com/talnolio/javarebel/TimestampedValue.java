package com.talnolio.javarebel;

import java.util.Date;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public final class TimestampedValue {

  public final Date timestamp;
  public final long millis;
  
  public TimestampedValue(Date timestamp, long millis) {
    this.timestamp = timestamp;
    this.millis = millis;
  }

  public final @Override String toString() {
    return new ReflectionToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).toString();
  }

  public final @Override boolean equals(Object that) {
    return EqualsBuilder.reflectionEquals(this, that);
  }

  public final @Override int hashCode() {
    return new HashCodeBuilder().
      append(this.timestamp).append(this.millis).toHashCode();
  }

}
