/*
 * Enumerates three engine states: STARTING, READY and ERROR.
 */
package com.meldator.anantrans

enum class EngineStatus {
    STARTING,
    READY,
    ERROR,
}
