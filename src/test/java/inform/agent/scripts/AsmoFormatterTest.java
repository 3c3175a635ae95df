/*
 * Checks AsmoFormatter, a printf-style formatter with upper-case conversions, explicit "n:"
 * argument indexes and "*" widths or precisions taken from the arguments, including how it ends on
 * a truncated format and which errors it raises.
 */
package inform.agent.scripts;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AsmoFormatterTest {

	static String format(String format, Object... args) throws Exception {
		return new AsmoFormatter(format, args).execute();
	}

	@Test
	void widthPrecisionSignAndJustification() throws Exception {
		// Left justification adds no trailing spaces here; %.4D pads -42 to four digits after the
		// sign, %.3S cuts to three characters, and %N and %M group thousands with spaces.
		assertEquals("00042|ab|3.14", format("%5D|%-8S|%.2F", 42, "ab", 3.14159));
		assertEquals("  3.14|-0042|hel|12 345.60|1 234 567.89", format("%6.2F|%.4D|%.3S|%N|%M", 3.14159, -42, "hello", 12345.6, 1234567.891));
		// %.3E keeps three significant digits, so 1234.5 becomes 1.23E3.
		assertEquals("ff|2.5|1.23E3|100%", format("%X|%G|%.3E|%D%%", 255, 2.50, 1234.5, 100));
		// the zero padding of D follows the sign, space padding goes ahead of it
		assertEquals("-0042|-05| -3.14", format("%5D|%3D|%6.2F", -42, -5, -3.14));
		// a character shorter than the precision, numbers past the int range
		assertEquals("a|5000000000|12a05f200", format("%.3S|%D|%X", 'a', 5_000_000_000L, 5e9));
	}

	@Test
	void explicitIndexesAndStarArguments() throws Exception {
		// Index 2 picks the third argument, and the next plain specifier continues with the
		// fourth.
		assertEquals("c|d", format("%2:S|%S", "a", "b", "c", "d"));
		assertEquals("   ab|xy", format("%*S|%*S", 5, "ab", -5, "xy"));
		assertEquals("0007", format("%.*D", 4, 7));
		// %D accepts a numeric string and drops its leading zeros, though a string is refused as a
		// * width further down.
		assertEquals("7", format("%D", "007"));
	}

	@Test
	void aFormatCutOffInsideASpecifierEndsTheText() throws Exception {
		assertEquals("abc|x|y", format("abc%") + "|" + format("x%5", 1) + "|" + format("y%1:", 1, 2));
	}

	@Test
	void missingOrUnfitArgumentsAreErrors() {
		Exception e = assertThrows(Exception.class, () -> format("%D %D", 1));
		assertEquals("'No argument for format  '%D %D'", e.getMessage());
		e = assertThrows(Exception.class, () -> format("%F", "text"));
		assertEquals("Format '%F' invalid or incompatible with argument", e.getMessage());
		assertThrows(Exception.class, () -> format("%*D", "5", 1));
		// NaN prints as NaN instead of failing.
		assertEquals("aNaNb", assertDoesNotThrow(() -> format("a%Fb", Double.NaN)));
	}
}
