/*
 * A polyline through its vertices.
 */
package inform.agent.schemes;

@SuppressWarnings("serial")
public class Polyline extends BaseShape {

	@Override
	public int shapeType() {
		return 201;
	}
}
