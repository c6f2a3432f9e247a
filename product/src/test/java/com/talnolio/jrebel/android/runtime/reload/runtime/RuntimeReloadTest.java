package com.talnolio.jrebel.android.runtime.reload.runtime;

import static java.lang.reflect.Modifier.*;
import static org.junit.jupiter.api.Assertions.*;

import com.talnolio.jrebel.android.ClassNameNormalizer;
import com.talnolio.jrebel.android.OwnerResolver;
import com.talnolio.jrebel.android.SelectorTable;
import com.talnolio.jrebel.android.runtime.classinfo.ClassInfoRegistryClient;
import com.talnolio.jrebel.android.runtime.classinfo.SharedClassInfoHandler;
import com.talnolio.jrebel.android.runtime.constructors.ConstructorHelper;
import com.talnolio.jrebel.android.runtime.json.classinfo.ConstructorCacheEntry;
import com.talnolio.jrebel.android.runtime.json.ReloadMetadata;
import com.talnolio.jrebel.android.runtime.json.classinfo.RuntimeClassInfoWrapper;
import com.talnolio.jrebel.android.runtime.json.reflection.FieldWrapper;
import com.talnolio.jrebel.android.runtime.json.reflection.MethodWrapper;
import com.talnolio.jrebel.android.runtime.json.reflection.ReflectionInfo;
import com.talnolio.jrebel.android.runtime.json.reflection.annotation.AnnotationInfo;
import com.talnolio.jrebel.android.runtime.json.reflection.annotation.ValueFactory;
import com.talnolio.jrebel.android.runtime.reload.enumreload.EnumUtil;
import com.talnolio.jrebel.android.runtime.reload.runtime.reflection.MethodInvoker;
import com.talnolio.jrebel.android.runtime.reload.runtime.reflection.ReflectionClassHelper;
import com.talnolio.jrebel.android.runtime.reload.runtime.reflection.ReflectionFieldHelper;
import com.talnolio.jrebel.android.runtime.reload.runtime.reflection.ReflectionGenericHelper;
import com.talnolio.jrebel.android.runtime.reload.runtime.reflection.ReflectionMethodHelper;
import com.talnolio.jrebel.android.runtime.reload.runtime.reflection.annotation.ReflectionAnnotationHelper;
import com.talnolio.jrebel.android.runtime.runtime.util.Type;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The runtime on a class and its reloaded version. The reload engine is not used here, so version 1
 * is written by hand as the engine writes it: the "$$M$1" class holds the added members, an added instance
 * method takes the instance first, and the class info lists the current members.
 */
public class RuntimeReloadTest {

  private static final String RUN_DESC = "(I[[Ljava/lang/String;JLjava/util/List;)[B";
  private static int runSelector;

  public static class Greeter {
    public String name = "ada";
    public String nickname = "a";
    private final JrFields fields = new JrFields();

    // the engine's accessor for the fields that reloads add
    JrFields __JR_FIELDS__$com$talnolio$jrebel$android$runtime$reload$runtime$RuntimeReloadTest$Greeter() {
      return fields;
    }

    public String hello() {
      return "hello " + name;
    }
  }

  public static class Greeter$$M$1 {
    public int visits; // added field; its value lives in the instance's JrFields

    public static String shout(Greeter self) {
      return self.hello().toUpperCase();
    }

    public static String greetAll(Greeter self, List<String> names) {
      return self.hello() + names;
    }
  }

  public static class Greeter$$M$2 {
    public int visits;

    public static String shout(Greeter self) {
      return self.hello().toUpperCase() + "!";
    }
  }

  @Retention(RetentionPolicy.RUNTIME)
  public @interface Tag {
    String value();

    int weight() default 5;
  }

  public enum Color { RED, GREEN }

  public static class Color$$M$1 {
    public static final Color BLUE = newConstant();
  }

  @BeforeAll
  static void firstReload() throws Exception {
    RebelClassLoaderUtil.registerRebelClassLoader(Greeter.class.getClassLoader());
    ReflectionClassHelper.setJRebelClassLoader(Greeter.class.getClassLoader());
    reload(1);
  }

  // the service sends the current class infos of Greeter (at the given version) and Color
  private static void reload(int greeterVersion) throws Exception {
    ReflectionInfo greeter = new ReflectionInfo();
    greeter.getDeclaredMethods().add(method("hello", true));
    greeter.getDeclaredMethods().add(method("shout", false));
    greeter.getDeclaredFields().add(new FieldWrapper("name", "java.lang.String", true, PUBLIC, Greeter.class.getName(), null));
    greeter.getDeclaredFields().add(new FieldWrapper("visits", "I", false, PUBLIC, Greeter.class.getName(), null));
    AnnotationInfo tag = AnnotationInfo.newInfo(Type.getDescriptor(Tag.class));
    tag.setValue("value", ValueFactory.newValue("v1"));
    greeter.getAnnotations().add(tag);
    ReflectionInfo color = new ReflectionInfo();
    for (String name : new String[] {"RED", "GREEN", "BLUE"}) {
      color.getDeclaredFields().add(new FieldWrapper(name, Color.class.getName(), !name.equals("BLUE"), PUBLIC | STATIC | FINAL, Color.class.getName(), null));
    }
    SharedClassInfoHandler handler = new SharedClassInfoHandler();
    handler.name = String.valueOf(greeterVersion);
    handler.classIndices = new HashMap<>();
    handler.signatureIndices = new HashMap<>();
    handler.constructorCache = new HashMap<>();
    // selectors the service numbered while instrumenting
    SelectorTable selectors = new SelectorTable(handler.signatureIndices);
    OwnerResolver strings = new OwnerResolver(handler.classIndices);
    selectors.indexOf("hello", "()Ljava/lang/String;", strings);
    runSelector = selectors.indexOf("run", RUN_DESC, strings);
    // constructors and the this() or super() call each makes now
    handler.constructorCache.put(0, new ConstructorCacheEntry("(Ljava/lang/String;)V", "Greeter", true, 1, PUBLIC));
    handler.constructorCache.put(1, new ConstructorCacheEntry("()V", "Greeter"));
    handler.constructorCache.put(2, new ConstructorCacheEntry("(I)V", "Greeter", false, 3, PUBLIC));
    handler.constructorCache.put(3, new ConstructorCacheEntry("(J)V", "Greeter", false, -1, PUBLIC));
    handler.constructorCache.put(4, new ConstructorCacheEntry("(Z)V", "Child", false, 3, PUBLIC));
    handler.putWrapper(Greeter.class.getName(), info(Greeter.class, greeter, greeterVersion));
    handler.putWrapper(Color.class.getName(), info(Color.class, color, 1));

    // the metadata travels to the device as the service writes it
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ReloadMetadata.from(handler).write(bytes);
    SharedClassInfoHandler received = ReloadMetadata.read(new ByteArrayInputStream(bytes.toByteArray())).getInfo();
    ClassInfoRegistryClient.getInstance().update(received, Greeter.class.getClassLoader());
  }

  @Test
  void methodAddedByReloadIsSeenByGetMethodsAndInvoked() throws Exception {
    Method shout = shout();
    assertEquals(0, ReflectionMethodHelper.getParameterTypes(shout).length);
    assertEquals(Greeter.class, ReflectionMethodHelper.getDeclaringClass(shout));
    assertEquals("HELLO ADA", MethodInvoker.invoke(shout, new Greeter(), new Object[0]));
  }

  @Test
  void nextReloadReplacesTheVersionInUse() throws Exception {
    reload(2);
    try {
      assertEquals("HELLO ADA!", MethodInvoker.invoke(shout(), new Greeter(), new Object[0]));
    } finally {
      reload(1);
    }
  }

  @Test
  void addedMethodsGenericParameterTypesLeaveOutTheInstance() throws Exception {
    Method greetAll = Greeter$$M$1.class.getMethod("greetAll", Greeter.class, List.class);
    assertEquals("java.util.List<java.lang.String>", ReflectionGenericHelper.getGenericParameterTypes(greetAll)[0].getTypeName());
  }

  @Test
  void aSuperCallThrowsTheExceptionOfTheSuperMethod() {
    // a reloaded class's super.get(5) runs the superclass's method
    assertThrows(IndexOutOfBoundsException.class,
        () -> ReflectionMethodHelper.callSuper(new java.util.ArrayList<String>() {}, new Object[] {5}, "get", "(I)Ljava/lang/Object;"));
  }

  private static Method shout() {
    return Arrays.stream(ReflectionMethodHelper.getMethods(Greeter.class))
        .filter(m -> ReflectionMethodHelper.getName(m).equals("shout")).findFirst().orElseThrow();
  }

  @Test
  void removedFieldIsGoneAndAddedFieldKeepsItsValue() throws Exception {
    Field[] fields = ReflectionFieldHelper.getDeclaredFields(Greeter.class);
    assertEquals(Arrays.asList("name", "visits"), Arrays.stream(fields).map(Field::getName).toList());
    assertThrows(NoSuchFieldException.class, () -> ReflectionFieldHelper.getDeclaredField(Greeter.class, "nickname"));

    Greeter greeter = new Greeter();
    ReflectionFieldHelper.set(fields[1], greeter, 3);
    assertEquals(3, ReflectionFieldHelper.get(fields[1], greeter));
    assertEquals(0, ReflectionFieldHelper.get(fields[1], new Greeter()));
  }

  @Test
  void annotationAddedByReloadWithItsDefault() {
    Tag tag = (Tag) ReflectionAnnotationHelper.getAnnotation(Greeter.class, Tag.class);
    assertEquals("v1", tag.value());
    assertEquals(5, tag.weight());
  }

  @Test
  void enumConstantAddedByReload() {
    assertSame(Color$$M$1.BLUE, EnumUtil.valueOf(Color.class, "BLUE"));
    assertSame(Color.RED, EnumUtil.valueOf(Color.class, "RED"));
  }

  @Test
  void selectorsNumberedByTheServiceResolveOnTheDevice() {
    SelectorTable device = ClassNameNormalizer.getSelectorTable();
    assertEquals(runSelector, device.indexOf("run", RUN_DESC, ClassNameNormalizer.getOwnerResolver()));
    assertEquals("run", ClassNameNormalizer.getInstance().getMethodName(runSelector, ClassNameNormalizer.getDefaultContext()));
    assertEquals(RUN_DESC, ClassNameNormalizer.getInstance().getMethodDescriptor(runSelector, ClassNameNormalizer.getDefaultContext()));
  }

  @Test
  void constructorCallsResolveToTheOriginalOrANewConstructor() {
    assertEquals(1, ConstructorHelper.getSuperOrThisConstructorIndex(0));
    assertEquals(ConstructorHelper.NEW_THIS_CONSTRUCTOR_INDEX, ConstructorHelper.getSuperOrThisConstructorIndex(2));
    assertEquals(ConstructorHelper.NEW_SUPER_CONSTRUCTOR_INDEX, ConstructorHelper.getSuperOrThisConstructorIndex(4));
  }

  private static MethodWrapper method(String name, boolean original) {
    return new MethodWrapper(name, "java.lang.String", new String[0], "()Ljava/lang/String;", new String[0], PUBLIC, original,
        Greeter.class.getName(), null, null);
  }

  private static RuntimeClassInfoWrapper info(Class<?> c, ReflectionInfo reflection, int version) {
    return new RuntimeClassInfoWrapper(c.getModifiers(), c.getName(), version, false, false, false, reflection, "java.lang.Object",
        new String[0], new HashMap<>(), null, null);
  }

  // the engine creates an added constant through the enum's rewritten constructor; plain Java can't, so allocate one
  private static Color newConstant() {
    try {
      Field unsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
      unsafe.setAccessible(true);
      return (Color) ((sun.misc.Unsafe) unsafe.get(null)).allocateInstance(Color.class);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
