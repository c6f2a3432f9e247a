package com.talnolio.jrebel.android.runtime.reload.runtime.serialization;

import com.talnolio.jrebel.android.runtime.classinfo.ClassInfoRegistryClient;
import com.talnolio.jrebel.android.runtime.classinfo.RuntimeClassInfo;
import com.talnolio.jrebel.android.runtime.reload.runtime.reflection.IntegrationHook;

import java.io.ObjectStreamClass;

/**
 * Serialization hooks (listed in IntegrationTargets): a reloaded class keeps the serialVersionUID of its class info.
 */
public class SerializationUtil {

  @IntegrationHook
  public static long getSerialVersionUID(ObjectStreamClass streamClass) {
    Class<?> clazz = streamClass.forClass();
    RuntimeClassInfo info = clazz == null ? null : ClassInfoRegistryClient.getInstance().getClassInfo(clazz);
    if (info != null && info.checksum != null) {
      return info.checksum;
    }
    return streamClass.getSerialVersionUID();
  }
}
