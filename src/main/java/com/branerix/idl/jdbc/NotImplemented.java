package com.branerix.idl.jdbc;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Document methods that should be implemented but are not.
 */
@Retention(RetentionPolicy.SOURCE)
@Documented
@Target(value = { ElementType.METHOD })
public @interface NotImplemented {

	// Free text for the marker. SOURCE retention means the annotation is gone after compilation
	// and cannot be seen by reflection.
	String note() default "";

}
