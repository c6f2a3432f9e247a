package org.zeroturnaround.jrebel.ide.common.support;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONObject;
import org.zeroturnaround.bundled.org.apache.commons.io.FileUtils;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.support.request.ConsumedHttpResponse;
import org.zeroturnaround.jrebel.ide.common.support.request.S3Request;
import org.zeroturnaround.jrebel.ide.common.support.request.ZtAwsRequest;
import org.zeroturnaround.jrebel.ide.common.support.request.ZtFridgeRequest;

/**
 * Sends the support form: the support backend signs an upload URL ({@link ZtAwsRequest}), the zipped logs go there
 * ({@link S3Request}), then the form's comment and the licence and IDE details ({@link ZtFridgeRequest}).
 */
public class SupportDataSender {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(SupportDataSender.class);

  /**
   * The IDE's client at the support backend. Requests are signed with the client's key; the key is the maker's and is
   * not in the sources, so it is empty and a request can't be signed: it is refused before it is sent.
   */
  public enum IDE {
    ECLIPSE("eclipse"), INTELLIJ("intellij"), JDEVELOPER("jdeveloper"), NETBEANS("netbeans");

    public final String id;
    public final String key;

    IDE(String id) {
      this.id = id;
      this.key = "";
    }
  }

  private SupportDataSender() {
  }

  public static void send(@NotNull IDE ide, @NotNull SupportFormData data) throws Exception {
    SupportFormInfoProvider.storeEmail(data.getEmail());
    SupportFormInfoProvider.storeComment(data.getComment());
    JSONObject signed = SupportUtil.getResponseJson(checked(new ZtAwsRequest(ide, data).send()));
    File zip = File.createTempFile("jrebel-support", ".zip");
    try {
      try (ZipOutputStream out = new ZipOutputStream(FileUtils.openOutputStream(zip))) {
        for (File file : data.getFiles()) {
          out.putNextEntry(new ZipEntry(file.getName()));
          FileUtils.copyFile(file, out);
          out.closeEntry();
        }
      }
      checked(new S3Request(ide, signed, zip).send());
    } finally {
      FileUtils.deleteQuietly(zip);
    }
    checked(new ZtFridgeRequest(ide, signed, data.getComment()).send());
    log.info("Support request sent");
  }

  private static String checked(ConsumedHttpResponse response) throws IOException {
    int code = response.getHttpResponse().getCode();
    if (code / 100 != 2) {
      throw new IOException("The support request was refused: HTTP " + code + " " + response.getContent());
    }
    return response.getContent();
  }
}
