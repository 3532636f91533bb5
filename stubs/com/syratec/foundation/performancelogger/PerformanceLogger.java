/*
 * Stand-in for the company's foundation library, which no registry serves.
 * Only marks the classes whose calls the library times; this stand-in times nothing.
 */
package com.syratec.foundation.performancelogger;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface PerformanceLogger {
}
