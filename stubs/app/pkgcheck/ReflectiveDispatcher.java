package app.pkgcheck;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Stand-in for the outside library app.pkgcheck (not available from any registry): calls a
 * method found by reflection, exactly as {@link Method#invoke(Object, Object...)} does.
 */
public final class ReflectiveDispatcher {

	private ReflectiveDispatcher() {
	}

	/** Invokes m on receiver (null for a static method) with args; returns its result. */
	public static Object invokeReflective(Method m, Object receiver, Object[] args)
			throws IllegalAccessException, InvocationTargetException {
		return m.invoke(receiver, args);
	}
}
