/*
 * Uploads text to Amazon S3 as UTF-8 bytes, placing each object in one fixed bucket under the
 * caller's key with the caller's user metadata.
 */
package com.zt.jrebel.android.timeline.api;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.io.Charsets;

public class AmazonBackend implements TimelineUploadBackend {
    
  private final AmazonS3 s3;
  private final String bucketName;

  public AmazonBackend(AmazonS3 s3, String bucketName) {
    this.s3 = s3;
    this.bucketName = bucketName;
  }

  @Override public void putFile(String key, String contentAsText, Map<String, String> userMetadata) throws IOException {
    // The length is the encoded byte count, not the character count, so "é" gives 2.
    final byte[] content = contentAsText.getBytes(Charsets.UTF_8);
    final ObjectMetadata metadata = new ObjectMetadata();
    // Setting the length up front tells S3 the exact size of the in-memory stream.
    metadata.setContentLength(content.length);
    metadata.setUserMetadata(userMetadata);
    s3.putObject(new PutObjectRequest(bucketName, key, new ByteArrayInputStream(content), metadata));
  }
}
