/*
 * Stateless string helpers for hex output, boolean and count formatting, CJK and kana checks,
 * capitalizing and URL decoding. Only formatCount chains members: findScale picks a CountFormat
 * entry, and that entry's formatValue applies its divisor and pattern.
 */
package rs.lib.util

import rs.lib.Logger
import java.io.UnsupportedEncodingException
import java.math.RoundingMode
import java.net.URLDecoder
import java.text.DecimalFormat
import java.util.Date
import java.util.Locale

object Strings {
    /**
     * Each byte is written in lowercase hex with no zero padding, so a newline (0x0A) gives "a"
     * and "A" (0x41) gives "41". A negative byte prints its unsigned form, so -1 gives "ff".
     */
    fun stringToHex(source: String): String {
        val builder = StringBuilder()
        val bytes = source.toByteArray()
        for (aByte in bytes) {
            val s = java.lang.String.format("%x", aByte)
            builder.append(s)
        }
        return builder.toString()
    }

    fun toHex(l: Long): String? {
        return toHex(l, 0)
    }

    /**
     * Digits are built from the lowest up by prepending n % 16, then zeros are added on the left.
     * For example, 255 gives "FF", and with minDigitCount 4 it gives "00FF". Zero skips the loop,
     * so it yields "" unless padding is requested. Negative input yields null.
     */
    fun toHex(l: Long, minDigitCount: Int): String? {
        var n = l
        if (n == -1L) {
            return null
        }
        if (n < 0) {
            Logger.error("toHex(), negative number, n=$n")
            return null
        }
        var s = ""
        while (n != 0L) {
            val digit = hexDigit(n % 16)
            s = StringBuilder().append(digit!!).append(s).toString()
            n /= 16
        }
        if (minDigitCount != 0 && s.length < minDigitCount) {
            val count = minDigitCount - s.length
            for (i in 0 until count) {
                s = StringBuilder().append("0").append(s).toString()
            }
        }
        return s
    }

    private fun hexDigit(l: Long): String? {
        if (l < 0 || l > 15) {
            Logger.error("hexDigit(), unexpected digit passed in, d=$l")
            return null
        }
        if (l < 10) {
            return "" + l
        }
        if (l == 10L) {
            return "A"
        }
        if (l == 11L) {
            return "B"
        }
        if (l == 12L) {
            return "C"
        }
        if (l == 13L) {
            return "D"
        }
        if (l == 14L) {
            return "E"
        }
        return if (l == 15L) {
            "F"
        } else null
    }

    private var trueString: String = "true"

    private var falseString: String = "false"

    fun booleanToString(value: Boolean): String {
        return if (value) trueString else falseString
    }

    val currentTimeHex: String
        get() {
            val date = Date()
            val millis = date.time
            return java.lang.Long.toHexString(millis)
        }

    /**
     * Only one-character results are padded: 7 gives "07", while -5 and 123 come back unchanged.
     */
    fun padToTwoDigits(value: Int): String {
        val s = "" + value
        return if (s.length == 1) "0$value" else "" + value
    }

    fun containsCjk(s: String): Boolean {
        for (ch in s.toCharArray()) {
            if (isCjkChar(ch)) {
                return true
            }
        }
        return false
    }

    fun isCjkChar(c: Char): Boolean {
        val block = Character.UnicodeBlock.of(c)
        return block === Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS || block === Character.UnicodeBlock.HANGUL_SYLLABLES
    }

    fun isJapaneseChar(c: Char): Boolean {
        val block = Character.UnicodeBlock.of(c)
        return Character.UnicodeBlock.HIRAGANA == block || Character.UnicodeBlock.KATAKANA == block || Character.UnicodeBlock.KATAKANA_PHONETIC_EXTENSIONS == block
    }

    /**
     * Uppercases only the first character, in the US locale. The value must be non-empty, because
     * substring(0, 1) throws on an empty string.
     */
    fun capitalize(value: String?): String? {
        if (value == null) {
            return null
        }
        val builder = StringBuilder()
        val s = value.substring(0, 1).uppercase(Locale.US)
        builder.append(s).append(value.substring(1))
        return builder.toString()
    }

    fun contains(array: Array<String>, s: String): Boolean {
        for (element in array) {
            if (ObjectUtil.equal(s, element)) {
                return true
            }
        }
        return false
    }

    fun urlDecode(str: String): String {
        return try {
            URLDecoder.decode(str, "utf-8")
        } catch (e: UnsupportedEncodingException) {
            str
        }
    }

    fun formatCount(value: Long): String {
        val scale = CountFormat.findScale(value)
        return scale.formatValue(value)
    }

    /**
     * Each divisor is the smallest value its entry covers. MLRDS and SMALL have no pattern and
     * return in formatValue before the pattern is used.
     */
    enum class CountFormat(value: Int, private val format: DecimalFormat?) {
        MLRDS(value = 1000000000, format = null),
        MILLIONS(1000000, DecimalFormat("#.##M")),
        THOUSANDS(1000, DecimalFormat("#.#k")), SMALL(0, null);

        val divisor: Long

        init {
            divisor = value.toLong()
            // Rounding down keeps a count from showing larger than it is: 999999 is 999.999 and
            // prints "999.9k", not "1000k".
            format?.setRoundingMode(RoundingMode.FLOOR)
        }

        fun formatValue(value: Long): String {
            if (this == SMALL) {
                return String.format("%d", value)
            }
            if (this == MLRDS) {
                return "\u221E"
            }
            // For example, 1234567 under MILLIONS is 1.234567, which #.##M floors to "1.23M". The
            // decimal separator follows the default locale.
            val scaledValue =
                value.toDouble() / divisor.toDouble()
            return format!!.format(scaledValue)
        }

        companion object {

            // Entries are declared from the largest divisor down
            fun findScale(value: Long): CountFormat {
                // Returns the first entry whose divisor fits: 1500 gives THOUSANDS, and 999
                // reaches SMALL's zero divisor. A negative value matches no entry and falls to the
                // SMALL return.
                for (format in CountFormat.values()) {
                    if (format.divisor <= value) {
                        return format
                    }
                }
                return SMALL
            }
        }
    }

}
