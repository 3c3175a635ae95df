/*
 * Feeds ExchangeSettings.parse tagged streams built with AgentTestSupport.tagged. It checks the
 * parsed fields, the refusal of malformed items, and the settings that logAndCheckSettings
 * rejects.
 */
package inform.agent.exchange;

import static org.junit.jupiter.api.Assertions.*;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;

import org.junit.jupiter.api.Test;

class ExchangeSettingsTest {

	static ExchangeSettings parse(inform.agent.AgentTestSupport.TaggedItems items) throws Exception {
		ExchangeSettings settings = new ExchangeSettings();
		settings.parse(new TaggedReader(inform.agent.AgentTestSupport.tagged(items)));
		return settings;
	}

	@Test
	void parsesPackedFiltersCodesAndTheLastOccurrence() throws Exception {
		ExchangeSettings s = parse(w -> {
			w.putString(1, "комментарий");
			// Tag 10 appears twice; the later item replaces the earlier one, so the filter ends as
			// {10} rather than {12, 19}.
			w.putRaw(10, PexExportRequestTest.packedInts(12, 19));
			w.putRaw(10, PexExportRequestTest.packedInts(10));
			w.putInt32(12, 1);
			w.putInt32(18, 3);
			w.putDouble(6, 0);
			w.putInt32(4, 7);
		});
		assertEquals("комментарий", s.fileComment);
		assertArrayEquals(new int[] { 10 }, s.nodesTypesFilter.toArray());
		assertEquals(ExchangeSettings.ExportChanges.ecContentOnly, s.exportChanges);
		assertEquals(ExchangeSettings.DataExportType.etSelectedDatabase, s.exportData);
		// Settings that were not written keep their defaults: no databases to process, no import
		// action and no users filter.
		assertTrue(s.databasesToProcess.isEmpty());
		assertEquals(ExchangeSettings.DataImportType.itNone, s.dataImportAction);
		assertNull(s.exportUsersFilter);

		// An unknown code under tag 18 falls back to etNone instead of failing.
		assertEquals(ExchangeSettings.DataExportType.etNone, parse(w -> w.putInt32(18, 9)).exportData);
		// A 6-byte filter has the wrong size and is refused with a message naming the setting; a
		// 12-byte item under tag 16 is refused too.
		InformException e = assertThrows(InformException.class, () -> parse(w -> w.putRaw(10, new byte[6])));
		assertEquals("Invalid TAG_EXCHANGE_SETTING_NODES_TYPES_FILTER size", e.getMessage());
		assertThrows(InformException.class, () -> parse(w -> w.putRaw(16, new byte[12])));
	}

	@Test
	void logAndCheckSettingsRefusesReplacingImportsAndMissingAudit() throws Exception {
		// Value 1 under tags 4 and 9 passes; value 2 under either is refused, as is value 2 under
		// tag 5, each with its own message.
		parse(w -> {
			w.putInt32(4, 1);
			w.putInt32(9, 1);
		}).logAndCheckSettings();
		InformException e = assertThrows(InformException.class, () -> parse(w -> w.putInt32(4, 2)).logAndCheckSettings());
		assertEquals("Замещение при импорте данных запрещено.", e.getMessage());
		e = assertThrows(InformException.class, () -> parse(w -> w.putInt32(9, 2)).logAndCheckSettings());
		assertEquals("Замещение констант при импорте запрещено.", e.getMessage());
		e = assertThrows(InformException.class, () -> parse(w -> w.putInt32(5, 2)).logAndCheckSettings());
		assertEquals("Не настроена регистрация данных в журналах аудита.", e.getMessage());
	}
}
