/*
 * Maps the five argument types to their adapters by testing the requested Class against each in
 * turn with isAssignableFrom, so subtypes match too and the first matching test wins.
 */
package com.talnolio.jrebel.android.studio;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Set;

public final class PublicAgentTypeAdapterFactory extends TypeAdapterFactories {

  @Override
  public TypeAdapter2<?> create(Type type, Set<? extends Annotation> annotations, Gson2 gson) {
    if (type instanceof Class) {
      Class<?> c = (Class<?>) type;
      if (RunConfig.class.isAssignableFrom(c)) {
        return RunConfig.typeAdapter(gson);
      }
      if (ProcessSettings.class.isAssignableFrom(c)) {
        return ProcessSettings.typeAdapter(gson);
      }
      if (RuntimeSettings.class.isAssignableFrom(c)) {
        return RuntimeSettings.typeAdapter(gson);
      }
      if (AgentSettings.class.isAssignableFrom(c)) {
        return AgentSettings.typeAdapter(gson);
      }
      if (DeviceInfo.class.isAssignableFrom(c)) {
        return DeviceInfo.typeAdapter(gson);
      }
    }
    // Parameterized and other non-Class types, and any unlisted class, get null; the annotations
    // argument is never consulted.
    return null;
  }
}
