/*
 * The context a request or a server script runs in: the client on whose behalf it works (null for
 * a script started with the agent). runScript runs a script whose scope has the globals
 * openWordDocument(fileName | BinaryObject | DatasourceField), BinaryObject (a constructor),
 * getTableField(tableNodeId, key, fieldName), format(format, args...) and log(text).
 */
package inform.agent.scripts;

import inform.agent.Core;
import inform.agent.net.Client;
import inform.agent.scripts.textdocuments.word.WordDocument;
import inform.common.SmartScriptableObject;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public class SSContext {
	/**
	 * Null when the script was started with the agent rather than for a client.
	 */
	private final Client client;

	public SSContext(Client client) {
		this.client = client;
	}

	public Client client() {
		return client;
	}

	/**
	 * Receives the scope the global was defined in, so functions such as DatasourceField.open can
	 * parent their results to it.
	 */
	private interface Global {
		Object call(Scriptable scope, Object[] args) throws Exception;
	}

	private static void define(ScriptableObject scope, String name, int arity, Global global) {
		// Adapts a Global to Rhino: the result goes through toScript, and any exception becomes
		// the error scriptError gives, with a RhinoException passed on unchanged.
		Callable target = (cx, s, thisObj, args) -> {
			try {
				return SmartScriptableObject.toScript(global.call(scope, args), scope);
			} catch (Exception e) {
				throw SmartScriptableObject.scriptError(e);
			}
		};
		// DONTENUM keeps the globals out of for-in enumeration of the scope.
		ScriptableObject.defineProperty(scope, name, new LambdaFunction(scope, name, arity, target), ScriptableObject.DONTENUM);
	}

	private static Object argument(Object[] args, int index) {
		// A missing argument becomes Undefined. With Object.class, toJava unwraps wrapped Java
		// objects, turns script strings into String and keeps Undefined, so callers can tell an
		// absent argument from null.
		Object value = index < args.length ? args[index] : Undefined.instance;
		return SmartScriptableObject.toJava(value, index < args.length, Object.class);
	}

	/**
	 * Runs the script and returns its result; an error of the script is a RhinoException with its
	 * line.
	 */
	public Object runScript(String source, String sourceName) throws Exception {
		// Enter and exit are paired in finally because the Context is bound to the current thread.
		Context cx = Context.enter();
		try {
			cx.setOptimizationLevel(-1);
			cx.setLanguageVersion(Context.VERSION_ES6);
			// Each call builds a fresh scope, so nothing a script defines carries over into the
			// next run.
			ScriptableObject scope = cx.initStandardObjects();
			ScriptableObject.defineClass(scope, BinaryObject.class);
			define(scope, "openWordDocument", 1, (s, args) -> {
				Object source1 = argument(args, 0);
				// Any other argument, including a missing one, falls through to the
				// IllegalArgumentException, which define turns into a script Error.
				if (source1 instanceof String fileName) {
					return WordDocument.openWordDocument(s, fileName);
				} else if (source1 instanceof BinaryObject binary) {
					return WordDocument.openWordDocument(s, binary);
				} else if (source1 instanceof DatasourceField field) {
					return WordDocument.openWordDocument(s, field);
				}
				throw new IllegalArgumentException("openWordDocument: ожидается имя файла, бинарный объект или поле таблицы");
			});
			define(scope, "getTableField", 3, (s, args) -> DatasourceField.open(s,
					Context.toNumber(argument(args, 0)), argument(args, 1), Context.toString(argument(args, 2))));
			define(scope, "format", 1, (s, args) -> {
				Object[] values = new Object[Math.max(0, args.length - 1)];
				for (int i = 0; i < values.length; i++) {
					Object value = argument(args, i + 1);
					// Script numbers arrive as doubles. Whole values within int range become
					// Integer, so 3.0 passes as 3, while 2.5 and 3e10 stay Double.
					if (value instanceof Number n && n.doubleValue() == Math.rint(n.doubleValue())
							&& Math.abs(n.doubleValue()) <= Integer.MAX_VALUE) {
						value = n.intValue();
					}
					values[i] = value;
				}
				return new AsmoFormatter(Context.toString(argument(args, 0)), values).execute();
			});
			define(scope, "log", 1, (s, args) -> {
				Core.logger.info(Context.toString(argument(args, 0)));
				return Undefined.instance;
			});
			Object result = cx.evaluateString(scope, source, sourceName, 1, null);
			// An undefined completion value is returned as null.
			return result instanceof Undefined ? null : Context.jsToJava(result, Object.class);
		} finally {
			Context.exit();
		}
	}
}
