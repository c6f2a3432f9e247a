package com.talnolio.jrebel.android.studio;

import com.google.gson.Gson;

import java.nio.file.Path;

import retrofit.RestAdapter;
import retrofit.client.Response;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

/**
 * The feedback service: takes a report's metadata (JSON) and its archive of logs in one multipart upload.
 */
public class FeedbackApi {

  interface Endpoint {
    @Multipart
    @POST("/feedback")
    Response upload(@Part("metadata") TypedString metadata, @Part("archive") TypedFile archive);
  }

  private final Endpoint endpoint;

  private FeedbackApi(Endpoint endpoint) {
    this.endpoint = endpoint;
  }

  public static FeedbackApi create(String url) {
    return new FeedbackApi(new RestAdapter.Builder().setEndpoint(url).build().create(Endpoint.class));
  }

  public void upload(FeedbackMetadata metadata, Path archive) {
    endpoint.upload(new TypedString(new Gson().toJson(metadata)), new TypedFile("application/zip", archive.toFile()));
  }
}
