/*
 * Base of the objects that server scripts use. A method marked @FunctionTag is a script function
 * of its own name; a getter marked @PropertyTag, getXxx, is the read-only property xxx. Script
 * arguments convert to the parameter types: numbers to int or double, strings to String, objects
 * of the parameter's class as they are; a missing argument is Undefined for an Object parameter,
 * null for other objects and 0 or false for primitives. An error of a Java method is thrown to the
 * script as an Error with its message.
 */
package inform.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.TopLevel;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

public abstract class SmartScriptableObject extends ScriptableObject {
	private static final long serialVersionUID = 1L;

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface FunctionTag {
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface PropertyTag {
	}

	private static final class Members {
		final Map<String, Method> functions = new HashMap<>();
		final Map<String, Method> properties = new HashMap<>();
	}

	private static final Map<Class<?>, Members> membersByClass = new ConcurrentHashMap<>();

	private static Members members(Class<?> type) {
		return membersByClass.computeIfAbsent(type, t -> {
			Members m = new Members();
			for (Method method : t.getMethods()) {
				if (method.isAnnotationPresent(FunctionTag.class)) {
					m.functions.putIfAbsent(method.getName(), method);
				}
				if (method.isAnnotationPresent(PropertyTag.class) && method.getName().startsWith("get")
						&& method.getParameterCount() == 0) {
					String name = method.getName().substring(3);
					m.properties.put(Character.toLowerCase(name.charAt(0)) + name.substring(1), method);
				}
			}
			return m;
		});
	}

	/**
	 * A script function that calls a @FunctionTag method of this object.
	 */
	private final class MemberFunction extends BaseFunction {
		private static final long serialVersionUID = 1L;
		private final transient Method method;

		MemberFunction(Method method) {
			this.method = method;
			if (getParentScope() != null) {
				ScriptRuntime.setFunctionProtoAndParent(this, SmartScriptableObject.this);
			}
		}

		@Override
		public String getFunctionName() {
			return method.getName();
		}

		@Override
		public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
			return invoke(method, args);
		}
	}

	@Override
	public Object get(String name, Scriptable start) {
		Members m = members(getClass());
		Method getter = m.properties.get(name);
		if (getter != null) {
			return invoke(getter, ScriptRuntime.emptyArgs);
		}
		Method function = m.functions.get(name);
		if (function != null) {
			return new MemberFunction(function);
		}
		return super.get(name, start);
	}

	@Override
	public boolean has(String name, Scriptable start) {
		Members m = members(getClass());
		return m.properties.containsKey(name) || m.functions.containsKey(name) || super.has(name, start);
	}

	@Override
	public void put(String name, Scriptable start, Object value) {
		Members m = members(getClass());
		if (m.properties.containsKey(name) || m.functions.containsKey(name)) {
			return;
		}
		super.put(name, start, value);
	}

	private Object invoke(Method method, Object[] args) {
		Class<?>[] types = method.getParameterTypes();
		Object[] values = new Object[types.length];
		for (int i = 0; i < types.length; i++) {
			values[i] = toJava(i < args.length ? args[i] : null, i < args.length, types[i]);
		}
		try {
			Object result = method.invoke(this, values);
			return method.getReturnType() == void.class ? Undefined.instance : toScript(result, this);
		} catch (InvocationTargetException e) {
			throw scriptError(e.getCause());
		} catch (IllegalAccessException e) {
			throw ScriptRuntime.constructError("Error", e.toString());
		}
	}

	/**
	 * The error a script sees for a Java error: a RhinoException as it is, another as an Error
	 * with its message.
	 */
	public static RhinoException scriptError(Throwable e) {
		if (e instanceof RhinoException rhino) {
			return rhino;
		}
		return ScriptRuntime.constructError("Error", e.getMessage() != null ? e.getMessage() : e.toString());
	}

	/**
	 * A script value as a Java value of the type.
	 */
	public static Object toJava(Object value, boolean given, Class<?> type) {
		if (value instanceof Wrapper wrapper) {
			value = wrapper.unwrap();
		}
		boolean missing = !given || value == null || value instanceof Undefined;
		if (type == int.class || type == Integer.class) {
			return missing ? 0 : (int) Context.toNumber(value);
		}
		if (type == double.class || type == Double.class) {
			return missing ? 0.0 : Context.toNumber(value);
		}
		if (type == boolean.class || type == Boolean.class) {
			return !missing && Context.toBoolean(value);
		}
		if (type == String.class) {
			return missing ? null : Context.toString(value);
		}
		if (type == Object.class) {
			if (!given || value instanceof Undefined) {
				return Undefined.instance;
			}
			return value instanceof CharSequence ? value.toString() : value;
		}
		if (missing) {
			return null;
		}
		if (type.isInstance(value)) {
			return value;
		}
		throw ScriptRuntime.constructError("TypeError", "Неверный аргумент: ожидается " + type.getSimpleName());
	}

	/**
	 * A Java value as a script value.
	 */
	public static Object toScript(Object value, Scriptable scope) {
		if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
			return value;
		}
		if (value instanceof NativeArray array && array.getPrototype() == null) {
			ScriptRuntime.setBuiltinProtoAndParent(array, scope, TopLevel.Builtins.Array);
			return array;
		}
		if (value instanceof Scriptable) {
			return value;
		}
		if (value instanceof Date date) {
			return Context.getCurrentContext().newObject(scope, "Date", new Object[] { (double) date.getTime() });
		}
		if (value instanceof Enum<?> e) {
			return e.name();
		}
		return Context.javaToJS(value, scope);
	}
}
