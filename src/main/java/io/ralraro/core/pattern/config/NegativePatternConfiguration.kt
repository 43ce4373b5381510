/*
 * Settings for building negative pattern candidates; none are needed yet.
 */
package io.ralraro.core.pattern.config

class NegativePatternConfiguration
