package com.meldator.anantrans

/**
 * Empty private object that declares no members and holds no state.
 */
private object Main
