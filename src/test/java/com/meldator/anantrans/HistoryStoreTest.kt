/*
 * Checks that HistoryStore keeps at most fifty records with the newest first. It also checks that
 * disabling the store stops writes and is itself persisted, and that an unreadable file loads as
 * empty.
 */
package com.meldator.anantrans

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class HistoryStoreTest {
    private val file = File(System.getProperty("user.home"), "AnanTrans/history.json")

    /**
     * The index doubles as the timestamp, so the records are distinct and ordered.
     */
    private fun record(n: Int) = TranslationRecord("s$n", "t$n", "en", "zh", n.toLong())

    @Before fun setUp() = resetStorage()

    @Test fun keepsTheNewestFifty() {
        val store = HistoryStore()
        (1..51).forEach { store.add(record(it)) }
        // A second store reads the file back: record 51 comes first, and record 1, the oldest, was
        // dropped.
        val history = HistoryStore().load()
        assertEquals(50, history.size)
        assertEquals(record(51), history.first())
        assertEquals(record(2), history.last())
    }

    @Test fun writesNothingWhileDisabled() {
        val store = HistoryStore()
        store.add(record(1))
        store.enabled = false
        assertEquals(listOf(record(1)), store.add(record(2)))
        assertEquals(listOf(record(1)), HistoryStore().load())
        assertFalse(HistoryStore().enabled)
    }

    @Test fun badFileLoadsAsEmpty() {
        // Invalid JSON is written where the store keeps its history.
        file.parentFile.mkdirs()
        file.writeText("{ not a list")
        assertTrue(HistoryStore().load().isEmpty())
    }
}
