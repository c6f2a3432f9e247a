package com.intellij.openapi.components;

import com.intellij.ide.plugins.PluginManager;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for IntelliJ IDEA's ComponentManager (the application, a project or a module): creates the components
 * that plugin.xml registers on first use (a constructor taking this container, or none) and the host's services.
 */
public abstract class ComponentManager {
  private final Map<Class<?>, Object> components = new LinkedHashMap<Class<?>, Object>();
  private final Map<Class<?>, Object> services = new LinkedHashMap<Class<?>, Object>();
  private volatile boolean disposed;

  public void registerComponents(List<String> classNames) {
    for (String name : classNames) {
      Class<?> type = PluginManager.findClass(name);
      if (type != null) components.put(type, null);
    }
    for (Class<?> type : new ArrayList<Class<?>>(components.keySet())) getComponent(type);
  }

  public synchronized <T> T getComponent(Class<T> type) {
    for (Map.Entry<Class<?>, Object> entry : components.entrySet()) {
      if (!type.isAssignableFrom(entry.getKey())) continue;
      if (entry.getValue() == null) {
        Object component = create(entry.getKey());
        entry.setValue(component);
        loaded(component);
        if (component instanceof BaseComponent) ((BaseComponent) component).initComponent();
      }
      return type.cast(entry.getValue());
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  public synchronized <T> T[] getComponents(Class<T> baseClass) {
    List<T> result = new ArrayList<T>();
    for (Object component : components.values()) if (baseClass.isInstance(component)) result.add((T) component);
    return result.toArray((T[]) Array.newInstance(baseClass, result.size()));
  }

  /** The host's own service of the given class, created on first use. */
  public synchronized <T> T getService(Class<T> type) {
    Object service = services.get(type);
    if (service == null) services.put(type, service = create(type));
    return type.cast(service);
  }

  protected void loaded(Object component) {
  }

  public boolean isDisposed() {
    return disposed;
  }

  public void dispose() {
    disposed = true;
    for (Object component : getComponents(BaseComponent.class)) ((BaseComponent) component).disposeComponent();
  }

  protected Object create(Class<?> type) {
    try {
      for (Constructor<?> c : type.getDeclaredConstructors()) {
        if (c.getParameterTypes().length == 1 && c.getParameterTypes()[0].isInstance(this)) {
          c.setAccessible(true);
          return c.newInstance(this);
        }
      }
      Constructor<?> c = type.getDeclaredConstructor();
      c.setAccessible(true);
      return c.newInstance();
    } catch (Exception e) {
      throw new IllegalStateException("Cannot create " + type.getName(), e);
    }
  }
}
