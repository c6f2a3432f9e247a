/*
 * Reads and writes device details (adb path, device, density, ABIs and version) as named
 * properties, and builds a DeviceArgumentsImpl on read. The nested adapter resolves one adapter
 * per field when it is constructed. After that, read and write walk the fields in the same order
 * and under the same keys.
 */
package com.talnolio.jrebel.android.studio;

import java.nio.file.Path;
import java.util.List;

final class DeviceArgumentsImpl extends DeviceArgumentsBase {

  DeviceArgumentsImpl(Path adbExecutable, String device, Integer deviceDensity, List<String> deviceAbis, String deviceVersion) {
    super(adbExecutable, device, deviceDensity, deviceAbis, deviceVersion);
  }

  public static final class DeviceArgumentsTypeAdapter extends TypeAdapterBase {

    private final TypeAdapter2<Path> adbExecutableAdapter;
    private final TypeAdapter2<String> deviceAdapter;
    private final TypeAdapter2<Integer> deviceDensityAdapter;
    private final TypeAdapter2<List<String>> deviceAbisAdapter;
    private final TypeAdapter2<String> deviceVersionAdapter;

    public DeviceArgumentsTypeAdapter(Gson2 gson) {
      this.adbExecutableAdapter = gson.getAdapter(Path.class);
      this.deviceAdapter = gson.getAdapter(String.class);
      this.deviceDensityAdapter = gson.getAdapter(Integer.class);
      // The ABI list goes through adapterFor because a Class literal cannot express List<String>;
      // the accessor's generic return type carries the element type and any qualifier annotations.
      this.deviceAbisAdapter = adapterFor(gson, "deviceAbis", null);
      this.deviceVersionAdapter = gson.getAdapter(String.class);
    }

    public DeviceInfo read(PropertiesReader reader) {
      Path adbExecutable = this.adbExecutableAdapter.read(reader, "adbExecutable");
      String device = this.deviceAdapter.read(reader, "device");
      Integer deviceDensity = this.deviceDensityAdapter.read(reader, "deviceDensity");
      List<String> deviceAbis = this.deviceAbisAdapter.read(reader, "deviceAbis");
      String deviceVersion = this.deviceVersionAdapter.read(reader, "deviceVersion");
      return new DeviceArgumentsImpl(adbExecutable, device, deviceDensity, deviceAbis, deviceVersion);
    }

    /**
     * Every field is passed to its adapter without a null check, so what happens to a null value
     * is up to that field's adapter.
     */
    public void write(PropertiesWriter writer, DeviceInfo value) {
      this.adbExecutableAdapter.write(writer, "adbExecutable", value.adbExecutable());
      this.deviceAdapter.write(writer, "device", value.device());
      this.deviceDensityAdapter.write(writer, "deviceDensity", value.deviceDensity());
      this.deviceAbisAdapter.write(writer, "deviceAbis", value.deviceAbis());
      this.deviceVersionAdapter.write(writer, "deviceVersion", value.deviceVersion());
    }

    // Looks up the adapter for the accessor's return type, keeping its qualifier annotations.
    private TypeAdapter2 adapterFor(Gson2 gson, String name, java.lang.reflect.Type type) {
      try {
        // Reflects on the accessor declared on DeviceInfo itself, so a renamed accessor fails
        // while the adapter is built, through the RuntimeException below.
        java.lang.reflect.Method method = DeviceInfo.class.getDeclaredMethod(name);
        java.util.Set<java.lang.annotation.Annotation> annotations = new java.util.LinkedHashSet();
        for (java.lang.annotation.Annotation annotation : method.getAnnotations()) {
          // Keeps only annotations whose own type carries ConfigAnnotation; the LinkedHashSet
          // preserves declaration order and drops repeats.
          if (annotation.annotationType().isAnnotationPresent(ConfigAnnotation.class)) {
            annotations.add(annotation);
          }
        }
        java.lang.reflect.Type receiverType = method.getGenericReturnType();
        // The only call here passes null, so the accessor's return type is used unchanged; a
        // non-null type would be combined with the raw type of a parameterized return or replace a
        // type-variable return.
        if (type != null) {
          if (receiverType instanceof java.lang.reflect.ParameterizedType) {
            receiverType = GsonTypes.newParameterizedType(((java.lang.reflect.ParameterizedType) receiverType).getRawType(),
                type);
          } else if (receiverType instanceof java.lang.reflect.TypeVariable) {
            receiverType = type;
          }
        }
        return gson.getAdapter(receiverType, annotations);
      } catch (java.lang.NoSuchMethodException impossible) {
        throw new java.lang.RuntimeException("No method named " + name, impossible);
      }
    }

    @Override
    public Object readValue(PropertiesReader reader) {
      return read(reader);
    }

    @Override
    public void writeValue(PropertiesWriter writer, Object value) {
      // Throws ClassCastException if value is not a DeviceInfo.
      write(writer, (DeviceInfo) value);
    }
  }
}
