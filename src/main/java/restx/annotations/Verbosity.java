/*
 * Runtime-retained method annotation carrying a RestxLogLevel, so reflection can read the
 * verbosity declared on a method.
 */
package restx.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import restx.RestxLogLevel;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Verbosity {
    RestxLogLevel value();
}
