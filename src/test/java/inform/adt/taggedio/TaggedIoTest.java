/*
 * Tests the tagged stream format end to end. TaggedWriter writes each item as a header of a
 * two-byte tag, a type byte and a four-byte length, all little-endian, followed by the data, and
 * TaggedReader or StreamTaggedReader read the items back in order. The cases cover every item
 * type, refusal of wrong types and truncated input, nested streams read by an expected tag, and
 * SendReadyTaggedWriter calling back once its buffer reaches the notify size.
 */
package inform.adt.taggedio;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TaggedIoTest {

	@Test
	void everyItemTypeRoundTrips() throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		TaggedWriter w = new TaggedWriter(os);
		w.putEmpty(1);
		w.putInt08(2, (byte) -5);
		w.putBool(3, true);
		w.putInt32(4, -123456);
		w.putDouble(5, 2.5);
		w.putRaw(6, new byte[] { 9, 8, 7 });
		w.putAnsi(7, "Привет");
		w.putString(8, "строка");
		w.putUnicode(9, "юникод");
		w.flush();

		byte[] bytes = os.toByteArray();
		// header of the int32 item: tag 4, type 3, length 4, little-endian
		assertArrayEquals(new byte[] { 4, 0, 3, 4, 0, 0, 0 }, java.util.Arrays.copyOfRange(bytes, 7 + 8 + 8, 7 + 8 + 8 + 7));
		TaggedReader r = new TaggedReader(bytes);
		// getNextTag moves to the next item and returns its tag, while next() moves the same way
		// and answers whether an item was there; at the end getNextTag returns 0.
		assertEquals(1, r.getNextTag());
		assertEquals(0, r.getCurrentTagSize());
		assertTrue(r.next());
		assertEquals(-5, r.getInt());
		assertTrue(r.next());
		assertTrue(r.getBoolean());
		assertTrue(r.next());
		assertEquals(-123456, r.getInt());
		assertTrue(r.next());
		assertEquals(2.5, r.getDouble());
		assertTrue(r.next());
		assertArrayEquals(new byte[] { 9, 8, 7 }, r.getRaw());
		assertTrue(r.next());
		assertEquals("Привет", r.getString());
		// The ansi item holds one byte per character: six letters, six bytes.
		assertEquals(6, r.getCurrentTagSize());
		assertTrue(r.next());
		assertEquals("строка", r.getString());
		assertTrue(r.next());
		assertEquals("юникод", r.getString());
		assertFalse(r.next());
		assertEquals(0, r.getNextTag());
	}

	@Test
	void wrongTypeAndTruncatedStreamAreRefused() throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		TaggedWriter w = new TaggedWriter(os);
		w.putDouble(1, 1.0);
		w.putRaw(2, new byte[] { 1, 2, 3, 4 });
		w.flush();
		TaggedReader r = new TaggedReader(os.toByteArray());
		r.next();
		// A getter of the wrong type refuses the current item: a double is not a string, and raw
		// bytes are not an int.
		assertThrows(TaggedReaderException.class, r::getString);
		r.next();
		assertThrows(TaggedReaderException.class, r::getInt);

		// The double item takes 7 + 8 = 15 bytes, so keeping 10 cuts it inside its data and next()
		// must refuse it.
		byte[] cut = java.util.Arrays.copyOf(os.toByteArray(), 10);
		TaggedReader broken = new TaggedReader(cut);
		assertThrows(TaggedReaderException.class, broken::next);
	}

	@Test
	void nestedStreamsAndMarkerThenItemReads() throws Exception {
		// as Diagram writes a serie: an empty marker, then a raw 202 holding a nested stream
		ByteArrayOutputStream inner = new ByteArrayOutputStream();
		TaggedWriter iw = new TaggedWriter(inner);
		iw.putDouble(1, 77);
		iw.putInt32(3, 4);
		iw.flush();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		TaggedWriter w = new TaggedWriter(os);
		w.putEmpty(1);
		w.putRaw(202, inner);
		// as a table node holds its database: an empty 20, then a double 151
		w.putEmpty(20);
		w.putDouble(151, 105);
		w.putEmpty(30);
		w.putInt32(152, 1);
		w.flush();

		TaggedReader r = new TaggedReader(os.toByteArray());
		assertTrue(r.next());
		// skip passes over the empty marker; getStreamReader(202) then reads the next item as a
		// nested reader, and that item must carry tag 202.
		r.skip();
		TaggedReader nested = r.getStreamReader(202);
		assertEquals(1, nested.getNextTag());
		assertEquals(77.0, nested.getDouble());
		assertEquals(3, nested.getNextTag());
		assertEquals(4, nested.getInt());
		assertFalse(nested.next());

		assertEquals(20, r.getNextTag());
		r.skip();
		assertEquals(105.0, r.getDouble(151));

		assertEquals(30, r.getNextTag());
		r.skip();
		// The next item is the int32 tagged 152, so asking for a double under tag 151 fails with a
		// message that names the tag it found.
		TaggedReaderException e = assertThrows(TaggedReaderException.class, () -> r.getDouble(151));
		assertTrue(e.getMessage().contains("152"));
		assertThrows(TaggedReaderException.class, () -> r.getStreamReader(202));
	}

	@Test
	void streamReaderReadsItemsFromAnInputStream() throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		TaggedWriter w = new TaggedWriter(os);
		w.putInt32(7, 10);
		w.putRaw(22, new byte[16]);
		w.flush();
		StreamTaggedReader r = new StreamTaggedReader(new java.io.ByteArrayInputStream(os.toByteArray()));
		assertEquals(7, r.getNextTag());
		assertEquals(10, r.getInt());
		assertEquals(22, r.getNextTag());
		// StreamTaggedReader gives the same items when reading from an InputStream, here a 16-byte
		// raw item.
		assertEquals(16, r.getRaw().length);
		assertFalse(r.next());
	}

	@Test
	void sendReadyWriterNotifiesAtNotifySizeAndWritesToTheResetStream() throws Exception {
		List<byte[]> blocks = new ArrayList<>();
		ByteArrayOutputStream[] current = { new ByteArrayOutputStream() };
		SendReadyTaggedWriter[] writer = new SendReadyTaggedWriter[1];
		// The callback flushes, stores the finished block and restarts the writer on a fresh
		// stream, the way a sender would ship each full block.
		SendReadyResponse response = () -> {
			writer[0].flush();
			blocks.add(current[0].toByteArray());
			current[0] = new ByteArrayOutputStream();
			writer[0].reset(current[0]);
		};
		writer[0] = new SendReadyTaggedWriter(current[0], response);
		// each int32 item is 11 bytes: two reach 22
		writer[0].setNotifySize(22);
		writer[0].putInt32(1, 1);
		assertEquals(0, blocks.size());
		writer[0].putInt32(1, 2);
		assertEquals(1, blocks.size());
		writer[0].putInt32(1, 3);
		writer[0].flush();
		// The third item, 11 bytes, stays below the notify size, and flush alone makes no
		// callback.
		assertEquals(1, blocks.size());
		assertEquals(22, blocks.get(0).length);
		// Only the item written after the reset is in the new stream.
		TaggedReader rest = new TaggedReader(current[0].toByteArray());
		assertTrue(rest.next());
		assertEquals(3, rest.getInt());
		assertFalse(rest.next());
	}
}
