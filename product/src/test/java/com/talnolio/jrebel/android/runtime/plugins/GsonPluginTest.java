package com.talnolio.jrebel.android.runtime.plugins;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;
import com.talnolio.jrebel.android.runtime.classinfo.ClassInfoRegistryClient;
import com.talnolio.jrebel.android.runtime.classinfo.SharedClassInfoHandler;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class GsonPluginTest {

  static class Point {
    int x = 1;
  }

  @Test
  void reloadClearsTheTypeAdaptersOfCollectedGsonInstances() throws Exception {
    Gson gson = new Gson();
    GsonPlugin.addGsonInstance(gson);
    gson.toJson(new Point());
    assertFalse(typeAdapters(gson).isEmpty());

    SharedClassInfoHandler reload = new SharedClassInfoHandler();
    reload.classIndices = new HashMap<>();
    reload.signatureIndices = new HashMap<>();
    reload.constructorCache = new HashMap<>();
    ClassInfoRegistryClient.getInstance().update(reload, getClass().getClassLoader());
    assertTrue(typeAdapters(gson).isEmpty());
  }

  private static Map<?, ?> typeAdapters(Gson gson) throws Exception {
    Field cache = Gson.class.getDeclaredField("typeTokenCache");
    cache.setAccessible(true);
    return (Map<?, ?>) cache.get(gson);
  }
}
