/*
 * Marks a field with the database column type it maps to, readable at runtime by reflection; TEXT
 * when no type is given.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.domain.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface DataType {

    String type() default "TEXT";
}
