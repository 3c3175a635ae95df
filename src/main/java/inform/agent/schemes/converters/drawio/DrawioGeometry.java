/*
 * The geometry of a draw.io cell: x, y, width and height as the editor file gives them, relative
 * to the parent cell, whose origin places them in the diagram. An edge has source and target
 * points; a collapsible cell may have alternate bounds.
 */
package inform.agent.schemes.converters.drawio;

import com.mxgraph.util.mxPoint;

public class DrawioGeometry {
	private final double x;
	private final double y;
	private final double width;
	private final double height;
	private double parentX;
	private double parentY;
	private DrawioGeometry alternateBounds;
	private mxPoint sourcePoint;
	private mxPoint targetPoint;

	public DrawioGeometry(double x, double y, double width, double height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	/** The origin of the parent cell in the diagram. */
	public void setParentOrigin(double parentX, double parentY) {
		this.parentX = parentX;
		this.parentY = parentY;
	}

	/** The cell's origin in the diagram. */
	public double getOriginX() {
		return parentX + x;
	}

	public double getOriginY() {
		return parentY + y;
	}

	/** The origin and size as the editor file gives them. */
	public double getEditorOriginX() {
		return x;
	}

	public double getEditorOriginY() {
		return y;
	}

	public double getEditorWidth() {
		return width;
	}

	public double getEditorHeight() {
		return height;
	}

	public DrawioGeometry getAlternateBounds() {
		return alternateBounds;
	}

	public void setAlternateBounds(DrawioGeometry alternateBounds) {
		this.alternateBounds = alternateBounds;
	}

	public void setSourcePoint(mxPoint sourcePoint) {
		this.sourcePoint = sourcePoint;
	}

	public void setTargetPoint(mxPoint targetPoint) {
		this.targetPoint = targetPoint;
	}

	/** The edge's source point in the diagram. */
	public mxPoint getRealSourcePoint() {
		return sourcePoint == null ? null : new mxPoint(parentX + sourcePoint.getX(), parentY + sourcePoint.getY());
	}

	public mxPoint getRealTargetPoint() {
		return targetPoint == null ? null : new mxPoint(parentX + targetPoint.getX(), parentY + targetPoint.getY());
	}
}
