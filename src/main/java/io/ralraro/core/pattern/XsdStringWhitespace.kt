/*
 * XSD whitespace handling of text before it is read by its type.
 */
package io.ralraro.core.pattern

enum class XsdStringWhitespace {
    // Tabs, line feeds and carriage returns become spaces, runs of spaces become one, and leading
    // and trailing spaces go.
    COLLAPSE,
    ;

    fun normalize(text: String): String = text.replace(WHITESPACE, " ").trim(' ')

    companion object {
        private val WHITESPACE = Regex("[ \t\n\r]+")
    }
}
