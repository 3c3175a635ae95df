/*
 * A rectangle: a shape whose four vertices are its corners.
 */
package inform.agent.schemes;

@SuppressWarnings("serial")
public class Rectangle extends BaseShape {

	@Override
	public int shapeType() {
		return 203;
	}
}
