/*
 * Base of every scheme object: its bounds (Left, Top, Right, Bottom) in the parent's coordinates,
 * its origin (OrgX, OrgY), size (SideX, SideY), rotation Angle in degrees and layer, its vertices
 * and glue points in local coordinates (relative to the origin), and the engine whose transform
 * places it. writeTaggedData and parse keep these in the object's tagged data: 1 bounds, 2 origin,
 * 3 size, 4 angle, 5 layer (packed doubles), 6 the vertices (packed x, y doubles), a raw 7 per glue
 * point (nested: 1 x, 2 y, 3 contact number, 4 flags).
 */
package inform.agent.schemes;

import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

@SuppressWarnings("serial")
public abstract class BaseGraphic implements Serializable {
	/** Distances and angles closer than this are equal. */
	public static final double FloatTolerance = 1e-6;

	public static class RealPoint implements Serializable {
		public double X;
		public double Y;

		public RealPoint() {
		}

		public RealPoint(double x, double y) {
			X = x;
			Y = y;
		}

		public RealPoint(RealPoint p) {
			this(p.X, p.Y);
		}

		public double getX() {
			return X;
		}

		public double getY() {
			return Y;
		}
	}

	public static class RealPoints extends ArrayList<RealPoint> {
	}

	public static class RealRect implements Serializable {
		public double Left;
		public double Top;
		public double Right;
		public double Bottom;
	}

	/**
	 * A point other shapes connect to: its place, contact number and flags.
	 */
	public static class GluePoint implements Serializable {
		public double ptX;
		public double ptY;
		public int contactNumber;
		public int flags;

		public GluePoint(double x, double y) {
			ptX = x;
			ptY = y;
		}
	}

	/** The type and version a shape record starts with. */
	public static class ShapeClassInfo implements Serializable {
		public final int shapeType;
		public final int version;

		public ShapeClassInfo(int shapeType, int version) {
			this.shapeType = shapeType;
			this.version = version;
		}
	}

	public double Left;
	public double Top;
	public double Right;
	public double Bottom;
	public double OrgX;
	public double OrgY;
	public double SideX;
	public double SideY;
	public double Angle;
	public double LayerID;
	protected RealPoints Vertices = new RealPoints();
	public ArrayList<GluePoint> GluePoints;
	public transient SchemeEngine Engine = new SchemeEngine();

	public abstract int shapeType();

	public int shapeVersion() {
		return 0;
	}

	public ShapeClassInfo getClassInfo() {
		return new ShapeClassInfo(shapeType(), shapeVersion());
	}

	public int getVerticesCount() {
		return Vertices.size();
	}

	public double getVertexX(int index) {
		return Vertices.get(index).X;
	}

	public double getVertexY(int index) {
		return Vertices.get(index).Y;
	}

	public void setVertex(int index, double x, double y) {
		Vertices.get(index).X = x;
		Vertices.get(index).Y = y;
	}

	public void addVertex(double x, double y) {
		Vertices.add(new RealPoint(x, y));
	}

	public void addGluePoint(double x, double y) {
		if (GluePoints == null) {
			GluePoints = new ArrayList<>();
		}
		GluePoints.add(new GluePoint(x, y));
	}

	/** Start values of a scan for the smallest and largest coordinates. */
	protected double initMinX() {
		return Double.MAX_VALUE;
	}

	protected double initMinY() {
		return Double.MAX_VALUE;
	}

	protected double initMaxX() {
		return -Double.MAX_VALUE;
	}

	protected double initMaxY() {
		return -Double.MAX_VALUE;
	}

	/**
	 * The box around the first count points of x, y pairs; null without points.
	 */
	protected RealRect ptArrToRect(double[] points, int count) {
		if (points == null || count <= 0) {
			return null;
		}
		RealRect rect = new RealRect();
		rect.Left = rect.Top = Double.MAX_VALUE;
		rect.Right = rect.Bottom = -Double.MAX_VALUE;
		for (int i = 0; i < count && 2 * i + 1 < points.length; i++) {
			rect.Left = Math.min(rect.Left, points[2 * i]);
			rect.Right = Math.max(rect.Right, points[2 * i]);
			rect.Top = Math.min(rect.Top, points[2 * i + 1]);
			rect.Bottom = Math.max(rect.Bottom, points[2 * i + 1]);
		}
		return rect;
	}

	/**
	 * Sets the bounds from the shape's extent; a shape without geometry of its own keeps them.
	 */
	public void genDistRadius(boolean ignoreGP) {
	}

	/**
	 * The shape's extent in its parent's coordinates, here its bounds.
	 */
	public RealRect getMinMaxRect() {
		RealRect rect = new RealRect();
		rect.Left = Left;
		rect.Top = Top;
		rect.Right = Right;
		rect.Bottom = Bottom;
		return rect;
	}

	/**
	 * Copies this object's state into dest, an object of the same class.
	 */
	public void assign(BaseGraphic dest) throws IllegalAccessException, InstantiationException {
		dest.Left = Left;
		dest.Top = Top;
		dest.Right = Right;
		dest.Bottom = Bottom;
		dest.OrgX = OrgX;
		dest.OrgY = OrgY;
		dest.SideX = SideX;
		dest.SideY = SideY;
		dest.Angle = Angle;
		dest.LayerID = LayerID;
		dest.Engine = Engine;
		dest.Vertices = new RealPoints();
		for (RealPoint p : Vertices) {
			dest.Vertices.add(new RealPoint(p));
		}
		dest.GluePoints = null;
		if (GluePoints != null) {
			dest.GluePoints = new ArrayList<>();
			for (GluePoint gp : GluePoints) {
				GluePoint copy = new GluePoint(gp.ptX, gp.ptY);
				copy.contactNumber = gp.contactNumber;
				copy.flags = gp.flags;
				dest.GluePoints.add(copy);
			}
		}
	}

	private static double[] doubles(byte[] data) {
		double[] values = new double[data.length / 8];
		for (int i = 0; i < values.length; i++) {
			values[i] = LittleEndian.getDouble(data, i * 8);
		}
		return values;
	}

	private static double at(double[] values, int index) {
		return index < values.length ? values[index] : 0;
	}

	protected void parse(SchemeParser parser, TaggedReader reader) throws IOException, TaggedReaderException {
		while (reader.next()) {
			switch (reader.getCurrentTag()) {
				case 1: {
					double[] v = doubles(reader.getRaw());
					Left = at(v, 0);
					Top = at(v, 1);
					Right = at(v, 2);
					Bottom = at(v, 3);
					break;
				}
				case 2: {
					double[] v = doubles(reader.getRaw());
					OrgX = at(v, 0);
					OrgY = at(v, 1);
					break;
				}
				case 3: {
					double[] v = doubles(reader.getRaw());
					SideX = at(v, 0);
					SideY = at(v, 1);
					break;
				}
				case 4:
					Angle = at(doubles(reader.getRaw()), 0);
					break;
				case 5:
					LayerID = at(doubles(reader.getRaw()), 0);
					break;
				case 6: {
					double[] v = doubles(reader.getRaw());
					Vertices = new RealPoints();
					for (int i = 0; i + 1 < v.length; i += 2) {
						addVertex(v[i], v[i + 1]);
					}
					break;
				}
				case 7: {
					TaggedReader gp = reader.getStreamReader();
					GluePoint point = new GluePoint(0, 0);
					while (gp.next()) {
						switch (gp.getCurrentTag()) {
							case 1: point.ptX = gp.getDouble(); break;
							case 2: point.ptY = gp.getDouble(); break;
							case 3: point.contactNumber = gp.getInt(); break;
							case 4: point.flags = gp.getInt(); break;
						}
					}
					if (GluePoints == null) {
						GluePoints = new ArrayList<>();
					}
					GluePoints.add(point);
					break;
				}
			}
		}
	}

	public void writeTaggedData(TaggedWriter writer, boolean clipboard, boolean simult) throws IOException {
		SchemeUtils.writeDoubles(writer, 1, Left, Top, Right, Bottom);
		SchemeUtils.writeDoubles(writer, 2, OrgX, OrgY);
		SchemeUtils.writeDoubles(writer, 3, SideX, SideY);
		SchemeUtils.writeDoubles(writer, 4, Angle);
		SchemeUtils.writeDoubles(writer, 5, LayerID);
		double[] v = new double[Vertices.size() * 2];
		for (int i = 0; i < Vertices.size(); i++) {
			v[2 * i] = Vertices.get(i).X;
			v[2 * i + 1] = Vertices.get(i).Y;
		}
		if (v.length > 0) {
			byte[] packed = new byte[v.length * 8];
			for (int i = 0; i < v.length; i++) {
				LittleEndian.setDouble(v[i], packed, i * 8);
			}
			writer.putRaw(6, packed);
		}
		if (GluePoints != null) {
			for (GluePoint gp : GluePoints) {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				TaggedWriter w = new TaggedWriter(os);
				w.putDouble(1, gp.ptX);
				w.putDouble(2, gp.ptY);
				w.putInt32(3, gp.contactNumber);
				w.putInt32(4, gp.flags);
				writer.putRaw(7, os);
			}
		}
	}

	/**
	 * Reads one item of the shape's extra stream; the base knows none.
	 */
	protected void readExtraTagged(SchemeParser parser, TaggedReader reader, int tag) throws IOException {
	}

	protected void writeExtraTagged(TaggedWriter writer) throws IOException {
	}
}
