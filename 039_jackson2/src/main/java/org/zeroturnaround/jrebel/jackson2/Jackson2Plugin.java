/*
 * Wires this plugin into JRebel. preinit registers one bytecode processor per Jackson class name,
 * covering databind caches, type handling and the Afterburner code generators, all against the
 * class loader that loaded this plugin. checkDependencies turns the plugin on only when the
 * ObjectMapper class resource can be found. The remaining methods supply the plugin's identity and
 * its description text. One more processor, for the core BufferRecyclers class, is registered only
 * when the test-hack configuration flag is on.
 */
package org.zeroturnaround.jrebel.jackson2;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.jackson2.afterburner.cbp.CreatorOptimizerCBP;
import org.zeroturnaround.jrebel.jackson2.afterburner.cbp.DeserializerModifierCBP;
import org.zeroturnaround.jrebel.jackson2.afterburner.cbp.MyClassLoaderCBP;
import org.zeroturnaround.jrebel.jackson2.afterburner.cbp.PropertyAccessorCollectorCBP;
import org.zeroturnaround.jrebel.jackson2.afterburner.cbp.PropertyMutatorCollectorCBP;
import org.zeroturnaround.jrebel.jackson2.afterburner.cbp.SerializerModifierCBP;
import org.zeroturnaround.jrebel.jackson2.cbp.BufferRecyclersCBP;
import org.zeroturnaround.jrebel.jackson2.cbp.ClassUtilCBP;
import org.zeroturnaround.jrebel.jackson2.cbp.ObjectMapperCBP;
import org.zeroturnaround.jrebel.jackson2.cbp.ReadOnlyClassToSerializerMap2CBP;
import org.zeroturnaround.jrebel.jackson2.cbp.SerializerCache2CBP;
import org.zeroturnaround.jrebel.jackson2.cbp.StdDeserializerProviderCBP;
import org.zeroturnaround.jrebel.jackson2.cbp.TypeFactoryCBP;
import org.zeroturnaround.jrebel.jackson2.cbp.UnwrappingBeanPropertyWriterCBP;

public class Jackson2Plugin implements Plugin {

  /**
   * Same text as the logger name hard-coded into the jrLogger fields that the Afterburner
   * processors inject.
   */
  public static final String LOGGER_PRODUCT_PREFIX = "Jackson2";

  /**
   * Read once, when the class initialises, so a later change to the rebel.enable_test_hacks
   * setting does not change what preinit registers.
   */
  private static final boolean TEST_MODE = ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks");

  public void preinit() {
    ClassLoader cl = getClass().getClassLoader();
    Integration integration = IntegrationFactory.getInstance();

    integration.addIntegrationProcessor(cl, "com.fasterxml.jackson.databind.ser.impl.ReadOnlyClassToSerializerMap",
        new ReadOnlyClassToSerializerMap2CBP());

    integration.addIntegrationProcessor(cl, "com.fasterxml.jackson.databind.ser.SerializerCache",
        new SerializerCache2CBP());

    integration.addIntegrationProcessor(cl, "com.fasterxml.jackson.databind.ObjectMapper", new ObjectMapperCBP(true));

    integration.addIntegrationProcessor(cl, "com.fasterxml.jackson.databind.deser.DeserializerCache",
        new StdDeserializerProviderCBP());

    integration.addIntegrationProcessor(cl, "com.fasterxml.jackson.databind.ser.impl.UnwrappingBeanPropertyWriter",
        new UnwrappingBeanPropertyWriterCBP());

    integration.addIntegrationProcessor(cl, "com.fasterxml.jackson.databind.util.ClassUtil", new ClassUtilCBP());

    integration.addIntegrationProcessor(cl, "com.fasterxml.jackson.databind.type.TypeFactory", new TypeFactoryCBP());

    // The processors from here on name classes in the Afterburner module; each of the shown ones
    // picks its rewrite by checking whether Jackson is 2.6 or newer.
    integration.addIntegrationProcessor(cl, "com.fasterxml.jackson.module.afterburner.ser.PropertyAccessorCollector",
        new PropertyAccessorCollectorCBP());

    integration.addIntegrationProcessor(cl, "com.fasterxml.jackson.module.afterburner.deser.PropertyMutatorCollector",
        new PropertyMutatorCollectorCBP());

    integration.addIntegrationProcessor(cl, "com.fasterxml.jackson.module.afterburner.deser.CreatorOptimizer",
        new CreatorOptimizerCBP());

    integration.addIntegrationProcessor(cl, "com.fasterxml.jackson.module.afterburner.ser.SerializerModifier",
        new SerializerModifierCBP());

    integration.addIntegrationProcessor(cl, "com.fasterxml.jackson.module.afterburner.deser.DeserializerModifier",
        new DeserializerModifierCBP());

    integration.addIntegrationProcessor(cl, "com.fasterxml.jackson.module.afterburner.util.MyClassLoader",
        new MyClassLoaderCBP());

    // Outside test mode, BufferRecyclers is never given a processor.
    if (TEST_MODE) {
      integration.addIntegrationProcessor(cl, "com.fasterxml.jackson.core.util.BufferRecyclers",
          new BufferRecyclersCBP());
    }
  }

  /**
   * Checks only for the ObjectMapper class resource, so the plugin applies whenever
   * jackson-databind is visible, whether or not Afterburner is present.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    return crs.getClassResource("com.fasterxml.jackson.databind.ObjectMapper") != null;
  }

  public String getId() {
    return "jackson2_plugin";
  }

  public String getName() {
    return "Jackson 2.x plugin";
  }

  /**
   * Returned as HTML list items; the apostrophe is written as a Unicode escape for a typographic
   * quote.
   */
  public String getDescription() {
    return "<li>Makes Jackson pick up changes (including changed annotations) to classes that it serializes to JSON or " +
    "deserializes from JSON. Does this by clearing JSON (de)serializer caches for changed classes.</li>" +
    "<li><em>Limitations: </em>Only serializer caches are updated. Doesn\u2019t update de-serializer caches.</li>";
  }

  /**
   * No author or website is supplied; both getters return null.
   */
  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }
}
