/*
 * Packs a raster image into a minimal Enhanced Metafile made of exactly three records: header, one
 * STRETCHDIBITS holding a 24-bit bottom-up DIB, and EOF. The byte-array overload first decodes the
 * input with ImageIO, and the image overload computes every record size up front. It then writes
 * all the fields little-endian into one exactly sized buffer and returns that buffer's backing
 * array. toBottomUpBgr24 supplies the pixel payload in the row order and padding the DIB header
 * declares.
 */
package inform.agent.schemes;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

//файл создается ровно с одной записью STRETCHDIBITS
public final class EmfImageWrapper {

    private static final int EMR_HEADER = 1;
    private static final int EMR_STRETCHDIBITS = 81;
    private static final int EMR_EOF = 14;

    private static final int ENHMETA_SIGNATURE = 0x464D4520; // " EMF" в little-endian
    private static final int SRCCOPY = 0x00CC0020;

    private EmfImageWrapper() {
    }

    /**
     * ImageIO.read returns null when no installed reader recognises the bytes, and that case is
     * turned into an IOException instead of a later NullPointerException.
     */
    public static byte[] wrap(byte[] content) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(content));
        if (image == null) {
            throw new IOException("Не удалось декодировать изображение");
        }
        return wrap(image);
    }

    public static byte[] wrap(BufferedImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        byte[] dib = toBottomUpBgr24(image);

        // DIB rows are padded to a multiple of 4 bytes. For example, width 5 gives 15 bytes of
        // pixels, and (15+3)/4*4 = 16.
        int rowSize = ((width * 3 + 3) / 4) * 4;
        int bitsSize = rowSize * height;
        int bmiSize = 40;
        int stretchHeaderSize = 80;
        int stretchRecordSize = stretchHeaderSize + bmiSize + bitsSize;
        int headerSize = 88;
        int eofSize = 20;
        // The sizes are fixed except for the pixels. For a 5x2 image, bitsSize = 32, the stretch
        // record is 80+40+32 = 152, and the total is 88+152+20 = 260 bytes. Any mismatch here
        // would overflow or underfill the allocated buffer.
        int totalSize = headerSize + stretchRecordSize + eofSize;

        ByteBuffer buf = ByteBuffer.allocate(totalSize).order(ByteOrder.LITTLE_ENDIAN);

        // ===== EMR_HEADER =====
        // Стандартный EMR_HEADER: 88 байт
        buf.putInt(EMR_HEADER);
        buf.putInt(headerSize);

        // enhmetaheader
        buf.putInt(0); // rclBounds.left
        buf.putInt(0); // rclBounds.top
        buf.putInt(width - 1); // rclBounds.right
        buf.putInt(height - 1); // rclBounds.bottom

        buf.putInt(0); // rclFrame.left
        buf.putInt(0); // rclFrame.top
        // Converts pixels to hundredths of a millimetre assuming 96 DPI, so 96 pixels give 2540.
        buf.putInt(Math.round(width / 96.0f * 2540.0f)); // rclFrame.right, 0.01 mm
        buf.putInt(Math.round(height / 96.0f * 2540.0f)); // rclFrame.bottom

        buf.putInt(ENHMETA_SIGNATURE);
        buf.putInt(0x00010000); // nVersion
        buf.putInt(totalSize); // nBytes
        // Must match the three records actually written: header, STRETCHDIBITS and EOF.
        buf.putInt(3); // nRecords
        buf.putShort((short) 1); // nHandles
        buf.putShort((short) 0); // sReserved
        buf.putInt(0); // nDescription
        buf.putInt(0); // offDescription
        buf.putInt(0); // nPalEntries

        buf.putInt(width); // szlDevice.cx
        buf.putInt(height); // szlDevice.cy
        // The same 96 DPI assumption in whole millimetres: 96 pixels give round(25.4) = 25.
        buf.putInt(Math.round(width * 25.4f / 96.0f)); // szlMillimeters.cx
        buf.putInt(Math.round(height * 25.4f / 96.0f)); // szlMillimeters.cy

        // ===== EMR_STRETCHDIBITS =====
        buf.putInt(EMR_STRETCHDIBITS);
        buf.putInt(stretchRecordSize);

        // bounds rect
        buf.putInt(0); // left
        buf.putInt(0); // top
        buf.putInt(width - 1); // right
        buf.putInt(height - 1); // bottom

        buf.putInt(0); // xDest
        buf.putInt(0); // yDest
        buf.putInt(0); // xSrc
        buf.putInt(0); // ySrc

        buf.putInt(width); // cxSrc
        buf.putInt(height); // cySrc
        // Offsets count from the start of the STRETCHDIBITS record, so the BITMAPINFOHEADER sits
        // right after the 80-byte fixed part and the pixels start at 120.
        buf.putInt(stretchHeaderSize); // offBmiSrc
        buf.putInt(bmiSize); // cbBmiSrc
        buf.putInt(stretchHeaderSize + bmiSize); // offBitsSrc
        buf.putInt(bitsSize); // cbBitsSrc
        buf.putInt(0); // usage: DIB_RGB_COLORS
        buf.putInt(SRCCOPY); // raster operation
        buf.putInt(width); // cxDest
        buf.putInt(height); // cyDest

        // BITMAPINFOHEADER

        buf.putInt(bmiSize);
        buf.putInt(width);
        // A positive height declares bottom-up row order, which is why toBottomUpBgr24 writes the
        // last image row first.
        buf.putInt(height); // positive => bottom-up DIB
        buf.putShort((short) 1);

        buf.putShort((short) 24); // 24-bit BGR
        buf.putInt(0); // BI_RGB
        buf.putInt(bitsSize);
        buf.putInt(0);
        buf.putInt(0);
        buf.putInt(0);
        buf.putInt(0);

        buf.put(dib);

        // EMR_EOF
        buf.putInt(EMR_EOF);
        buf.putInt(eofSize);
        buf.putInt(0);
        // The EOF record has no palette (count 0), a palette offset of 16 and a trailing size
        // equal to the record's own 20 bytes.
        buf.putInt(16);
        buf.putInt(eofSize);

        return buf.array();
    }

    /**
     * Builds the padded DIB pixel array, writing source row height-1 into DIB row 0 and so on.
     * Alpha is dropped, and padding bytes stay zero because a new Java array is zero-filled.
     */
    private static byte[] toBottomUpBgr24(BufferedImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int rowSize = ((width * 3 + 3) / 4) * 4;
        byte[] data = new byte[rowSize * height];

        for (int dibRow = 0; dibRow < height; dibRow++) {
            int srcY = height - 1 - dibRow;
            int rowOffset = dibRow * rowSize;
            for (int x = 0; x < width; x++) {
                // getRGB returns packed ARGB, so the low byte is blue, the next is green and bits
                // 16 to 23 are red.
                int rgb = image.getRGB(x, srcY);
                data[rowOffset + x * 3] = (byte) rgb; // Blue
                data[rowOffset + x * 3 + 1] = (byte) (rgb >> 8); // Green
                data[rowOffset + x * 3 + 2] = (byte) (rgb >> 16); // Red
            }
        }

        return data;
    }
}
