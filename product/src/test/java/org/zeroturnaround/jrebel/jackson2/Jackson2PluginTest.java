package org.zeroturnaround.jrebel.jackson2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.InputStream;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.bytecode.AnnotationsAttribute;
import org.zeroturnaround.bundled.javassist.bytecode.annotation.Annotation;
import org.zeroturnaround.bundled.javassist.bytecode.annotation.StringMemberValue;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.plugins.AgentRun;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.afterburner.AfterburnerModule;

class Jackson2PluginTest {

  public static class Bean {
    @JsonProperty("a")
    public int value = 1;
  }

  /** Bean's class file with the property renamed, as if it had been edited and compiled. */
  static byte[] renamed(String name) throws Exception {
    ClassPool cp = new ClassPool(true);
    CtClass ctClass;
    try (InputStream in = Bean.class.getResourceAsStream("Jackson2PluginTest$Bean.class")) {
      ctClass = cp.makeClass(in);
    }
    AnnotationsAttribute attribute = (AnnotationsAttribute) ctClass.getField("value").getFieldInfo().getAttribute(AnnotationsAttribute.visibleTag);
    Annotation property = attribute.getAnnotation(JsonProperty.class.getName());
    property.addMemberValue("value", new StringMemberValue(name, ctClass.getClassFile().getConstPool()));
    attribute.setAnnotation(property);
    return ctClass.toBytecode();
  }

  public static void main(String[] args) throws Exception {
    ObjectMapper mapper = new ObjectMapper();
    if (Boolean.getBoolean("afterburner")) mapper.registerModule(new AfterburnerModule());
    System.out.println(mapper.writeValueAsString(new Bean()) + " " + mapper.readValue("{\"a\":2}", Bean.class).value);
    IntegrationFactory.getInstance().redefineReloadableClass(Bean.class, renamed("b"));
    System.out.println(mapper.writeValueAsString(new Bean()) + " " + mapper.readValue("{\"b\":3}", Bean.class).value);
  }

  @Test
  void serializationFollowsTheReloadedClass() throws Exception {
    List<String> lines = AgentRun.run(Jackson2PluginTest.class, AgentRun.agent(Jackson2Plugin.class));
    assertEquals(List.of("{\"a\":1} 2", "{\"b\":1} 3"), lines.subList(1, lines.size()));
  }

  @Test
  void withAfterburner() throws Exception {
    List<String> lines = AgentRun.run(Jackson2PluginTest.class, "-Dafterburner=true", AgentRun.agent(Jackson2Plugin.class));
    assertEquals(List.of("{\"a\":1} 2", "{\"b\":1} 3"), lines.subList(1, lines.size()));
  }

  @Test
  void notLoadedWithoutJackson() {
    assertFalse(new Jackson2Plugin().checkDependencies(null, AgentRun.resources(ClassLoader.getPlatformClassLoader())));
  }
}
