/*
 * Marks methods or fields with a fallback value per primitive type, plus a String. The marker is
 * kept at run time, so these defaults can be read by reflection.
 */
package org.dorridex.annotate;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = { ElementType.METHOD, ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface AutoBond {
	// base property type
	public String defaultString() default "";

	public int defaultInt() default 0;

	public boolean defaultBoolean() default false;

	public double defaultDouble() default 0d;

	public float defaultFloat() default 0f;

	public long defaultLong() default 0L;

	public byte defaultByte() default 0;

	// The char default is a single space, not the zero character.
	public char defaultChar() default ' ';

	public short defaultShort() default 0;
}
