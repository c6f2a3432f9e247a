/*
 * Uploads a string to a fixed S3 bucket as UTF-8 bytes, with caller-supplied user metadata.
 */
package com.talnolio.jrebel.android;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.ByteArrayInputStream;
import java.util.Map;

import org.apache.commons.io.Charsets;

public class S3Uploader {

  final AmazonS3 s3Client;
  final String bucketName;

  public S3Uploader(AmazonS3 s3Client, String bucketName) {
    this.s3Client = s3Client;
    this.bucketName = bucketName;
  }

  public void putObjectWithMetadata(String objectKey, String content, Map<String, String> meta) {
    // The content length comes from the encoded bytes rather than the string length, so multi-byte
    // characters are counted correctly and the SDK does not have to buffer the stream to measure
    // it.
    byte[] bytes = content.getBytes(Charsets.UTF_8);

    ObjectMetadata metadata = new ObjectMetadata();
    metadata.setContentLength(bytes.length);
    metadata.setUserMetadata(meta);

    s3Client.putObject(new PutObjectRequest(bucketName, objectKey, new ByteArrayInputStream(bytes), metadata));
  }
}
