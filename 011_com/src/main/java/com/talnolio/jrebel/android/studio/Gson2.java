package com.talnolio.jrebel.android.studio;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * The plug-in's properties codec: turns settings objects into the properties the service is started with
 * (-Dname=value) and reads them back from properties. Plain values are one property each; a list is one property,
 * its items joined by its {@link ListDelimiter}; settings classes bring their own adapters through the factories.
 */
public class Gson2 {

  private final List<TypeAdapter2.Factory> factories;
  private final Map<Type, TypeAdapter2<?>> adapters;

  Gson2(List<TypeAdapter2.Factory> factories, Map<Type, TypeAdapter2<?>> adapters) {
    this.factories = factories;
    this.adapters = adapters;
  }

  public <T> TypeAdapter2<T> getAdapter(Class<T> type) {
    return getAdapter(type, Collections.<Annotation>emptySet());
  }

  @SuppressWarnings("unchecked")
  public <T> TypeAdapter2<T> getAdapter(Type type, Set<? extends Annotation> annotations) {
    TypeAdapter2<?> adapter = adapters.get(type);
    for (int i = 0; adapter == null && i < factories.size(); i++) {
      adapter = factories.get(i).create(type, annotations, this);
    }
    if (adapter == null) {
      adapter = builtIn(type, annotations);
    }
    if (adapter == null) {
      throw new IllegalArgumentException("No adapter for " + type);
    }
    return (TypeAdapter2<T>) adapter;
  }

  /**
   * Writes the value's properties, each as a name and a value.
   */
  @SuppressWarnings("unchecked")
  public void writeProperties(Object value, BiConsumer<String, String> out) {
    ((TypeAdapter2<Object>) getAdapter(value.getClass())).writeProperties(out::accept, "", value);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private TypeAdapter2<?> builtIn(Type type, Set<? extends Annotation> annotations) {
    Class<?> raw = GsonTypes.getRawType(type);
    if (raw == String.class) {
      return new ValueAdapter<>(Function.identity());
    } else if (raw == Boolean.class || raw == boolean.class) {
      return new ValueAdapter<>(Boolean::valueOf);
    } else if (raw == Integer.class || raw == int.class) {
      return new ValueAdapter<>(Integer::valueOf);
    } else if (raw == Long.class || raw == long.class) {
      return new ValueAdapter<>(Long::valueOf);
    } else if (raw == Path.class) {
      return new ValueAdapter<>(Paths::get);
    } else if (raw == File.class) {
      return new ValueAdapter<>(File::new);
    } else if (raw.isEnum()) {
      return new EnumAdapter(raw);
    } else if (raw == List.class && type instanceof ParameterizedType) {
      char delimiter = ',';
      for (Annotation annotation : annotations) {
        if (annotation instanceof ListDelimiter) {
          delimiter = ((ListDelimiter) annotation).value();
        }
      }
      return new ListAdapter<>(getAdapter(((ParameterizedType) type).getActualTypeArguments()[0], Collections.<Annotation>emptySet()), delimiter);
    }
    try {
      // a settings class hands out its own adapter
      Method typeAdapter = raw.getMethod("typeAdapter", Gson2.class);
      if (Modifier.isStatic(typeAdapter.getModifiers())) {
        return (TypeAdapter2<?>) typeAdapter.invoke(null, this);
      }
    } catch (NoSuchMethodException e) {
      // no adapter of its own
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot create the adapter of " + type, e);
    }
    return null;
  }

  private static class ValueAdapter<T> extends TypeAdapter2<T> {
    private final Function<String, T> parser;

    ValueAdapter(Function<String, T> parser) {
      this.parser = parser;
    }

    @Override
    public void writeProperties(PropertiesWriter out, String basePropertyName, T value) {
      if (value != null) {
        out.setProperty(basePropertyName, value.toString());
      }
    }

    @Override
    public T readProperties(PropertiesReader in, String basePropertyName) {
      String value = in.getProperty(basePropertyName);
      return value == null ? null : parser.apply(value);
    }
  }

  private static class ListAdapter<T> extends TypeAdapter2<List<T>> {
    private final TypeAdapter2<T> itemAdapter;
    private final char delimiter;

    ListAdapter(TypeAdapter2<T> itemAdapter, char delimiter) {
      this.itemAdapter = itemAdapter;
      this.delimiter = delimiter;
    }

    @Override
    public void writeProperties(PropertiesWriter out, String basePropertyName, List<T> value) {
      if (value != null) {
        List<String> items = new ArrayList<>();
        for (T item : value) {
          itemAdapter.writeProperties((name, itemValue) -> items.add(itemValue), basePropertyName, item);
        }
        out.setProperty(basePropertyName, String.join(String.valueOf(delimiter), items));
      }
    }

    @Override
    public List<T> readProperties(PropertiesReader in, String basePropertyName) {
      String value = in.getProperty(basePropertyName);
      if (value == null) {
        return null;
      }
      List<T> result = new ArrayList<>();
      for (String item : value.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(value.split(java.util.regex.Pattern.quote(String.valueOf(delimiter))))) {
        result.add(itemAdapter.readProperties(name -> item, basePropertyName));
      }
      return result;
    }
  }

  public static class Builder {
    private final List<TypeAdapter2.Factory> factories = new ArrayList<>();
    private final Map<Type, TypeAdapter2<?>> adapters = new HashMap<>();

    public Builder registerTypeAdapterFactory(TypeAdapter2.Factory factory) {
      factories.add(factory);
      return this;
    }

    public Builder registerTypeAdapter(Type type, TypeAdapter2<?> adapter) {
      adapters.put(type, adapter);
      return this;
    }

    public Gson2 build() {
      return new Gson2(new ArrayList<>(factories), new HashMap<>(adapters));
    }
  }
}
