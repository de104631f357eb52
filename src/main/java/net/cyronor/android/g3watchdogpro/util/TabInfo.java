/*
 * Pairs a page's fragment class with the argument Bundle it receives.
 */
package net.cyronor.android.g3watchdogpro.util;

import android.os.Bundle;

final class TabInfo {
	final Class clazz;
	final Bundle args;
	
	TabInfo(Class _clazz, Bundle _args) {
		clazz = _clazz;
		args = _args;
	}
}
