package com.android.vending.licensing;

import android.content.Context;

import com.android.vending.licensing.a.c;

/**
 * Stand-in for the licensing library's server-managed policy: it holds no licence, so it never
 * allows access.
 */
public class ServerManagedPolicy {

	public ServerManagedPolicy(Context context, c obfuscator) {
	}
}
