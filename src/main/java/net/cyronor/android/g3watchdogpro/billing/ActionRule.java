/*
 * Marker subtype of Rule that declares no members of its own.
 */
package net.cyronor.android.g3watchdogpro.billing;

public interface ActionRule extends Rule {
}
