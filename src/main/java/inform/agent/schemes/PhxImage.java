/*
 * Image shape that carries an embedded picture blob, a node value and brightness, contrast and
 * gamma settings on top of the base Image shape. parse reads the base shape from a nested stream
 * and then the image-specific tags, converting TIFF content to BMP on load. writeTaggedData
 * mirrors that layout: base data nested under tag 3, then the store flag, the raw content and an
 * optional image-format block. The two synchronized methods share ImageSize, BmpWidth and
 * BmpHeight, which are briefly changed during a write.
 */
package inform.agent.schemes;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class PhxImage extends Image {

	protected double Node = 0;
	protected boolean StoreImage = false;
	protected byte[] Content = null;

	public final static double DefaultBrightness = 50;
	public final static double DefaultContrast = 50;
	public final static double DefaultGamma = 1;

	protected double Brightness = DefaultBrightness;
	protected double Contrast = DefaultContrast;
	protected double Gamma = DefaultGamma;

	public void setStoreImage(boolean storeImage) {
		StoreImage = storeImage;
	}

	public double getBrightness() {
		return Brightness;
	}

	public double getContrast() {
		return Contrast;
	}

	public double getGamma() {
		return Gamma;
	}

	public PhxImage() {
		super();
	}

	@Override
	public void assign(BaseGraphic Dest) throws IllegalAccessException, InstantiationException {
		super.assign(Dest);
		PhxImage shape = (PhxImage) Dest;
		shape.Node = this.Node;
		shape.StoreImage = this.StoreImage;
		shape.Brightness = this.Brightness;
		shape.Contrast = this.Contrast;
		shape.Gamma = this.Gamma;
		if (Content == null) {
			shape.Content = null;
			return;
		}
		int count = Content.length;
		shape.Content = new byte[count];
		for (int i = 0; i < count; i++)
			shape.Content[i] = Content[i];
	}

	@Override
	protected void actualPaint(Graphics2D g2d, SchemeEngine Engine) throws IllegalAccessException, InstantiationException {
	}

	@Override
	protected void parse(SchemeParser Parser, TaggedReader reader) throws IOException,TaggedReaderException, InformException {
		TaggedReader StreamReader = null;
		while (reader.getNextTag() != 0) {
			switch (reader.getCurrentTag()) {
			case 3:
				StreamReader = reader.getStreamReader();
				if (StreamReader != null)
					super.parse(Parser, StreamReader);
				break;
			case 51:
				Node = reader.getDouble();
				break;
			case 113:
				StoreImage = reader.getBoolean();
				break;
			case 114:
				Content = getAsBmpContent(reader.getRaw());
				break;
			case 29:
				reader.skip();
				StreamReader = reader.getStreamReader(202);
				readTaggedImageFormat(StreamReader);
				break;
			}
		}
	}

	public byte[] getContent() {
		return Content;
	}

	public void setContent(byte[] content) {
		Content = content;
	}

	/**
	 * A null reader returns with the defaults left in place. Each setting is overwritten only when
	 * its tag is present.
	 */
	void readTaggedImageFormat(TaggedReader reader) throws IOException {
		if (reader == null)
			return;
		while (reader.next()) {
			switch (reader.getCurrentTag()) {
			case 1:
				Brightness = reader.getDouble();
				break;
			case 2:
				Contrast = reader.getDouble();
				break;
			case 3:
				Gamma = reader.getDouble();
				break;
			}
		}
	}

	// TIFF content is converted to BMP
	private byte[] getAsBmpContent(byte[] data) throws IOException, InformException {
		if (data == null) {
			return null;
		}
		byte[] TIFF1 = { 0x49, 0x49, 0x2A, 0x00 };
		byte[] TIFF2 = { 0x4D, 0x4D, 0x00, 0x2A };

		if (data.length < 4)
			return data;

		if ((TIFF1[0] == data[0] && TIFF1[1] == data[1] && TIFF1[2] == data[2] && TIFF1[3] == data[3])
				|| (TIFF2[0] == data[0] && TIFF2[1] == data[1] && TIFF2[2] == data[2] && TIFF2[3] == data[3])) {
			ByteArrayInputStream in = new ByteArrayInputStream(data);
			BufferedImage image = ImageIO.read(in);
			if (image == null) {
				throw new InformException("Java 8 not supported. Need version from Java 9");
			}
			BufferedImage convertedImage = new BufferedImage(image.getWidth(), image.getHeight(),
					BufferedImage.TYPE_INT_RGB);
			convertedImage.createGraphics().drawRenderedImage(image, null);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(convertedImage, "bmp", out);
			return out.toByteArray();
		}
		return data;
	}

	private static final int version = LittleEndian.getInt(new byte[] { 0x00, 0x00, 0x1D, 0x07 }, 0);
	
	@Override
	public int shapeType() {
		return 218;
	}

	@Override
	public int shapeVersion() {
		return version;
	}

	@Override
	public synchronized void writeTaggedData(TaggedWriter writer, boolean clipboard, boolean simult) throws IOException {
		if (writer == null)
			return;

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		TaggedWriter subWriter = new TaggedWriter(os);

		if (StoreImage && (Content != null)) {
			int oldImageSize = ImageSize;
			int oldBmpWidth = BmpWidth;
			int oldBmpHeight = BmpHeight;

			ImageSize = 1;
			BmpWidth = 1;
			BmpHeight = 1;
			super.writeTaggedData(subWriter, clipboard, simult);
			ImageSize = oldImageSize;
			BmpWidth = oldBmpWidth;
			BmpHeight = oldBmpHeight;
		} else
			super.writeTaggedData(subWriter, clipboard, simult);

		subWriter.flush();
		// Base data is nested under tag 3 only when the sub-writer produced bytes, which is the
		// layout parse expects.
		if (os.size() > 0)
			writer.putRaw(3, os);

		if (StoreImage) {
			writer.putBool(113, StoreImage);
			if (Content != null)
				writer.putRaw(114, Content);
			os = new ByteArrayOutputStream();
			subWriter = new TaggedWriter(os);
			writeTaggedImageFormat(subWriter);
			subWriter.flush();
			if (os.size() > 0) {
				// Empty tag 29 followed by raw tag 202 (0xCA) is the pair that parse's case 29
				// consumes. It is written only when at least one setting differs from its default.
				writer.putEmpty(0x1D);
				writer.putRaw(0xCA, os);
			}
		}
		writer.flush();
	}

	/**
	 * Writes only the values that differ from their defaults, so an image with all defaults
	 * produces an empty buffer and no format block at all.
	 */
	private synchronized void writeTaggedImageFormat(TaggedWriter writer) throws IOException {
		if (!SchemeUtils.isEqual(Brightness, DefaultBrightness))
			writer.putDouble(1, Brightness);
		if (!SchemeUtils.isEqual(Contrast, DefaultContrast))
			writer.putDouble(2, Contrast);
		if (!SchemeUtils.isEqual(Gamma, DefaultGamma))
			writer.putDouble(3, Gamma);
	}
}
