/*
 * The label area a shape script gives: margins inside the shape's box (getLabelMargins) or the
 * label's own bounds (getLabelBounds).
 */
package inform.agent.schemes.converters.drawio;

public class DrawioLabel {
	private final DrawioRectangle rectangle;
	private final boolean margin;

	public DrawioLabel(DrawioRectangle rectangle, boolean margin) {
		this.rectangle = rectangle;
		this.margin = margin;
	}

	/** The margins (x left, y top, width right, height bottom) or the bounds. */
	public DrawioRectangle getRectangle() {
		return rectangle;
	}

	public boolean isMargin() {
		return margin;
	}
}
