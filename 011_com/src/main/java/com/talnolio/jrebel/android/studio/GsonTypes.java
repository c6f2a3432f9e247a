package com.talnolio.jrebel.android.studio;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;

/**
 * Type helpers of the properties codec.
 */
public final class GsonTypes {

  private GsonTypes() {
  }

  public static ParameterizedType newParameterizedType(final Type rawType, final Type... typeArguments) {
    return new ParameterizedType() {
      @Override
      public Type[] getActualTypeArguments() {
        return typeArguments.clone();
      }

      @Override
      public Type getRawType() {
        return rawType;
      }

      @Override
      public Type getOwnerType() {
        return null;
      }

      @Override
      public String toString() {
        return rawType.getTypeName() + Arrays.toString(typeArguments);
      }
    };
  }

  static Class<?> getRawType(Type type) {
    return type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : (Class<?>) type;
  }
}
