package org.zeroturnaround.javarebel.integration.util;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;
import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.ResourceIntegrationFactory;

/**
 * Wraps listeners in weak references, so that registering a listener with the agent does not keep it alive. A
 * wrapper whose listener is gone unregisters itself on the next event.
 */
public class WeakUtil {

  public static ClassEventListener weak(ClassEventListener cel) {
    return weakCEL(cel);
  }

  public static ClassEventListener weakCEL(ClassEventListener cel) {
    return new WeakClassEventListener(cel);
  }

  public static FileEventListener weak(FileEventListener fel) {
    return new WeakFileEventListener(fel);
  }

  public static ClassLoaderDestructionListener weak(ClassLoaderDestructionListener cldl) {
    final WeakReference<ClassLoaderDestructionListener> ref = new WeakReference<ClassLoaderDestructionListener>(cldl);
    return new ClassLoaderDestructionListener() {
      public void onDestroy(ClassLoader cl) {
        ClassLoaderDestructionListener l = ref.get();
        if (l != null) {
          l.onDestroy(cl);
        }
      }
    };
  }

  public static <T> Set<T> createWeakHashSet() {
    return Collections.newSetFromMap(new WeakHashMap<T, Boolean>());
  }

  public static <T> Set<T> createWeakHashSet(Collection<? extends T> items) {
    Set<T> result = createWeakHashSet();
    result.addAll(items);
    return result;
  }

  private static class WeakClassEventListener implements ClassEventListener {
    private final WeakReference<ClassEventListener> ref;
    private final int priority;

    WeakClassEventListener(ClassEventListener cel) {
      ref = new WeakReference<ClassEventListener>(cel);
      priority = cel.priority();
    }

    public void onClassEvent(int eventType, Class<?> klass) {
      ClassEventListener cel = ref.get();
      if (cel == null) {
        ReloaderFactory.getInstance().removeClassReloadListener(this);
        ReloaderFactory.getInstance().removeClassLoadListener(this);
      } else {
        cel.onClassEvent(eventType, klass);
      }
    }

    public int priority() {
      return priority;
    }
  }

  private static class WeakFileEventListener implements FileEventListener {
    private final WeakReference<FileEventListener> ref;
    private final boolean recursive;

    WeakFileEventListener(FileEventListener fel) {
      ref = new WeakReference<FileEventListener>(fel);
      recursive = fel.isRecursive();
    }

    private FileEventListener get() {
      FileEventListener fel = ref.get();
      if (fel == null) {
        ResourceIntegrationFactory.getInstance().removeFileListener(this);
      }
      return fel;
    }

    public boolean isRecursive() {
      return recursive;
    }

    public void onFileAdd(File file) {
      FileEventListener fel = get();
      if (fel != null) fel.onFileAdd(file);
    }

    public void onFileChange(File file) {
      FileEventListener fel = get();
      if (fel != null) fel.onFileChange(file);
    }

    public void onFileRemove(File file) {
      FileEventListener fel = get();
      if (fel != null) fel.onFileRemove(file);
    }

    public void onFileDirty(File file) {
      FileEventListener fel = get();
      if (fel != null) fel.onFileDirty(file);
    }

    public void onFailure() {
      FileEventListener fel = get();
      if (fel != null) fel.onFailure();
    }
  }
}
