/*
 * A raster image shape: the size of its picture data and bitmap, and the fractions of the picture
 * cropped from each side. Its tagged data nests the BaseShape data under tag 3, then 101 image
 * size, 102 bitmap width, 103 bitmap height and 104 the crop fractions (left, top, right, bottom;
 * packed doubles).
 */
package inform.agent.schemes;

import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Holds a raster picture's size data and four crop fractions, and carries them through copying and
 * the tagged stream. parse accepts its tags in any order: tag 3 goes to the BaseShape parse, 101
 * to 103 are ints, and 104 is a raw block of four little-endian doubles at offsets 0, 8, 16 and
 * 24. Tags it does not know are skipped. writeTaggedData emits the same tags, and assign copies
 * every field after the base copy.
 */
@SuppressWarnings("serial")
public class Image extends BaseShape {
	/**
	 * Only read from tag 101 and written back, and no other code in this class uses it.
	 */
	protected int ImageSize;
	protected int BmpWidth;
	protected int BmpHeight;
	public double LeftCropPercentage;
	public double TopCropPercentage;
	public double RightCropPercentage;
	public double BottomCropPercentage;

	@Override
	public int shapeType() {
		return 204;
	}

	@Override
	public void assign(BaseGraphic dest) throws IllegalAccessException, InstantiationException {
		super.assign(dest);
		Image image = (Image) dest;
		image.ImageSize = ImageSize;
		image.BmpWidth = BmpWidth;
		image.BmpHeight = BmpHeight;
		image.LeftCropPercentage = LeftCropPercentage;
		image.TopCropPercentage = TopCropPercentage;
		image.RightCropPercentage = RightCropPercentage;
		image.BottomCropPercentage = BottomCropPercentage;
	}

	@Override
	protected void parse(SchemeParser parser, TaggedReader reader) throws IOException, TaggedReaderException {
		while (reader.next()) {
			switch (reader.getCurrentTag()) {
				case 3:
					super.parse(parser, reader.getStreamReader());
					break;
				case 101:
					ImageSize = reader.getInt();
					break;
				case 102:
					BmpWidth = reader.getInt();
					break;
				case 103:
					BmpHeight = reader.getInt();
					break;
				case 104: {
					byte[] crop = reader.getRaw();
					// A block shorter than 32 bytes sets none of the four fractions. For example,
					// a 24-byte block leaves them at their earlier values, which are 0 on a new
					// Image.
					if (crop.length >= 32) {
						LeftCropPercentage = LittleEndian.getDouble(crop, 0);
						TopCropPercentage = LittleEndian.getDouble(crop, 8);
						RightCropPercentage = LittleEndian.getDouble(crop, 16);
						BottomCropPercentage = LittleEndian.getDouble(crop, 24);
					}
					break;
				}
			}
		}
	}

	@Override
	public synchronized void writeTaggedData(TaggedWriter writer, boolean clipboard, boolean simult) throws IOException {
		// The BaseShape data is buffered and nested as one raw tag 3, the form parse expects for
		// case 3.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		TaggedWriter subWriter = new TaggedWriter(os);
		super.writeTaggedData(subWriter, clipboard, simult);
		subWriter.flush();
		writer.putRaw(3, os);
		writer.putInt32(101, ImageSize);
		writer.putInt32(102, BmpWidth);
		writer.putInt32(103, BmpHeight);
		// The fractions are written in the left, top, right, bottom order that parse reads back
		// from offsets 0, 8, 16 and 24.
		SchemeUtils.writeDoubles(writer, 104, LeftCropPercentage, TopCropPercentage, RightCropPercentage, BottomCropPercentage);
	}
}
