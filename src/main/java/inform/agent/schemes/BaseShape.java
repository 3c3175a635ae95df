/*
 * Base for scheme shapes that carry pen, brush, colour, corner and transparency attributes on top
 * of BaseGraphic's geometry. The tagged format nests the inherited BaseGraphic data as a substream
 * under tag 3, followed by this class's own tags; readExtraTagged and writeExtraTagged handle a
 * second, flag-style tag set. The geometry helpers scan the vertices, and optionally the glue
 * points, for an axis-aligned box, transform its four corners and turn them back into a rectangle.
 * That rectangle either becomes the shape's own bounds or is returned as a value.
 * calcPrimPolylineBounds is a hook through which a subclass can supply its own extent.
 */
package inform.agent.schemes;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.IOException;

public abstract class BaseShape extends BaseGraphic{
	/**
	 * A nonzero value means the shape uses a profile; writeTaggedData then writes only the profile
	 * id instead of the colours, patterns and width.
	 */
	protected double ProfileID = 0;
	protected Color bColor = null;
	protected Color pColor = null;
	protected Color BkColor = null;
	/**
	 * -1 means undefined for both pattern fields and for lWidth, and undefined values are not
	 * written.
	 */
	protected int PenPattern = -1;
	protected int BrushPattern = -1;
	protected double lWidth = -1; // не определено
	protected int CornerStyle = 0;
	protected double CornerRadius = 0.0;
	protected int LineCap;
	/**
	 * Transparency values are read as unsigned bytes, so they lie in 0..255; they are written back
	 * as a single byte, and 0 is not written.
	 */
	protected int Transparent = 0;
	protected int TransparentBorder = 0;
	/**
	 * These are set only when their flag tag is present; a missing tag leaves the current value
	 * unchanged.
	 */
	protected boolean TransparentByLayer = false;
	protected boolean TransparentBorderByLayer = false;
	protected int CompoundType = 0;

	@Override
	public int shapeType() {
		return 209;
	}

	@Override
	public void assign(BaseGraphic dest) throws IllegalAccessException, InstantiationException {
		// The inherited state is copied first. dest must be a BaseShape, or the cast below throws
		// ClassCastException; Color references are shared with dest.
		super.assign(dest);

		BaseShape shape = (BaseShape) dest;
		shape.ProfileID = ProfileID;
		shape.bColor = bColor;
		shape.pColor = pColor;
		shape.BkColor = BkColor;
		shape.PenPattern = PenPattern;
		shape.BrushPattern = BrushPattern;
		shape.lWidth = lWidth;
		shape.CornerStyle = CornerStyle;
		shape.CornerRadius = CornerRadius;
		shape.LineCap = LineCap;
		shape.Transparent = Transparent;
		shape.TransparentBorder = TransparentBorder;
		shape.TransparentByLayer = TransparentByLayer;
		shape.TransparentBorderByLayer = TransparentBorderByLayer;
		shape.CompoundType = CompoundType;
	}

	public Color getbColor() {
		return bColor;
	}

	public void setbColor(Color bColor) {
		this.bColor = bColor;
	}

	public int getPenPattern() {
		return PenPattern;
	}

	public void setPenPattern(int penPattern) {
		PenPattern = penPattern;
	}

	public double getlWidth() {
		return lWidth;
	}

	public void setlWidth(double lWidth) {
		this.lWidth = lWidth;
	}

	public int getLineCap() {
		return LineCap;
	}

	public Color getBkColor() {
		return BkColor;
	}

	public void setBkColor(Color bkColor) {
		BkColor = bkColor;
	}

	public int getTransparent() {
		return Transparent;
	}

	public int getTransparentBorder() {
		return TransparentBorder;
	}

	public void setTransparent(int transparent) {
		Transparent = transparent;
	}

	public void setTransparentBorder(int transparentBorder) {
		TransparentBorder = transparentBorder;
	}

	public Color getpColor() {
		return pColor;
	}

	public void setpColor(Color pColor) {
		this.pColor = pColor;
	}

	public int getBrushPattern() {
		return BrushPattern;
	}

	public void setBrushPattern(int BrushPattern) {
		this.BrushPattern = BrushPattern;
	}

	@Override
	protected void parse(SchemeParser parser, TaggedReader reader) throws IOException, TaggedReaderException {

		TaggedReader subStream = null;
		// Reads tags until getNextTag returns 0; unknown tags are ignored.
		while (reader.getNextTag() != 0) {
			int tag = reader.getCurrentTag();

			switch (tag) {
				case 3:
					// Tag 3 holds the BaseGraphic data as a nested stream, matching what
					// writeTaggedData puts under the same tag.
					subStream = reader.getStreamReader();
					if (subStream != null) {
						super.parse(parser, subStream);
					}
					break;
				case 29:
					ProfileID = reader.getDouble();
					break;
				case 30:
					// Colours arrive as ints and are converted by SchemeParser.parseColor.
					bColor = SchemeParser.parseColor(reader.getInt());
					break;
				case 31:
					pColor = SchemeParser.parseColor(reader.getInt());
					break;
				case 32:
					BkColor = SchemeParser.parseColor(reader.getInt());
					break;
				case 33:
					PenPattern = reader.getInt();
					break;
				case 34:
					BrushPattern = reader.getInt();
					break;
				case 35:
					lWidth = reader.getDouble();
					break;
				case 115:
					CornerStyle = reader.getInt();
					break;
				case 116:
					CornerRadius = reader.getDouble();
					break;
				case 141:
					LineCap = reader.getInt();
					break;
				case 145:
					Transparent = Byte.toUnsignedInt(reader.getByte());
					break;
				case 146:
					TransparentBorder = Byte.toUnsignedInt(reader.getByte());
					break;
			}
		}
	}

	@Override
	protected synchronized void readExtraTagged(SchemeParser parser, TaggedReader reader, int tag) throws IOException {
		// Tags 12 and 13 are flags whose presence alone sets the value, and tag 39 is one unsigned
		// byte. Every other tag is passed to the superclass.
		switch (tag) {
			case 12:
				TransparentByLayer = true;
				break;
			case 13:
				TransparentBorderByLayer = true;
				break;
			case 39:
				CompoundType = Byte.toUnsignedInt(reader.getByte());
				break;
			default:
				super.readExtraTagged(parser, reader, tag);
		}
	}

	@Override
	protected synchronized void writeExtraTagged(TaggedWriter writer) throws IOException {
		// A null writer makes this a no-op, including the superclass part.
		if (writer == null) {
			return;
		}
		super.writeExtraTagged(writer);
		if (TransparentByLayer) {
			writer.putEmpty(12);
		}
		if (TransparentBorderByLayer) {
			writer.putEmpty(13);
		}
		if (CompoundType != 0) {
			writer.putInt08(39, (byte) CompoundType);
		}
	}
	protected void actualPaint(Graphics2D g2d, SchemeEngine engine) throws IllegalAccessException, InstantiationException {

	}

	@Override
	public synchronized void writeTaggedData(TaggedWriter writer, boolean clipboard, boolean simult) throws IOException {
		if (writer == null) {
			return;
		}

		// The superclass data goes into a separate buffer first and is then embedded as raw tag 3
		// so that parse can read it as a substream. The flush makes sure the buffer holds all of
		// it before putRaw.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		TaggedWriter subWriter = new TaggedWriter(os);
		super.writeTaggedData(subWriter, clipboard, simult);
		subWriter.flush();
		writer.putRaw(3, os);

		// When a profile is set, colours, patterns and width are left out entirely, so a reader
		// keeps its own values for them.
		if (ProfileID != 0) {
			writer.putDouble(29, ProfileID);
		} else {
			SchemeUtils.writeColor(writer, 30, bColor);
			SchemeUtils.writeColor(writer, 31, pColor);
			SchemeUtils.writeColor(writer, 32, BkColor);
			if (PenPattern != -1) { // PenPaternUndefined
				writer.putInt32(33, PenPattern);
			}
			if (BrushPattern != -1) {
				writer.putInt32(34, BrushPattern);
			}
			if (!SchemeUtils.isEqual(lWidth, -1)) { //PenWidthUndefined
				writer.putDouble(35, lWidth);
			}
		}
		// Corner data is written only as a pair, and only when a style is set and the radius
		// exceeds FloatTolerance; a style with a smaller radius is dropped.
		if (CornerStyle != 0 && CornerRadius > FloatTolerance) {
			writer.putInt32(115, CornerStyle);
			writer.putDouble(116, CornerRadius);
		}
		if (LineCap != 0) {
			writer.putInt32(141, LineCap);
		}
		if (Transparent != 0) {
			writer.putInt08(145, (byte) Transparent);
		}
		if (TransparentBorder != 0) {
			writer.putInt08(146, (byte) TransparentBorder);
		}
	}

	/**
	 * Moves the local origin to the centre of the vertices' bounding box and re-expresses every
	 * vertex relative to it. For example, vertices (0,0) and (10,4) give OrgX 5 and OrgY 2, and
	 * become (-5,-2) and (5,2). With fewer than two vertices nothing changes.
	 */
	protected void calcOrgAndAdjust(int idxPoint, boolean ignoreGP) {
		final int cntPoint = getVerticesCount();
		if (cntPoint <= 1) {
			return;
		}
		double minPtX, minPtY, maxPtX, maxPtY, ptX, ptY;
		// Min starts high and max starts low, so the first vertex replaces both.
		minPtX = minPtY = Integer.MAX_VALUE;
		maxPtX = maxPtY = -Integer.MAX_VALUE;

		for (int i = 0; i < cntPoint; i++) {
			ptX = getVertexX(i);
			ptY = getVertexY(i);

			if (maxPtX < ptX) {
				maxPtX = ptX;
			}
			if (maxPtY < ptY) {
				maxPtY = ptY;
			}
			if (minPtX > ptX) {
				minPtX = ptX;
			}
			if (minPtY > ptY) {
				minPtY = ptY;
			}
		}
		OrgX = minPtX + (maxPtX - minPtX) / 2.0;
		OrgY = minPtY + (maxPtY - minPtY) / 2.0;

		// A second pass is needed because the centre is known only after every vertex has been
		// scanned.
		for (int i = 0; i < cntPoint; i++) {
			ptX = getVertexX(i);
			ptY = getVertexY(i);

			setVertex(i, ptX - OrgX, ptY - OrgY);
		}
	}

	/**
	 * Sets Left, Top, Right and Bottom from the box around the vertices, widened by the glue
	 * points unless ignoreGP is set, after mapping its corners through Engine.GTM. Fewer than two
	 * vertices leave the bounds unchanged.
	 */
	@Override
	public void genDistRadius(boolean ignoreGP) {
		final int cntPoint = getVerticesCount();
		if (cntPoint <= 1) {
			return;
		}
		double minPtX, minPtY, maxPtX, maxPtY, ptX, ptY;
		minPtX = minPtY = Integer.MAX_VALUE;
		maxPtX = maxPtY = -Integer.MAX_VALUE;

		for (int i = 0; i < cntPoint; i++) {
			ptX = getVertexX(i);
			ptY = getVertexY(i);

			if (maxPtX < ptX) {
				maxPtX = ptX;
			}
			if (maxPtY < ptY) {
				maxPtY = ptY;
			}
			if (minPtX > ptX) {
				minPtX = ptX;
			}
			if (minPtY > ptY) {
				minPtY = ptY;
			}

		}
		if (!ignoreGP) {
			int cnt = GluePoints == null ? 0 : GluePoints.size();
			for (int i = 0; i < cnt; i++) {
				GluePoint gp = GluePoints.get(i);

				ptX = gp.ptX;
				ptY = gp.ptY;

				if (maxPtX < ptX) {
					maxPtX = ptX;
				}
				if (maxPtY < ptY) {
					maxPtY = ptY;
				}
				if (minPtX > ptX) {
					minPtX = ptX;
				}
				if (minPtY > ptY) {
					minPtY = ptY;
				}
			}
		}
		// The four corners are stored in the order min-min, max-min, max-max, min-max. The last
		// two slots stay zero, and only the first four points are passed on to ptArrToBounds.
		double[] pts = new double[10];
		pts[0] = minPtX;
		pts[1] = minPtY;
		pts[2] = maxPtX;
		pts[3] = minPtY;
		pts[4] = maxPtX;
		pts[5] = maxPtY;
		pts[6] = minPtX;
		pts[7] = maxPtY;
		pts[8] = 0;
		pts[9] = 0;

		// All four corners are transformed, and ptArrToRect then builds the rectangle from the
		// transformed points.
		pts = SchemeEngine.MulPointsTM(Engine.GTM, pts);
		ptArrToBounds(pts, 4);
	}

	/**
	 * Hook for subclasses: returning true means minPt and maxPt were already filled in, and
	 * getMinMaxRect then skips its vertex scan; this base version always returns false.
	 */
	public boolean calcPrimPolylineBounds(RealPoint minPt, RealPoint maxPt) {
		return false;
	}

	private void ptArrToBounds(double[] points, int cntPoint) {
		RealRect rect = ptArrToRect(points, cntPoint);

		// A null rectangle leaves the current bounds untouched.
		if (rect == null) {
			return;
		}
		Left = rect.Left;
		Top = rect.Top;
		Right = rect.Right;
		Bottom = rect.Bottom;
	}

	@Override
	public BaseGraphic.RealRect getMinMaxRect() {
		// Unlike genDistRadius, an empty shape yields a default RealRect, a single vertex is still
		// measured, and glue points are always included. The box is mapped through the shape's own
		// transform from SchemeEngine.GenTransform and returned without changing the shape's
		// fields.
		final int cntPoint = getVerticesCount();
		if (cntPoint <= 0) {
			return new RealRect();
		}
		double[] pts;
		RealPoint minPt = new RealPoint(initMinX(), initMinY());
		RealPoint maxPt = new RealPoint(initMaxX(), initMaxY());

		if (!calcPrimPolylineBounds(minPt, maxPt)) {
			double ptX, ptY;
			for (int i = 0; i < cntPoint; i++) {
				ptX = getVertexX(i);
				ptY = getVertexY(i);
				if (maxPt.X < ptX) {
					maxPt.X = ptX;
				}
				if (maxPt.Y < ptY) {
					maxPt.Y = ptY;
				}
				if (minPt.X >= ptX) {
					minPt.X = ptX;
				}
				if (minPt.Y >= ptY) {
					minPt.Y = ptY;
				}
			}
		}
		int gluePointsCount = GluePoints == null ? 0 : GluePoints.size();
		for (int i = 0; i < gluePointsCount; i++) {
			GluePoint gp = GluePoints.get(i);
			if (maxPt.X < gp.ptX) {
				maxPt.X = gp.ptX;
			}
			if (maxPt.Y < gp.ptY) {
				maxPt.Y = gp.ptY;
			}
			if (minPt.X >= gp.ptX) {
				minPt.X = gp.ptX;
			}
			if (minPt.Y >= gp.ptY) {
				minPt.Y = gp.ptY;
			}
		}
		pts = new double[8];
		pts[0] = minPt.X;
		pts[1] = minPt.Y;
		pts[2] = maxPt.X;
		pts[3] = minPt.Y;
		pts[4] = maxPt.X;
		pts[5] = maxPt.Y;
		pts[6] = minPt.X;
		pts[7] = maxPt.Y;

		pts = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(this), pts);
		return ptArrToRect(pts, 4);
	}
}
