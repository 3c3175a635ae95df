/*
 * Expands a printf-like format string against an argument array. execute scans the format left to
 * right and copies literal text. For each % specifier it reads an optional explicit argument index
 * "N:", a '-' flag, a width or '*', a precision or ".*", and a conversion letter, consuming
 * arguments from a cursor that restarts on every call. Numbers are rendered through DecimalFormat
 * patterns chosen by the letter, while strings and characters go through S or D. addBuf and
 * applyWidth then lay out the padding, sign, precision zeros and text. Failures are thrown as
 * plain Exception with messages built by createExceptionString.
 */
package inform.agent.scripts;

import inform.agent.Core;
import inform.agent.SmartNumberConverter;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class AsmoFormatter {
    private String format;
    private Object[] args;

    /**
     * Codes passed to createExceptionString: 1 means the format does not fit the argument, 2 means
     * no argument remains.
     */
    private static final int INVALID_FORMAT_ERROR = 1;
    private static final int ARGUMENT_MISSING_ERROR = 2;

    public AsmoFormatter(String format, Object[] args) {
        this.format = format;
        this.args = args;
    }

    /**
     * Only ASCII digits count, so any other character ends index, width and precision parsing.
     */
    private static boolean charIsNumber(char c) {
        return c >= '0' && c <= '9';
    }

    /**
     * The character at i, or '\0' past the end of the format, which ends the expansion like any
     * other character that is not a conversion letter.
     */
    private char charAtOrEnd(int i) {
        return (i < format.length()) ? format.charAt(i) : '\0';
    }

    private static boolean charIsLetter(char c) {
        return c >= 'A' && c <= 'z';
    }

    /**
     * Unknown codes yield an empty message.
     */
    private static String createExceptionString(int code, String format) {
        switch (code) {
            case INVALID_FORMAT_ERROR:
                return "Format '" + format + "' invalid or incompatible with argument";
            case ARGUMENT_MISSING_ERROR:
                return "'No argument for format  '" + format + "'";
            default:
                return "";
        }
    }

    /**
     * Дополнение до ширины поля нулями (формат D) или пробелами
     */
    private void applyWidth(StringBuilder buff, int numChar, int negative, char formatChar, int precision, int width) {
        // max is the number of digit positions the value will occupy: precision when it is larger,
        // except for S, whose precision only truncates.
        int max = numChar;
        if (precision != -1)
            if (precision > numChar && formatChar != 'S') {
                max = precision;
            } else {
                max = numChar;
            }
        // Widths above 256 are clamped, so "%1000D" pads as if the width were 256.
        if (width > 256) width = 256;
        // Pads width minus digits minus sign; for example, "%5D" with 42 adds 3 zeros to give
        // "00042", and "%6.2F" with 3.14159 adds 2 spaces before "3.14".
        if (width != -1 && width > (max + negative)) {
            for (int i = max + 1 + negative; i <= width; i++) {
                buff.append((formatChar == 'D') ? '0' : ' ');
            }
        }
    }

    /**
     * Every caller passes -1 for itemLen and strLen, so numChar starts as the full text length.
     */
    private void addBuf(String ch, StringBuilder buff, char formatChar, int itemLen, int strLen, boolean leftJustification, int precision, int width) {
        int numChar = strLen;
        int i = 0;
        int negative = 0;

        if (strLen == -1) numChar = ch.length();

        if (itemLen > -1) {
            if (numChar > itemLen) {
                numChar = itemLen;
            }
        }
        // A leading minus is not counted as a digit, so width and precision apply to the digits
        // only.
        if ((ch.length() > 0) && (ch.charAt(i) == '-') && (formatChar != 'S')) {
            numChar--;
            negative = 1;
        }

        // Padding is only ever written before the text, so a left-justified field gets no width
        // padding at all. Space padding goes ahead of the sign.
        if (!leftJustification && formatChar != 'D') applyWidth(buff, numChar, negative, formatChar, precision, width);

        // The sign goes ahead of the zero padding of D and the precision zeros; for example,
        // "%5D" and "%.4D" with -42 both give "-0042".
        if ((negative == 1) && (formatChar != 'U')) {
            i++;
            buff.append('-');
        }
        if (!leftJustification && formatChar == 'D') applyWidth(buff, numChar, negative, formatChar, precision, width);
        if ((precision != -1) && (precision > numChar) && (formatChar != 'S') && (formatChar != 'G')) {
            for (int j = numChar + 1; j <= precision; j++) buff.append('0');
        }
        // For S, precision truncates the text, so "%.3S" with "hello" gives "hel"; for String
        // arguments, execute has already dropped a precision longer than the text.
        if ((formatChar == 'S') && (precision != -1))
            buff.append(ch.substring(i, i + precision));
        else
            buff.append(ch.substring(i));
    }

    /**
     * Returns the expanded text, or throws when a specifier does not fit its argument or arguments
     * run out. Parsing stops silently, returning what was built so far, at a '.' ending the format
     * or at a non-letter conversion character.
     */
    public String execute() throws Exception {
        boolean leftJustification;
        // An empty format returns before args is touched.
        if (format.isEmpty()) return "";
        // The cursor starts at -1 because each specifier increments it before use, so the first
        // specifier reads args[0].
        int argsIndex = -1;
        int i = 0;
        int precision = -1;
        StringBuilder buffer = new StringBuilder();
        while (i < format.length()) {
            if (format.charAt(i) != '%') {
                buffer.append(format.charAt(i));
                i++;
            } else {
                i++;
                // "%%" выводит символ '%'
                if ((i < format.length()) && (format.charAt(i) == '%')) {
                    buffer.append('%');
                    i++;
                    continue;
                }

                int width = -1;
                Object currentArg;
                // The cursor advances once per specifier even when an explicit index then replaces
                // it.
                argsIndex++;

                // Leading digits are an argument index when followed by ':' and a width otherwise;
                // for example, "%2:S" formats args[2], and later specifiers continue from args[3].
                if (charIsNumber(charAtOrEnd(i))) {
                    String numStr = "";
                    while ((i < format.length()) && (charIsNumber(format.charAt(i)))) {
                        numStr += format.charAt(i);
                        i++;
                    }

                    int firstNumber = Integer.parseInt(numStr);

                    if ((i < format.length()) && (format.charAt(i) == ':')) {
                        i++;
                        argsIndex = firstNumber;
                    } else {
                        width = firstNumber;
                        if (width < 0) width = -1;
                    }
                } else {
                    if (charAtOrEnd(i) == ':') {
                        // A bare ':' selects the first argument.
                        argsIndex = 0;
                        i++;
                    }
                }

                if (charAtOrEnd(i) == '-') {
                    leftJustification = true;
                    i++;
                } else {
                    leftJustification = false;
                }

                // -2 marks a width to be taken from the arguments once the conversion letter is
                // reached.
                if (charAtOrEnd(i) == '*') {
                    width = -2;
                    i++;
                } else if (charIsNumber(charAtOrEnd(i))) {
                    StringBuilder numStr = new StringBuilder();
                    while ((i < format.length()) && (charIsNumber(format.charAt(i)))) {
                        numStr.append(format.charAt(i));
                        i++;
                    }
                    if (numStr.length() > 0)
                        width = Integer.parseInt(numStr.toString());
                }
                if (charAtOrEnd(i) == '.') {
                    i++;
                    // A '.' at the very end of the format ends the whole expansion.
                    if (i >= format.length()) break;
                    if (format.charAt(i) == '*') {
                        precision = -2;
                        i++;
                    } else {
                        StringBuilder numStr = new StringBuilder();
                        while ((i < format.length()) && (charIsNumber(format.charAt(i)))) {
                            numStr.append(format.charAt(i));
                            i++;
                        }
                        // "%.F" has no digits, so parseInt fails; the error is logged and the
                        // default precision is used.
                        try {
                            precision = Integer.parseInt(numStr.toString());
                            if (precision < 0) precision = -1;
                        } catch (Exception e) {
                            Core.logger.error(null, e);
                            precision = -1;
                        }
                    }
                } else {
                    precision = -1;
                }
                // A character that is not a conversion letter, or the end of the format, ends the
                // expansion, dropping the rest of the format.
                if (charIsLetter(charAtOrEnd(i))) {
                    char formatChar = Character.toUpperCase(format.charAt(i));
                    i++;
                    // A '*' width consumes an Integer argument placed before the value; a negative
                    // value such as -6 becomes width 6 with the justification flipped.
                    if (width == -2) {
                        if (argsIndex < args.length) {
                            if (args[argsIndex] instanceof Integer) {
                                width = (Integer) args[argsIndex];
                                if (width < 0) {
                                    leftJustification = !leftJustification;
                                    width = -width;
                                }
                                argsIndex++;
                            } else {
                                throw new Exception(createExceptionString(INVALID_FORMAT_ERROR, format));
                            }
                        } else {
                            throw new Exception(createExceptionString(ARGUMENT_MISSING_ERROR, format));
                        }
                    }

                    // A '*' precision likewise consumes the next Integer argument; a negative one
                    // means no precision, as a negative written precision does.
                    if (precision == -2) {
                        if (argsIndex < args.length) {
                            if (args[argsIndex] instanceof Integer) {
                                precision = (Integer) args[argsIndex];
                                if (precision < 0) precision = -1;
                                argsIndex++;
                            } else {
                                throw new Exception(createExceptionString(INVALID_FORMAT_ERROR, format));
                            }
                        } else {
                            throw new Exception(createExceptionString(ARGUMENT_MISSING_ERROR, format));
                        }
                    }

                    // The value argument comes after any argument consumed by '*'.
                    if (argsIndex < args.length) {
                        currentArg = args[argsIndex];
                    } else {
                        throw new Exception(createExceptionString(ARGUMENT_MISSING_ERROR, format));
                    }

                    String arg;
                    // Параметр currentArg является символом
                    if (currentArg instanceof Character) {
                        if (formatChar == 'S') {
                            arg = Character.toString((char) currentArg);
                            if (precision > arg.length()) precision = -1;
                            addBuf(arg, buffer, formatChar, -1, -1, leftJustification, precision, width);
                        } else {
                            throw new Exception(createExceptionString(INVALID_FORMAT_ERROR, format));
                        }
                    // Параметр currentArg является числом
                    } else if (currentArg instanceof Number) {
                        arg = "";
                        Number number = (Number) currentArg;
                        // A number rejected by SmartNumberConverter.isFinite is written as its own
                        // toString, with no layout, and the format goes on.
                        if (!SmartNumberConverter.isFinite(number.doubleValue())) {
                            buffer.append(number.toString());
                            continue;
                        }
                        String fmtStr = "";
                        // An oversized precision falls back to 15 digits for G and E and to 2 for
                        // the other letters.
                        if ((formatChar == 'G') || (formatChar == 'E')) {
                            if (precision > 18) precision = 15;
                        } else {
                            if (precision > 18) precision = 2;
                        }
                        // The separators are forced to '.' for decimals and a space for grouping,
                        // whatever the default locale.
                        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
                        decimalFormatSymbols.setDecimalSeparator('.');
                        decimalFormatSymbols.setGroupingSeparator(' ');
                        DecimalFormat df = null;
                        switch (formatChar) {
                            // D Десятичный integer формат
                            case 'D': {
                                // longValue truncates toward zero, so 3.9 gives "3" and -3.9 gives
                                // "-3".
                                arg = Long.toString(number.longValue());
                                break;
                            }
                            // E Научный формат основанием 10 с показателем степени 'E'
                            case 'E': {
                                // Precision counts all significant digits; for example, precision
                                // 3 builds "0.00E0", which renders 1234.5 as "1.23E3".
                                fmtStr = "0.";
                                if (precision == -1) precision = 15;
                                for (int j = 0; j < (precision - 1); j++) {
                                    fmtStr += "0";
                                }
                                fmtStr += "E0";
                                df = new DecimalFormat(fmtStr, decimalFormatSymbols);
                                arg = df.format(number.doubleValue());
                                break;
                            }
                            // F Цифры с фиксированной точкой с точкой |., отделяющей дробные значения (precision количество цифр)
                            case 'F': {
                                // Precision 2 builds "#################0.00", so 5 gives "5.00"
                                // and 3.14159 gives "3.14".
                                if (precision == -1) precision = 2;
                                for (int j = 0; j < precision; j++) {
                                    fmtStr += "0";
                                }
                                fmtStr = "." + fmtStr;
                                fmtStr = "0" + fmtStr;
                                for (int j = 0; j < 17; j++) {
                                    fmtStr = "#" + fmtStr;
                                }
                                df = new DecimalFormat(fmtStr, decimalFormatSymbols);
                                arg = df.format(number.doubleValue());
                                break;
                            }
                            // G Формат с фиксированной точкой или экспоненциальный формат
                            case 'G': {
                                if (precision == -1) precision = 15;
                                // The pattern "0.#E0" is chosen only when the integer part has
                                // more characters than the precision and the value is also below
                                // 0.00001; every other value takes the fixed branch.
                                if (Integer.toString(number.intValue()).length() > precision
                                        &&  !((number.doubleValue() >= 0.00001))) {
                                    fmtStr = "0.#E0";
                                    df = new DecimalFormat(fmtStr, decimalFormatSymbols);
                                    arg = df.format(number.doubleValue());
                                } else {
                                    // Optional '#' fraction digits drop trailing zeros, so 2.50
                                    // gives "2.5" and 3.0 gives "3".
                                    for (int j = 0; j < precision; j++) {
                                        fmtStr += "#";
                                    }
                                    fmtStr = "." + fmtStr;
                                    fmtStr = "0" + fmtStr;
                                    for (int j = 0; j < 17; j++) {
                                        fmtStr = "#" + fmtStr;
                                    }
                                    df = new DecimalFormat(fmtStr, decimalFormatSymbols);
                                    arg = df.format(number.doubleValue());
                                }
                                break;
                            }
                            // M Отображение денежных сумм (два знака после запятой, с тысячными разделителями)
                            case 'M': {
                                // Always two decimals with groups of three; precision does not
                                // change the pattern, so 1234567.891 gives "1 234 567.89".
                                for (int j = 0; j < 2; j++) {
                                    fmtStr += "0";
                                }
                                fmtStr = "." + fmtStr;
                                fmtStr = "0" + fmtStr;

                                for (int j = 0; j < 17; j++) {
                                    fmtStr = "#" + fmtStr;
                                }
                                df = new DecimalFormat(fmtStr, decimalFormatSymbols);
                                df.setGroupingSize(3);
                                df.setGroupingUsed(true);
                                arg = df.format(number.doubleValue());
                                break;
                            }
                            // N Цифра с фиксированной точкой с точкой |., отделяющей дробные значения (precision количество цифр)
                            // и тысячными разделителями
                            case 'N': {
                                // The same pattern as F plus groups of three, so 12345.6 gives "12
                                // 345.60".
                                if (precision == -1) precision = 2;
                                for (int j = 0; j < precision; j++) {
                                    fmtStr += "0";
                                }
                                fmtStr = "." + fmtStr;
                                fmtStr = "0" + fmtStr;
                                for (int j = 0; j < 17; j++) {
                                    fmtStr = "#" + fmtStr;
                                }
                                df = new DecimalFormat(fmtStr, decimalFormatSymbols);
                                if (formatChar == 'N') {
                                    df.setGroupingSize(3);
                                    df.setGroupingUsed(true);
                                }
                                arg = df.format(number.doubleValue());
                                break;
                            }
                            // U Десятичное целое число
                            case 'U': {
                                // Produces the same text as D; the two differ only in how addBuf
                                // places a minus sign.
                                arg = Long.toString(number.longValue());
                                break;
                            }
                            // X Hex формат
                            case 'X': {
                                // Values with a fraction use Double.toHexString, for example 0.5
                                // gives "0x1.0p-1". Whole values in the int range use
                                // Integer.toHexString, so 255 gives "ff" and -1 gives "ffffffff";
                                // larger ones use Long.toHexString.
                                if ((number.doubleValue() - number.longValue()) != 0) {
                                    arg = Double.toHexString(number.doubleValue());
                                } else {
                                    arg = (number.longValue() == number.intValue()) ? Integer.toHexString(number.intValue()) : Long.toHexString(number.longValue());
                                }
                                break;
                            }
                            default: {
                                throw new Exception(createExceptionString(INVALID_FORMAT_ERROR, format));
                            }
                        }
                        // Empty text skips layout entirely, including width padding.
                        if (!arg.isEmpty())
                            addBuf(arg, buffer, formatChar, -1, -1, leftJustification, precision, width);
                    } else if (currentArg instanceof String) {
                        // Arguments that are not a Character, Number or String, null included,
                        // match no branch, so their specifier consumes them and writes nothing.
                        switch (formatChar) {
                            // String text must parse as an int, otherwise NumberFormatException
                            // propagates; leading zeros vanish, so "007" gives "7".
                            case 'D': {
                                // D Десятичный integer формат
                                arg = String.valueOf(Integer.parseInt((String) currentArg));
                                if (precision > arg.length()) precision = -1;
                                addBuf(arg, buffer, formatChar, -1, -1, leftJustification, precision, width);
                                break;
                            }
                            // S Строка, где precision является максимальной длиной выходной строки
                            case 'S': {
                                arg = String.valueOf(currentArg);
                                // A precision longer than the text is dropped, so truncation in
                                // addBuf happens only when precision is at most the text length.
                                if (precision > arg.length()) precision = -1;
                                addBuf(arg, buffer, formatChar, -1, -1, leftJustification, precision, width);
                                break;
                            }
                            default:
                                throw new Exception(createExceptionString(INVALID_FORMAT_ERROR, format));
                        }
                    }
                } else {
                    // Параметр формата, следующий за знаком %, не является буквенным
                    break;
                }
            }
        }
        // Literal text, "%%" and every completed specifier accumulate in one buffer, which is
        // returned whole.
        return buffer.toString();
    }
}
