/*
 * Runs drawio shape scripts inside a Rhino JavaScript engine to paint one cell or to work out its
 * label area. The constructor enters a Rhino context and evaluates the bundled shapes.js into a
 * fresh scope. getCanvas and getLabel then look up the constructor named by the cell's "shape"
 * style in mxCellRenderer.defaultShapes. They build an instance carrying bounds, colors and style,
 * then call a paint or label function found on its prototype chain. Results go onto a DrawioCanvas
 * or into a DrawioLabel, and the chosen method kind and shape origin stay in fields for callers to
 * read afterwards.
 */
package inform.agent.schemes.converters.drawio;

import com.mxgraph.util.mxConstants;
import com.mxgraph.util.mxPoint;
import com.mxgraph.util.mxRectangle;

import inform.agent.schemes.SchemeUtils;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * One parser serves one cell: the cell given to the constructor feeds every style, geometry and
 * color lookup, and each instance owns its own scope with shapes.js loaded.
 */
public class DrawioShapeParser {


    /**
     * Label functions probed on a shape prototype in declaration order; the first one found wins,
     * so getLabelMargins is preferred over getLabelBounds.
     */
    public static enum LabelMethod   {
        LABEL_MARGINS("getLabelMargins"),
        LABEL_BOUNDS("getLabelBounds");

        private final String labelName;
        LabelMethod(String labelName) {
            this.labelName = labelName;
        }
        public String getLabelName() {
            return labelName;
        }
    }

    /**
     * Paint functions probed in this order at each prototype level; findPaintMethod walks them and
     * records its pick in shapeMethod.
     */
    public static enum ShapeMethod  {
        PAINT_VERTEX_SHAPE("paintVertexShape"),
        PAINT_EDGESHAPE("paintEdgeShape"),
        PAINT_BACKGROUND("paintBackground"),
        PAINT_FOREGROUND("paintForeground"),
        REDRAW_PATH("redrawPath");

        private final String methodName;
        ShapeMethod(String methodName) {
            this.methodName = methodName;
        }
        public String getMethodName() {
            return methodName;
        }
    }

    /**
     * The one constructor whose arguments differ from the rest: (bounds, stroke, strokewidth,
     * vertical), with no fill.
     */
    private static final String MX_LINE = "mxLine";
    Context cx;
    ScriptableObject scope;
    DrawioCell cell;
    /**
     * Set as a side effect of findLabelMethod; null until getLabel has found a label function.
     */
    LabelMethod labelMethod;
    /**
     * Set by findPaintMethod; invokeForegroundNeeded reads it, so the paint method must be chosen
     * before that call.
     */
    ShapeMethod shapeMethod;
    /**
     * Origin last passed to a paint function, after any north/south adjustment; 0 before any
     * paint.
     */
    private double shapeX;
    private double shapeY;

    public DrawioShapeParser(DrawioCell cell) {
        this.cell = cell;
        initShapes();
    }

    /**
     * A missing shapes.js resource becomes an IOException that is rethrown as a RuntimeException,
     * so construction fails instead of leaving a scope with no shapes.
     */
    public void initShapes() {
        cx = Context.enter();
        try {
            this.scope = cx.initStandardObjects();
            String path = "/resources/drawio/libs/shapes.js";
            InputStream is = getClass().getResourceAsStream(path);
            if (is == null) {
                throw new IOException("File not found:" + path);
            }
            String jsCode;
            try (is) {
                jsCode = new String(is.readAllBytes(), StandardCharsets.UTF_8);
            }
            cx.evaluateString(scope, jsCode, "shapes.js", 1, null);
        } catch (IOException e) {
            throw new RuntimeException("Failed to read JavaScript file", e);
        }
    }

    /**
     * Returns null when the shape name has no constructor or when painting throws; the exception
     * is only printed.
     */
    public DrawioCanvas getCanvas() {

        var shape = findShape();
        // Scriptable.NOT_FOUND is what Rhino returns for an absent property, for example a shape
        // style with no registered constructor.
        if (shape != Scriptable.NOT_FOUND && shape instanceof Scriptable stepShapeScript) {
            var constructResult = invokeConstruct(shape);
            try {
                var canvas = new DrawioCanvas();
                canvas.setParentScope(scope);
                // The canvas state is seeded from the cell before any script runs, so paint code
                // sees the cell's style.
                canvas.state.initState(cell);
                ScriptableObject.defineClass(scope, DrawioCanvas.class);
                ScriptableObject.defineClass(scope, DrawioCanvas.State.class);
                var updatePrototype = getPrototype(stepShapeScript, shape);
                var targetMethod = findPaintMethod(updatePrototype);
                canvas.setPaintMethod(shapeMethod);
                // The main paint function runs first; if it was paintBackground, the foreground is
                // painted afterwards onto the same canvas.
                invokeShapeMethod(targetMethod, constructResult, canvas);
                invokeForegroundNeeded(updatePrototype, constructResult, canvas);
                return canvas;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns the area from the shape's own getLabelMargins or getLabelBounds, or null when the
     * prototype has neither or the function returns null.
     */
    public DrawioLabel getLabel() {
        var shape = findShape();
        if (shape != Scriptable.NOT_FOUND && shape instanceof Scriptable scriptableShape) {
            var constructResult = invokeConstruct(shape);
            try {
                var updatePrototype = getPrototype(scriptableShape, shape);
                var targetMethod = findLabelMethod(updatePrototype);
                if (targetMethod == null) {
                    return null;
                }
                var rect = invokeLabel(targetMethod, constructResult);
                if (rect == null) {
                    return null;
                }
                var name = LabelMethod.LABEL_MARGINS.getLabelName();
                // Like the get in findLabelMethod, has looks only at the prototype's own
                // properties, so isMargin is true exactly when getLabelMargins was the function
                // picked.
                boolean isMargin = updatePrototype.has(name, updatePrototype);
                return new DrawioLabel(rect, isMargin);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * Passes the cell geometry to the label function as a plain {x, y, width, height} object, with
     * the shape instance as this, and reads the same four fields back.
     */
    private DrawioRectangle invokeLabel(Function targetMethod, Scriptable stepShapeScript) {
        var geometry = cell.getGeometry();
        Scriptable jsRect = cx.newObject(scope);
        jsRect.put("x", jsRect, geometry.getX());
        jsRect.put("y", jsRect, geometry.getY());
        jsRect.put("width", jsRect, geometry.getWidth());
        jsRect.put("height", jsRect, geometry.getHeight());
        var rectangle = targetMethod.call(cx, scope, stepShapeScript, new Object[]{jsRect});
        if (rectangle == null) {
            return null;
        }
        // A non-null result that is not a JS object throws ClassCastException here, which getLabel
        // catches and prints.
        Scriptable rect = (Scriptable) rectangle;
        double x = Context.toNumber(rect.get("x", rect));
        double y = Context.toNumber(rect.get("y", rect));
        double width = Context.toNumber(rect.get("width", rect));
        double height = Context.toNumber(rect.get("height", rect));
        return new DrawioRectangle(x, y, width, height);
    }

    /**
     * An unregistered shape name yields Scriptable.NOT_FOUND for the caller to test, while a
     * missing mxCellRenderer or defaultShapes throws.
     */
    private Object findShape() {
        String shapeName = cell.getStyle("shape");
        Object mxCellRendererObj = scope.get("mxCellRenderer", scope);
        if (mxCellRendererObj != Scriptable.NOT_FOUND && mxCellRendererObj instanceof Scriptable) {
            Scriptable mxCellRenderer = (Scriptable) mxCellRendererObj;

            // Then get defaultShapes from mxCellRenderer
            Object defaultShapesObj = mxCellRenderer.get("defaultShapes", mxCellRenderer);
            if (defaultShapesObj != Scriptable.NOT_FOUND && defaultShapesObj instanceof Scriptable) {
                Scriptable defaultShapes = (Scriptable) defaultShapesObj;

                // Finally get specific shape from defaultShapes
                return defaultShapes.get(shapeName, defaultShapes);
            } else {
                throw new RuntimeException("defaultShapes not found");
            }
        } else {
            throw new RuntimeException("mxCellRenderer not found or not an object");
        }
    }


    /**
     * Checks only the given prototype, not its parents.
     */
    private Function findLabelMethod(Scriptable prototype) {
        for (var method : LabelMethod.values()) {
            Object methodObj = prototype.get(method.getLabelName(), prototype);
            if (methodObj instanceof Function fun)   {
                labelMethod = method;
                return fun;
            }
        }
        return null;
    }

    /**
     * Searches one prototype level at a time in ShapeMethod order, then recurses into the parent.
     * Example: if the shape's own prototype has paintForeground and its parent has
     * paintBackground, the parent's paintBackground is returned with shapeMethod set to
     * PAINT_BACKGROUND, and invokeForegroundNeeded later paints the foreground.
     */
    private Function findPaintMethod(Scriptable prototype) {
        for (var method : ShapeMethod.values()) {
            Object methodObj = prototype.get(method.getMethodName(), prototype);
            if (!(methodObj instanceof Function fun)) {
                continue;
            }
            if (method == ShapeMethod.PAINT_FOREGROUND) {
                var bg  = findPaintMethodInHierarchy(prototype,ShapeMethod.PAINT_BACKGROUND );
                if (bg != null) {
                    shapeMethod = ShapeMethod.PAINT_BACKGROUND;
                    return bg;
                }
            }
            shapeMethod = method;
            return fun;
        }
        Scriptable parentPrototype = prototype.getPrototype();
        return findPaintMethod(parentPrototype);
    }

    /**
     * Walks the whole chain from the given object and returns the first function with that name,
     * or null once getPrototype returns null.
     */
    private Function findPaintMethodInHierarchy(Scriptable prototype, ShapeMethod targetMethod) {
        Scriptable current = prototype;
        while (current != null) {
            Object obj = current.get(targetMethod.getMethodName(), current);
            if (obj instanceof Function) {
                return (Function)obj;
            }
            current = current.getPrototype();
        }
        return null;
    }

    /**
     * Every style value must be a String or the cast throws. Strings NumberUtils accepts as
     * numbers are passed as numbers, so "1.5" becomes 1.5 while a word such as "ellipse" stays a
     * string.
     */
    public Scriptable invokeConstruct(Object stepShapeObj) {

        var function = (BaseFunction) stepShapeObj;
        String fName = function.getFunctionName();
        Map<String, Object> styles = cell.getStyles();
        Scriptable styleObj = cx.newObject(scope);
        Scriptable stateObj = cx.newObject(scope);
        for (var style : styles.entrySet()) {
            String key = style.getKey();
            String value = (String) style.getValue();
            var valueObj = NumberUtils.isCreatable(value) ? NumberUtils.createNumber(value) : value;
            styleObj.put(key, styleObj, valueObj);
        }
        // The constructor is looked up by its function name in the scope, so the shape must be
        // registered there under the same name it declares.
        var construct = this.invokeConstructMethod(fName);
        prepareContext(construct, styleObj, stateObj);
        return construct;
    }

    /**
     * Runs only after a paintBackground call: it finds paintForeground anywhere up the chain and
     * calls it with the same instance and canvas.
     */
    private void invokeForegroundNeeded(Scriptable prototype, Scriptable construct, DrawioCanvas canvas) {
        if (!shapeMethod.equals(ShapeMethod.PAINT_BACKGROUND)) {
            return;
        }
        var fg = findPaintMethodInHierarchy(prototype, ShapeMethod.PAINT_FOREGROUND);
        if (fg != null) {
            invokeShapeMethod(fg, construct, canvas);
        }
    }

    /**
     * state.style is the very object stored as style, so script code reading either one sees the
     * same values.
     */
    private void prepareContext(Scriptable construct, Scriptable styleObj, Scriptable stateObj) {
        construct.put("style", construct, styleObj);
        construct.put("state", construct, stateObj);
        stateObj.put("style", stateObj, styleObj);
    }

    /**
     * Calls the JS constructor with mxGraph-style arguments, then sets the same values directly on
     * the instance. A stroke or fill color that is missing or "default" becomes black stroke or
     * white fill, and stroke width defaults to 1.
     */
    private Scriptable invokeConstructMethod(String fName) {
        var mxRect = getMxRectangle();

        Map<String, Object> styles = cell.getStyles();
        boolean isLine =  MX_LINE.equals(fName);
        String whiteColor = SchemeUtils.getColorCode(Color.WHITE);
        String blackColor = SchemeUtils.getColorCode(Color.BLACK);
        String strokeColor = replaceDefaultColor(styles, mxConstants.STYLE_STROKECOLOR, blackColor);
        String fillColor = replaceDefaultColor(styles, mxConstants.STYLE_FILLCOLOR, whiteColor);
        double strokeWidth = DrawioUtils.getDouble(styles, mxConstants.STYLE_STROKEWIDTH, 1.0);
        Object strokewidth = Context.javaToJS(strokeWidth, scope);
        Object stroke = Context.javaToJS(strokeColor,  scope);
        Object fill = Context.javaToJS(fillColor,  scope);
        // mxLine is called as (bounds, stroke, strokewidth, false); every other shape as (bounds,
        // fill, stroke, strokewidth).
        Object[] args = (isLine) ? new Object[]{mxRect, stroke, strokewidth, false} :  new Object[]{mxRect, fill, stroke, strokewidth};
        Scriptable construct = cx.newObject(scope, fName, args);
        construct.put("bounds", construct, mxRect);
        construct.put("stroke", construct, stroke);
        construct.put("strokewidth", construct, strokewidth);
        if ( isLine) {
            construct.put("vertical", construct, false);
        } else {
            construct.put("fill", construct, fill);
        }
        return construct;
    }

    /**
     * For example, strokeColor=default and an absent strokeColor both give the black code passed
     * in as defaultValue.
     */
    private String replaceDefaultColor(Map<String, Object> styles, String key, String defaultValue) {
        var value = DrawioUtils.getString(styles,  key, defaultValue);
        return "default".equals(value) ? defaultValue : value;
    }

    /**
     * Alternate bounds, when the geometry has them, take the place of the editor origin and size.
     */
    private mxRectangle getMxRectangle() {
        var geometry = cell.getGeometry();
        var rect = geometry.getAlternateBounds();
        var x = rect == null ? geometry.getEditorOriginX() : rect.getX();
        var y = rect == null ? geometry.getEditorOriginY() : rect.getY();
        var width = rect == null ? geometry.getEditorWidth() : rect.getEditorWidth();
        var height =  rect == null ? geometry.getEditorHeight() : rect.getEditorHeight();

        return new mxRectangle(x, y, width, height);
    }

    /**
     * Calls a paint function with the shape instance as this, and the cell's box as canvas, x, y,
     * width, height; the function's JS length picks the argument form.
     */
    private void invokeShapeMethod(Function targetMethod, Scriptable stepShapeScript, DrawioCanvas canvas) {
        var geometry = cell.getGeometry();
        String direction = cell.getStyleOrDefault("direction", "east");
        boolean invertBounds = direction.equals("north") || direction.equals("south");
        double x = geometry.getOriginX();
        double y = geometry.getOriginY();
        double width = geometry.getWidth();
        double height = geometry.getHeight();

        // North or south turns the box a quarter turn about its center. For example, 100x40 at
        // (0,0) gives t=30, so x=30, y=-30 and size 40x100, keeping the center at (50,20).
        if( invertBounds ) {
            double t = (width - height) / 2;
            x += t;
            y -= t;
            double tmp = width;
            width = height;
            height = tmp;
        }
        this.shapeX = x;
        this.shapeY = y;
        int paramCount = ((Number)targetMethod.get("length",scope)).intValue();
        // Six parameters means an extra isForeground flag: the function runs twice, first with
        // false and then true, and pathAndBegin follows each call.
        boolean isNewFlag = paramCount == 6;
        boolean[] isForegroundFlags = isNewFlag ? new boolean[] {false, true} : new boolean[] {};
        if (isNewFlag) {
            for( var isForeground : isForegroundFlags) {
                Object[] args = {canvas, x, y, width, height, isForeground};
                targetMethod.call(cx, scope, stepShapeScript, args);
                canvas.pathAndBegin();
            }
        } else {
            Object[] args = {canvas, x, y, width, height};
            // Two parameters mark an edge painter, called as (canvas, points) with the real source
            // and target points.
            if (paramCount == 2) {
                mxPoint sp = geometry.getRealSourcePoint();
                mxPoint tp = geometry.getRealTargetPoint();
                mxPoint[] p = {sp,tp};
                args = new Object[]{canvas, p};
            }
            targetMethod.call(cx, scope, stepShapeScript, args);
        }
    }

    /**
     * Reads the constructor's prototype property; in every call here both arguments are the same
     * constructor object.
     */
    private Scriptable getPrototype(Scriptable stepShapeScript, Object stepShapeObj) {
        return (Scriptable) stepShapeScript.get("prototype", (Scriptable) stepShapeObj);
    }

    /**
     * Set by the last getCanvas call; null before one.
     */
    public ShapeMethod getShapeMethod() {
        return shapeMethod;
    }

    public double getShapeX() {
        return shapeX;
    }

    public double getShapeY() {
        return shapeY;
    }


    /**
     * Set by the last getLabel call that found a label function; null before one.
     */
    public LabelMethod getLabelMethod() {
        return labelMethod;
    }

}
