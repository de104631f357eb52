/*
 * A public final class with no fields, methods or constructors.
 */
package net.cyronor.android.g3watchdogpro;

public final class EmptyHolder {}
