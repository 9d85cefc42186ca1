/*
 * Stand-in for com.google.firebase.database.IgnoreExtraProperties (firebase-database, not served by
 * any registry here): keys without a matching property are skipped without a warning.
 */
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IgnoreExtraProperties {
}
