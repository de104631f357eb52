/*
 * Four sort orders: three by usage or change in descending order, and one by name ascending.
 */
package net.cyronor.android.g3watchdogpro.settings;

public enum SortOrder {
    BY_USAGE_DESC, BY_DELTA_USAGE_DESC, BY_CHANGE_CTR_DESC, BY_NAME_ASC
}
