/*
 * A block inserted from a library: its glue points are always lifted to the insert itself.
 */
package inform.agent.schemes;

@SuppressWarnings("serial")
public class GraphicInsert extends GraphicBlock {

	@Override
	public int shapeType() {
		return 206;
	}
}
