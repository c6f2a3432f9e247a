/*
 * Reads defaults straight from the annotation type by reflection and wraps each as Value around
 * ObjectValue inside a new AnnotationClassInfo, keyed by element name.
 */
package com.talnolio.jrebel.android.runtime.reload.runtime.reflection.annotation;

import com.talnolio.jrebel.android.runtime.json.reflection.annotation.AnnotationClassInfo;
import com.talnolio.jrebel.android.runtime.json.reflection.annotation.ObjectValue;
import com.talnolio.jrebel.android.runtime.json.reflection.annotation.Value;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates annotation class info from the default values of the annotation type
 * when no runtime class info is available for it.
 */
class AnnotationClassInfoFactory {

    public static AnnotationClassInfo newNotReloadableClassInfo(Class<? extends Annotation> type) {
        Map<String, Value> defaultValues = new HashMap<String, Value>();
        for (Method method : type.getMethods()) {
                String name = method.getName();
                // getDefaultValue is null for elements without a default and for the methods
                // inherited from Annotation, so only real defaults enter the map and other
                // elements are absent.
                Object value = method.getDefaultValue();
                if (value != null) {
                    defaultValues.put(name, new Value(new ObjectValue(value)));
                }
        }
        return new AnnotationClassInfo(defaultValues);
    }
}
