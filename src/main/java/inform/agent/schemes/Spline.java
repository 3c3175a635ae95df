/*
 * A smooth curve through its vertices.
 */
package inform.agent.schemes;

@SuppressWarnings("serial")
public class Spline extends Polyline {

	@Override
	public int shapeType() {
		return 202;
	}
}
