package com.bravirel.agent.data

import org.junit.Assert.assertEquals
import org.junit.Test

/** What the IMEI reader keeps from the text of a photo (the ML Kit recognizer does not run
 *  under Robolectric, so its output is given here as lines). */
class LectorImeiTest {
    @Test
    fun extraeLosImeiValidosDeLoQueLeyoElReconocedor() {
        val lineas = listOf(
            "IMEI1: 3567 8901 2345 672",          // grouped with spaces
            "IMEI2 49O154-2O3237518",             // O read for 0, dashes between groups
            "IMEI 356789012345671",               // wrong check digit: left out
            "SN 1234567890123456",                // 16 digits in a row: never an IMEI
            "otra vez 356789012345672",           // repeated: kept once, in first-seen order
        )
        assertEquals(listOf("356789012345672", "490154203237518"), LectorImei.extraer(lineas))
        assertEquals(emptyList<String>(), LectorImei.extraer(listOf("000000000000000", "sin números")))
    }
}
