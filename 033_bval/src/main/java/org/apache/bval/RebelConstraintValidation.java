package org.apache.bval;

import java.lang.annotation.Annotation;

import javax.validation.metadata.ConstraintDescriptor;

/**
 * A constraint validation as MetaBeanCacheHelper sees it: its annotation and the constraints it is composed of.
 * BValPlugin adds it to BVal's ConstraintValidation.
 */
public interface RebelConstraintValidation<T extends Annotation> extends ConstraintDescriptor<T> {
}
