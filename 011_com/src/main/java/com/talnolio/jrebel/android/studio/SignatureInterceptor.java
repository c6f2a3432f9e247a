/*
 * Computes a hex HMAC-SHA1 signature and returns what request.g() builds with Zt-Request-Id and
 * Zt-Signature added; a request is returned as is when request.e().b() lacks Zt-Client-Id or
 * already contains Zt-Signature.
 */
package com.talnolio.jrebel.android.studio;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

import org.apache.commons.codec.digest.HmacUtils;

public class SignatureInterceptor implements D {
  private final String signingKey;
  private final Supplier<String> requestIdSupplier;

  public SignatureInterceptor(String signingKey, Supplier<String> requestIdSupplier) {
    this.signingKey = signingKey;
    this.requestIdSupplier = requestIdSupplier;
  }

  @Override
  public J a(D.a chain) throws IOException {
    return chain.a(signRequest(chain.a()));
  }

  H signRequest(H request) throws IOException {
    if (!request.e().b().contains("Zt-Client-Id")) {
      return request;
    }
    if (request.e().b().contains("Zt-Signature")) {
      return request;
    }

    // A fresh id is taken per signed request, and the same id is both signed and added to the
    // result.
    String requestId = requestIdSupplier.get();
    String tenantId = request.a("Zt-Client-Id");


    im body = new im();
    request.f().writeTo(body);
    String bodyString = new String(body.s(), StandardCharsets.UTF_8);

    // The content written by request.f() is decoded as UTF-8; e.g. id r1, Zt-Client-Id value t1
    // and content {} give "Zt-Request-Id:r1/Zt-Client-Id:t1/{}", which is signed with signingKey.
    String payload =
        "Zt-Request-Id" + ":" + requestId + "/"
            + "Zt-Client-Id" + ":" + tenantId + "/"
            + bodyString;

    String signature = HmacUtils.hmacSha1Hex(signingKey, payload);

    return request
        .g()
        .b("Zt-Request-Id", requestId)
        .b("Zt-Signature", signature)
        .a();
  }
}
