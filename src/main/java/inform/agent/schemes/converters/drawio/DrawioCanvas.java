/*
 * The canvas draw.io shape scripts paint on. It records what they paint: each path of moveTo,
 * lineTo, curveTo, quadTo and close commands (rect and ellipse add theirs) with the fill and stroke
 * it was painted with, for its caller to read through getPaths. Scripts call its functions (the
 * jsFunction_ methods) once ScriptableObject.defineClass has registered the class in their scope;
 * a canvas made in Java takes the registered prototype from its parent scope.
 */
package inform.agent.schemes.converters.drawio;

import inform.agent.schemes.SchemeUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import com.mxgraph.util.mxConstants;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class DrawioCanvas extends ScriptableObject {
	private static final long serialVersionUID = 1L;
	/** Control point distance of a quarter ellipse drawn as a cubic curve. */
	private static final double KAPPA = 0.5522847498;

	/**
	 * The paint state: fill and stroke colours and the stroke width.
	 */
	public static class State extends ScriptableObject {
		private static final long serialVersionUID = 1L;
		public String fillColor;
		public String strokeColor;
		public double strokeWidth = 1;

		@Override
		public String getClassName() {
			return "DrawioCanvasState";
		}

		/**
		 * The colours and width of the cell's style; a missing or "default" colour is white fill
		 * and black stroke.
		 */
		public void initState(DrawioCell cell) {
			fillColor = color(cell, mxConstants.STYLE_FILLCOLOR, Color.WHITE);
			strokeColor = color(cell, mxConstants.STYLE_STROKECOLOR, Color.BLACK);
			strokeWidth = DrawioUtils.getDouble(cell.getStyles(), mxConstants.STYLE_STROKEWIDTH, 1.0);
		}

		private static String color(DrawioCell cell, String key, Color defaultColor) {
			String value = cell.getStyle(key);
			return value == null || "default".equals(value) ? SchemeUtils.getColorCode(defaultColor) : value;
		}

		State copy() {
			State s = new State();
			s.fillColor = fillColor;
			s.strokeColor = strokeColor;
			s.strokeWidth = strokeWidth;
			return s;
		}
	}

	/** One command of a path and its points (x, y pairs). */
	public static class Command {
		public final String name;
		public final double[] points;

		Command(String name, double... points) {
			this.name = name;
			this.points = points;
		}
	}

	/** A painted path: its commands, the fill (null when not filled) and the stroke (null when not stroked). */
	public static class Path {
		public final List<Command> commands;
		public final String fill;
		public final String stroke;
		public final double strokeWidth;

		Path(List<Command> commands, String fill, String stroke, double strokeWidth) {
			this.commands = commands;
			this.fill = fill;
			this.stroke = stroke;
			this.strokeWidth = strokeWidth;
		}
	}

	public State state = new State();
	private final List<State> saved = new ArrayList<>();
	private final List<Path> paths = new ArrayList<>();
	private List<Command> current = new ArrayList<>();
	private DrawioShapeParser.ShapeMethod paintMethod;

	public DrawioCanvas() {
	}

	@Override
	public String getClassName() {
		return "DrawioCanvas";
	}

	@Override
	public Scriptable getPrototype() {
		Scriptable prototype = super.getPrototype();
		if (prototype == null && getParentScope() != null) {
			prototype = ScriptableObject.getClassPrototype(getParentScope(), getClassName());
			setPrototype(prototype);
		}
		return prototype;
	}

	public void setPaintMethod(DrawioShapeParser.ShapeMethod paintMethod) {
		this.paintMethod = paintMethod;
	}

	/** The paint function the parser chose. */
	public DrawioShapeParser.ShapeMethod getPaintMethod() {
		return paintMethod;
	}

	public List<Path> getPaths() {
		return paths;
	}

	private void finish(boolean fill, boolean stroke) {
		if (!current.isEmpty()) {
			paths.add(new Path(current, fill ? state.fillColor : null, stroke ? state.strokeColor : null, state.strokeWidth));
		}
		current = new ArrayList<>();
	}

	/**
	 * Paints the path built so far, filled and stroked, and begins a new one.
	 */
	public void pathAndBegin() {
		finish(true, true);
	}

	public void jsFunction_begin() {
		current = new ArrayList<>();
	}

	public void jsFunction_moveTo(double x, double y) {
		current.add(new Command("moveTo", x, y));
	}

	public void jsFunction_lineTo(double x, double y) {
		current.add(new Command("lineTo", x, y));
	}

	public void jsFunction_quadTo(double x1, double y1, double x2, double y2) {
		current.add(new Command("quadTo", x1, y1, x2, y2));
	}

	public void jsFunction_curveTo(double x1, double y1, double x2, double y2, double x3, double y3) {
		current.add(new Command("curveTo", x1, y1, x2, y2, x3, y3));
	}

	public void jsFunction_close() {
		current.add(new Command("close"));
	}

	public void jsFunction_rect(double x, double y, double w, double h) {
		jsFunction_moveTo(x, y);
		jsFunction_lineTo(x + w, y);
		jsFunction_lineTo(x + w, y + h);
		jsFunction_lineTo(x, y + h);
		jsFunction_close();
	}

	public void jsFunction_ellipse(double x, double y, double w, double h) {
		double rx = w / 2;
		double ry = h / 2;
		double cx = x + rx;
		double cy = y + ry;
		double kx = rx * KAPPA;
		double ky = ry * KAPPA;
		jsFunction_moveTo(cx, y);
		jsFunction_curveTo(cx + kx, y, x + w, cy - ky, x + w, cy);
		jsFunction_curveTo(x + w, cy + ky, cx + kx, y + h, cx, y + h);
		jsFunction_curveTo(cx - kx, y + h, x, cy + ky, x, cy);
		jsFunction_curveTo(x, cy - ky, cx - kx, y, cx, y);
		jsFunction_close();
	}

	public void jsFunction_fill() {
		finish(true, false);
	}

	public void jsFunction_stroke() {
		finish(false, true);
	}

	public void jsFunction_fillAndStroke() {
		finish(true, true);
	}

	public void jsFunction_setFillColor(String color) {
		state.fillColor = color;
	}

	public void jsFunction_setStrokeColor(String color) {
		state.strokeColor = color;
	}

	public void jsFunction_setStrokeWidth(double width) {
		state.strokeWidth = width;
	}

	public void jsFunction_save() {
		saved.add(state.copy());
	}

	public void jsFunction_restore() {
		if (!saved.isEmpty()) {
			state = saved.remove(saved.size() - 1);
		}
	}
}
