/*
 * Evicts cached MetaBeans affected by reloaded classes: removeDirtyClasses takes the reloaded
 * classes reported for this helper, separates out constraint annotation types, and marks each
 * cached MetaBean whose bean class is or extends a reloaded class, or whose property validations
 * use a reloaded constraint directly or as a composing constraint. Marked beans are removed only
 * after the scan. The method is synchronized, so calls on one helper run one at a time.
 */
package org.apache.bval;

import java.lang.annotation.Annotation;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.validation.Constraint;
import javax.validation.metadata.ConstraintDescriptor;

import org.apache.bval.model.MetaBean;
import org.apache.bval.model.MetaProperty;
import org.apache.bval.model.Validation;
import org.zeroturnaround.javarebel.reloadinfo.ReloadedClassCollector;

/**
 * Helper that evicts from the MetaBeanCache all MetaBeans linked to beans or annotations
 * which classes have been redefined since the last removal. 
 */
public class MetaBeanCacheHelper {
   private final MetaBeanCache cache;

   public MetaBeanCacheHelper(MetaBeanCache cache) {
      this.cache = cache;
      //register this helper with the reloaded class collector
      ReloadedClassCollector.getReloadedClasses(this);
   }

   public synchronized void removeDirtyClasses() {
      Set<Class<?>> dirtyClasses = ReloadedClassCollector.getReloadedClasses(this).keySet();
      // An empty set means nothing was reloaded, so the scan is skipped.
      if (dirtyClasses.size() == 0) return;

      //reloaded constraint annotations are checked against the validations instead of the bean classes
      Set<Class<?>> dirtyAnnotations = new HashSet<Class<?>>();
      // The explicit iterator lets it.remove drop constraint annotations during iteration; a
      // for-each loop removing from the set would throw ConcurrentModificationException.
      for (Iterator<Class<?>> it = dirtyClasses.iterator(); it.hasNext();) {
         Class<?> klass = it.next();
         // Only annotation types meta-annotated with @Constraint move; other annotations stay in
         // dirtyClasses.
         if (klass.isAnnotation() && klass.getAnnotation(Constraint.class) != null) {
            it.remove();
            dirtyAnnotations.add(klass);
         }
      }

      // Removal is deferred so cacheById is not changed while it is iterated, and the Set removes
      // a bean matched several ways only once.
      Set<MetaBean> markedForRemoval = new HashSet<MetaBean>();
      //search for dirty metabeans
      for (MetaBean metaBean : cache.cacheById.values()) {
         for (Class<?> c : dirtyClasses) {
            // For example, if interface Named was reloaded and Person implements Named, Person's
            // MetaBean is marked.
            if (c.isAssignableFrom(metaBean.getBeanClass())) {
               markedForRemoval.add(metaBean);
            }
         }
// The labeled break leaves both loops at the first dirty annotation.
search:  for (MetaProperty metaProperty : metaBean.getProperties()) {
            for (Validation validation : metaProperty.getValidations()) {
               if (validation instanceof RebelConstraintValidation) {
                  RebelConstraintValidation<?> cValidation = (RebelConstraintValidation<?>) validation;
                  Class<? extends Annotation> annotation = cValidation.getAnnotation().annotationType();
                  if (dirtyAnnotations.contains(annotation)) {
                     markedForRemoval.add(metaBean);
                     break search;
                  } else if (cValidation.getComposingConstraints() != null) {
                     for (ConstraintDescriptor<?> descriptor : cValidation.getComposingConstraints()) {
                        Class<? extends Annotation> cAnnotation = descriptor.getAnnotation().annotationType();
                        if (dirtyAnnotations.contains(cAnnotation)) {
                           markedForRemoval.add(metaBean);
                           break search;
                        }
                     }
                  }
               }
            }
         }
      }

      for (MetaBean mb : markedForRemoval) {
         cache.removeFromCache(mb);
      }

      dirtyAnnotations.clear();
      // Clearing the key set from the collector marks these classes as handled.
      dirtyClasses.clear();
   }
}
