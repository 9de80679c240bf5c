/* Stand-in for the statistics library's ContextChild: marks a field whose object is a child in the statistics context tree. */
package org.quarorio.context.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a child of the annotated object in the statistics context tree.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ContextChild {
}
