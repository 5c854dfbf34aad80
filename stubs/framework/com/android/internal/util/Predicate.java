/*
 * Stand-in for the device framework's com.android.internal.util.Predicate, which Android carried
 * up to version 10 (the devices this app targets) and which ACRA 4.9.2 uses. Robolectric runs the
 * Android 15 framework, which no longer has it.
 */
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
