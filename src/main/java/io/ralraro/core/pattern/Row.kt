/*
 * A row of example data that pattern variants may be based on; it carries nothing yet.
 */
package io.ralraro.core.pattern

class Row
