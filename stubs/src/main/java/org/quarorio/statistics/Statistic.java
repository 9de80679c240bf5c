/* Stand-in for the statistics library's Statistic: marks a method whose result is a named statistic. */
package org.quarorio.statistics;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that returns a statistic value.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Statistic {

  String name();

  String[] tags() default {};
}
