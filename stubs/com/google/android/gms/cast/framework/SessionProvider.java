/*
 * Stand-in for com.google.android.gms.cast.framework.SessionProvider (play-services-cast-framework, not served by any registry here): the type that
 * OptionsProvider names.
 */
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
