/*
 * Reads literals of the XSD numeric base types by each type's lexical rules, and gives their values
 * in a form where equal numbers are equal keys: decimal and integer types as BigDecimal without
 * trailing zeros, float as Float and double as Double, with negative zero as zero.
 */
package io.ralraro.core.pattern

import java.math.BigDecimal

enum class XsdNumericSyntax(private val lexical: Regex) {
    DECIMAL(Regex("""[+-]?(\d+(\.\d*)?|\.\d+)""")),
    INTEGER(Regex("""[+-]?\d+""")),
    FLOAT(Regex("""[+-]?(\d+(\.\d*)?|\.\d+)([eE][+-]?\d+)?|-?INF|NaN""")),
    DOUBLE(Regex("""[+-]?(\d+(\.\d*)?|\.\d+)([eE][+-]?\d+)?|-?INF|NaN""")),
    ;

    fun comparisonValue(baseType: String, text: String): Number {
        if (!lexical.matches(text)) throw ContractException("'$text' is not a valid xs:$baseType literal.")
        return when (this) {
            DECIMAL -> BigDecimal(text).stripTrailingZeros()
            INTEGER -> BigDecimal(text).stripTrailingZeros().also { value ->
                val (minimum, maximum) = INTEGER_RANGES.getValue(baseType)
                if (minimum != null && value < BigDecimal(minimum) || maximum != null && value > BigDecimal(maximum)) {
                    throw ContractException("'$text' is outside the range of xs:$baseType.")
                }
            }
            // Kotlin spells infinity "Infinity"; NaN and the numerals read as they are.
            FLOAT -> text.replace("INF", "Infinity").toFloat().let { if (it == 0f) 0f else it }
            DOUBLE -> text.replace("INF", "Infinity").toDouble().let { if (it == 0.0) 0.0 else it }
        }
    }

    companion object {
        private val INTEGER_RANGES: Map<String, Pair<String?, String?>> = mapOf(
            "integer" to (null to null),
            "long" to ("-9223372036854775808" to "9223372036854775807"),
            "int" to ("-2147483648" to "2147483647"),
            "short" to ("-32768" to "32767"),
            "byte" to ("-128" to "127"),
            "nonNegativeInteger" to ("0" to null),
            "positiveInteger" to ("1" to null),
            "nonPositiveInteger" to (null to "0"),
            "negativeInteger" to (null to "-1"),
            "unsignedLong" to ("0" to "18446744073709551615"),
            "unsignedInt" to ("0" to "4294967295"),
            "unsignedShort" to ("0" to "65535"),
            "unsignedByte" to ("0" to "255"),
        )

        fun forBaseType(baseType: String): XsdNumericSyntax =
            when (baseType) {
                "decimal" -> DECIMAL
                "float" -> FLOAT
                "double" -> DOUBLE
                in INTEGER_RANGES -> INTEGER
                else -> throw ContractException("Unsupported XSD numeric base type '$baseType'.")
            }
    }
}
