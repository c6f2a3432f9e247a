/*
 * Builds the S3-backed timeline uploader from a caller-supplied key pair, with region and bucket
 * fixed.
 */
package com.zt.jrebel.android.timeline.api;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;

public class AmazonBackendFactory {

  public static TimelineUploadBackend newUploader(String accessKey, String secretKey) {
    AmazonS3Client client = new AmazonS3Client(new BasicAWSCredentials(accessKey, secretKey));
    // The region is pinned to US East 1.
    client.withRegion(Region.getRegion(Regions.US_EAST_1));
    return new AmazonBackend(client, "jr-android");
  }
}
