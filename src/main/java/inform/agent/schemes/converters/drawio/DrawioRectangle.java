/*
 * A rectangle in draw.io coordinates, such as a shape's label area.
 */
package inform.agent.schemes.converters.drawio;

public class DrawioRectangle {
	private final double x;
	private final double y;
	private final double width;
	private final double height;

	public DrawioRectangle(double x, double y, double width, double height) {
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
}
