package org.zeroturnaround.javarebel.integration.bval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.TreeSet;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;
import javax.validation.Validation;
import javax.validation.constraints.NotNull;

import org.apache.bval.MetaBeanCache;
import org.apache.bval.MetaBeanManager;
import org.apache.bval.jsr303.ApacheFactoryContext;
import org.apache.bval.jsr303.ApacheValidationProvider;
import org.apache.bval.jsr303.ApacheValidatorFactory;
import org.apache.bval.model.MetaBean;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.plugins.AgentRun;

class BValPluginTest {

  public static class Person {
    @NotNull
    public String name;
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Constraint(validatedBy = CodeValidator.class)
  public @interface Code {
    String message() default "bad code";
    Class<?>[] groups() default {};
    Class<? extends Payload>[] payload() default {};
  }

  public static class CodeValidator implements ConstraintValidator<Code, String> {
    public void initialize(Code code) {
    }

    public boolean isValid(String value, ConstraintValidatorContext context) {
      return value != null && value.startsWith("C");
    }
  }

  public static class Order {
    @Code
    public String code;
  }

  public static void main(String[] args) throws Exception {
    ApacheValidatorFactory factory = (ApacheValidatorFactory) Validation.byProvider(ApacheValidationProvider.class).configure().ignoreXmlConfiguration().buildValidatorFactory();
    ApacheFactoryContext context = factory.usingContext();
    context.getValidator().validate(new Person());
    System.out.println("violations " + context.getValidator().validate(new Order()).size());
    MetaBeanCache cache = ((MetaBeanManager) context.getMetaBeanFinder()).getCache();
    System.out.println("cached " + cached(cache));
    AgentRun.reload(Person.class);
    cache.findForClass(Object.class);
    System.out.println("person reloaded " + cached(cache));
    AgentRun.reload(Code.class);
    cache.findForClass(Object.class);
    System.out.println("constraint reloaded " + cached(cache));
  }

  private static String cached(MetaBeanCache cache) {
    TreeSet<String> names = new TreeSet<String>();
    for (MetaBean mb : cache.findAll().values()) {
      names.add(mb.getBeanClass().getSimpleName());
    }
    return names.toString();
  }

  @Test
  void reloadedBeanOrConstraintIsEvictedOthersKept() throws Exception {
    List<String> lines = AgentRun.run(BValPluginTest.class, AgentRun.agent(BValPlugin.class));
    assertEquals("violations 1", lines.get(1));
    assertEquals("cached [Order, Person]", lines.get(2));
    assertEquals("person reloaded [Order]", lines.get(3));
    assertEquals("constraint reloaded []", lines.get(4));
  }

  @Test
  void notLoadedWithoutBVal() {
    assertFalse(new BValPlugin().checkDependencies(null, AgentRun.resources(ClassLoader.getPlatformClassLoader())));
  }
}
