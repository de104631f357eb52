/*
 * Inherits all configuration behaviour from DataWidgetConfiguratorActivity and declares no
 * members.
 */
package net.cyronor.android.g3watchdogpro.widget;

public class DataWidgetBigConfiguratorActivity extends DataWidgetConfiguratorActivity {
}
