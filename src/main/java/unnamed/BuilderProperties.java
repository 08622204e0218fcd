package unnamed;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Builder naming options for a type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BuilderProperties {

    /**
     * Prefix to use for builder methods
     */
    String withPrefix() default "with";

    /**
     * Name of the method that builds the instance
     */
    String buildMethod() default "build";
}
