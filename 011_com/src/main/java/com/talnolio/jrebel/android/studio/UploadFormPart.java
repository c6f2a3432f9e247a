/*
 * Gson-mapped form part, read and written through createTypeAdapter, with the file name and
 * content type under the JSON keys file_name and Content-Type.
 */
package com.talnolio.jrebel.android.studio;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

public abstract class UploadFormPart {
  UploadFormPart() {}

  abstract String getFormField();

  @SerializedName("file_name")
  abstract String getFileName();

  @SerializedName("Content-Type")
  abstract String getContentType();

  abstract Map<String, String> getHeaders();

  public static TypeAdapter<UploadFormPart> createTypeAdapter(Gson gson) {
    return new UploadFormPartJson.GsonTypeAdapter(gson);
  }

  /**
   * Builds a fresh H.a from the form field and then from each header pair in map order; a null
   * header map adds no pairs.
   */
  H.a toRequestPart() {
    H.a builder = new H.a();
    builder.a(getFormField());
    Map<String, String> headers = getHeaders();
    if (headers != null) {
      for (Map.Entry<String, String> header : headers.entrySet()) {
        builder.b(header.getKey(), header.getValue());
      }
    }
    return builder;
  }
}
