/*
 * Checks that BezierToNurbsConverter folds seven points into one NURBS row and rejects input it
 * cannot use.
 */
package inform.agent.schemes.converters.vsdx;

import static org.junit.jupiter.api.Assertions.*;

import inform.agent.schemes.BaseGraphic.RealPoint;
import inform.agent.schemes.BaseGraphic.RealPoints;

import org.junit.jupiter.api.Test;

class BezierToNurbsConverterTest {

	static RealPoints points(int count) {
		RealPoints points = new RealPoints();
		for (int i = 0; i < count; i++) {
			points.add(new RealPoint(i, i * 0.5));
		}
		return points;
	}

	@Test
	void convertsASevenPointPolylineToOneNurbsRow() {
		// The points are (i, i/2): the row ends at the last point (6,3) and keeps the given row
		// index, and its formula lists points 1 to 5 each as x, y, knot and weight, with weight 1
		// when no weights are passed.
		BezierToNurbsConverter.NurbsRow row = BezierToNurbsConverter.convert(points(7), null, 3);
		assertEquals(3, row.rowIndex);
		assertEquals(6.0, row.x);
		assertEquals(3.0, row.y);
		assertEquals(1.0, row.a);
		assertEquals(1.0, row.b);
		assertEquals(0.0, row.c);
		assertEquals(1.0, row.d);
		assertEquals("NURBS(2,3,1,1,1,0.5,0,1,2,1,0,1,3,1.5,0,1,4,2,1,1,5,2.5,1,1)", row.formula);
	}

	@Test
	void refusesOtherPointCountsAndWrongWeights() {
		// Five points, or three weights for seven points, both throw IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> BezierToNurbsConverter.convert(points(5), null, 0));
		assertThrows(IllegalArgumentException.class, () -> BezierToNurbsConverter.convert(points(7), new double[] { 1, 1, 1 }, 0));
	}
}
