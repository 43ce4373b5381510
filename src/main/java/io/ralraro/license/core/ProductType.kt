/*
 * Whether the product a license is loaded for is open source or commercial.
 */
package io.ralraro.license.core

enum class ProductType {
    OPEN_SOURCE,
    COMMERCIAL,
}
