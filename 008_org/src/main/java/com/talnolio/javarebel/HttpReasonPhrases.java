package com.talnolio.javarebel;

import java.util.Locale;

import org.apache.hc.core5.http.impl.EnglishReasonPhraseCatalog;

public final class HttpReasonPhrases {

  public static String getReasonPhrase(int statusCode) {
    if (statusCode >= 100 && statusCode < 600) {
      return EnglishReasonPhraseCatalog.INSTANCE.getReason(statusCode, Locale.ENGLISH);
    }

    return null;
  }
}
