/*
 * Checks that EmfImageWrapper turns a PNG into a 260-byte sequence of three records holding the
 * pixels as bottom-up rows, and rejects bytes that are not an image.
 */
package inform.agent.schemes;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

class EmfImageWrapperTest {

	@Test
	void wrapsAnImageAsThreeRecordsWithBottomUpPaddedRows() throws Exception {
		BufferedImage image = new BufferedImage(5, 2, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, 0x112233); // top-left
		image.setRGB(4, 1, 0xAABBCC); // bottom-right
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(image, "png", png);

		byte[] emf = EmfImageWrapper.wrap(png.toByteArray());
		// The records chain by their sizes: 88 at offset 0, 152 at 88 and 20 at 240, ending at
		// 260.
		assertEquals(260, emf.length);
		ByteBuffer b = ByteBuffer.wrap(emf).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(1, b.getInt(0));
		assertEquals(88, b.getInt(4));
		assertEquals(0x464D4520, b.getInt(40));
		assertEquals(260, b.getInt(48));
		assertEquals(81, b.getInt(88));
		assertEquals(152, b.getInt(92));
		assertEquals(14, b.getInt(240));
		assertEquals(20, b.getInt(244));

		// Pixel bits start 120 bytes into the second record, 88 + 120 = 208; each row is 5 × 3 =
		// 15 bytes with colours in B, G, R order.
		int bits = 88 + 120;
		// row 0 of the DIB is the image's bottom row, 16 bytes with one of padding
		assertEquals((byte) 0xCC, emf[bits + 12]);
		assertEquals((byte) 0xBB, emf[bits + 13]);
		assertEquals((byte) 0xAA, emf[bits + 14]);
		assertEquals(0, emf[bits + 15]);
		assertEquals(0x33, emf[bits + 16]);
		assertEquals(0x22, emf[bits + 17]);
		assertEquals(0x11, emf[bits + 18]);

		// Three arbitrary bytes are not a decodable image and give an IOException.
		assertThrows(java.io.IOException.class, () -> EmfImageWrapper.wrap(new byte[] { 1, 2, 3 }));
	}
}
