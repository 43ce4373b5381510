/*
 * Who a license is issued to: a person, or a service account, whose use is never capped.
 */
package io.ralraro.license.core

enum class UserType {
    USER,
    SERVICE_ACCOUNT,
}
