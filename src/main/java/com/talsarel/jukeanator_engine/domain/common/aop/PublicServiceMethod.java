package com.talsarel.jukeanator_engine.domain.common.aop;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/*
 * Annotation used to flag all methods that are considered public to clients. 
 */
@Target(ElementType.METHOD )
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface PublicServiceMethod {
}
