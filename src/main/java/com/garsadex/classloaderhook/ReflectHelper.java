/*
 * Finds classes, methods and fields by name, calls setAccessible on them, then calls the method or
 * reads or writes the field. Lookup and access failures are rethrown as RuntimeException with the
 * class and member name as the message, so callers need no checked exceptions.
 */
package com.garsadex.classloaderhook;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection on hidden framework members. Failures are thrown as RuntimeException; the callers
 * catch Exception.
 */
public class ReflectHelper {
	public static final Class<?>[] PARAM_TYPE_VOID = new Class<?>[0];

	public static Object invokeStaticMethod(String className, String methodName,
			Class<?>[] paramTypes, Object... args) {
		try {
			Method method = Class.forName(className).getDeclaredMethod(methodName, paramTypes);
			method.setAccessible(true);
			// The receiver is null because the method is static; an exception thrown inside it
			// arrives as InvocationTargetException and is wrapped again below.
			return method.invoke(null, args);
		} catch (Exception e) {
			throw new RuntimeException(className + "." + methodName, e);
		}
	}

	public static Object getField(String className, String fieldName, Object target) {
		try {
			return findField(className, fieldName).get(target);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(className + "." + fieldName, e);
		}
	}

	public static void setField(String className, String fieldName, Object target, Object value) {
		try {
			findField(className, fieldName).set(target, value);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(className + "." + fieldName, e);
		}
	}

	/**
	 * Looks in the named class and then in each superclass.
	 */
	private static Field findField(String className, String fieldName) {
		try {
			// Walks up the hierarchy because getDeclaredField sees only a class's own fields, so
			// an inherited private field is found in the class that declares it.
			for (Class<?> cls = Class.forName(className); cls != null; cls = cls.getSuperclass()) {
				try {
					Field field = cls.getDeclaredField(fieldName);
					field.setAccessible(true);
					return field;
				} catch (NoSuchFieldException e) {
					// try the superclass
				}
			}
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(className, e);
		}
		// Reached when no class up to Object declares the field.
		throw new RuntimeException("no field " + className + "." + fieldName);
	}
}
