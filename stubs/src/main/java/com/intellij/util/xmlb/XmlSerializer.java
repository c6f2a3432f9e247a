package com.intellij.util.xmlb;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.List;

import org.jdom.Element;

/**
 * Stand-in for IntelliJ IDEA's XmlSerializer: a bean's String and primitive properties (getter and setter) as
 * {@code <option name="..." value="..."/>} elements, as IDEA writes them.
 */
public class XmlSerializer {
  public static Element serialize(Object bean) {
    Element element = new Element(bean.getClass().getSimpleName());
    try {
      for (PropertyDescriptor p : properties(bean.getClass())) {
        Object value = p.getReadMethod().invoke(bean);
        if (value != null) element.addContent(new Element("option").setAttribute("name", p.getName()).setAttribute("value", value.toString()));
      }
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    return element;
  }

  @SuppressWarnings("unchecked")
  public static void deserializeInto(Object bean, Element element) {
    try {
      for (Element option : (List<Element>) element.getChildren("option")) {
        for (PropertyDescriptor p : properties(bean.getClass())) {
          if (!p.getName().equals(option.getAttributeValue("name"))) continue;
          String value = option.getAttributeValue("value");
          Class<?> type = p.getPropertyType();
          p.getWriteMethod().invoke(bean, type == String.class ? value : type == boolean.class ? Boolean.valueOf(value)
              : type == int.class ? Integer.valueOf(value) : Long.valueOf(value));
        }
      }
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static PropertyDescriptor[] properties(Class<?> type) throws Exception {
    List<PropertyDescriptor> result = new java.util.ArrayList<PropertyDescriptor>();
    for (PropertyDescriptor p : Introspector.getBeanInfo(type, Object.class).getPropertyDescriptors()) {
      Class<?> t = p.getPropertyType();
      if (p.getReadMethod() != null && p.getWriteMethod() != null
          && (t == String.class || t == boolean.class || t == int.class || t == long.class)) result.add(p);
    }
    return result.toArray(new PropertyDescriptor[0]);
  }
}
