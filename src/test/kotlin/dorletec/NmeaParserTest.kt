package dorletec

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NmeaParserTest {
    private val rmc = "\$GPRMC,120000.00,A,5130.0000,N,00007.5000,W,0.1,90.0,010826,,,A*6C"
    private val gga = "\$GPGGA,120001.00,4807.0380,S,01131.0000,E,1,08,0.9,545.4,M,46.9,M,,*47"

    @After
    fun tearDown() = resetSdk()

    @Test
    fun firstPositionSentenceLocksTheSource() {
        // The row is [time in s, minutes, 1 for N, minutes, -1 for W, NaN], so 1_500 ms becomes
        // 1.5.
        NmeaParser.onNmeaMessage(rmc, 1_500)
        // Once RMC has locked the source, the GGA sentence is dropped.
        NmeaParser.onNmeaMessage(gga, 2_500)

        assertEquals(listOf(listOf(1.5, 5130.0, 1.0, 7.5, -1.0, Double.NaN)), SdkState.sensorHistory)
        assertEquals(rmc, SdkState.lastNmeaSentence)
    }

    @Test
    fun ggaRowEndsWithFieldNine() {
        NmeaParser.onNmeaMessage(gga, 2_500)

        // S becomes -1.0 and E becomes 1.0. The row ends with field nine, the altitude 545.4.
        assertEquals(listOf(listOf(2.5, 4807.038, -1.0, 1131.0, 1.0, 545.4)), SdkState.sensorHistory)
        assertEquals(gga, SdkState.lastNmeaSentence)
    }

    @Test
    fun gsvRowHoldsTheSignalOfEachSatelliteInView() {
        NmeaParser.onNmeaMessage("\$GPGSV,3,3,10,14,22,228,46,15,10,100,41*76", 3_000)

        // Two satellites are in view. Their signals are 46 and 41, and the remaining slots are
        // NaN.
        assertEquals(listOf(listOf(3.0, 46.0, 41.0, Double.NaN, Double.NaN)), SdkState.sensorHistory)
    }

    @Test
    fun proprietarySentenceIsDropped() {
        // The $P prefix marks it as proprietary, so no sentence type gets chosen.
        NmeaParser.onNmeaMessage("\$PGRMC,120000.00,A,5130.0000,N,00007.5000,W,0.1,90.0,010826,,,A", 1_000)

        assertTrue(SdkState.sensorHistory.isEmpty())
        assertEquals("", SdkState.chosenSentenceType)
    }
}
