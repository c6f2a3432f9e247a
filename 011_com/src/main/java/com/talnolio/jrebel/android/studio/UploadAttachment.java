/*
 * Abstract Gson-mapped description of an upload attachment, whose file name and file type appear
 * in JSON as file_name and file_type. Instances come from builder(), and JSON goes through the
 * adapter returned by createTypeAdapter.
 */
package com.talnolio.jrebel.android.studio;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

public abstract class UploadAttachment {
  UploadAttachment() {}

  public abstract String getFormField();

  @SerializedName("file_name")
  public abstract String getFileName();

  @SerializedName("file_type")
  public abstract String getFileType();

  public abstract Map<String, String> getHeaders();

  public static TypeAdapter<UploadAttachment> createTypeAdapter(Gson gson) {
    return new UploadAttachmentJson.GsonTypeAdapter(gson);
  }

  public static Builder builder() {
    return new UploadAttachmentValue.Builder();
  }

  public static abstract class Builder {
    /**
     * The builder as declared sets only the form field before build.
     */
    public abstract Builder setFormField(String formField);

    public abstract UploadAttachment build();
  }
}
