package dorletec

import android.location.Location
import com.dorletec.Sdk
import com.dorletec.events.DorletecNewLocationEvent
import com.dorletec.events.Event
import com.dorletec.events.EventListener
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EngineTest {
    private val nan = Double.NaN
    private val rmc = "\$GPRMC,120000.00,A,5130.0001,N,00007.5000,W,0.1,90.0,010826,,,A*6C"

    @After
    fun tearDown() = resetSdk()

    @Test
    fun syncedStatePublishesTheLastPositionRow() = runBlocking {
        syncDefaultState()
        // The default state publishes only NaN.
        assertTrue(RustBridge.publishPositions(SdkState.hashBytes).all { it.isNaN() })

        val rows = listOf(
            listOf(1.0, 4807.038, -1.0, 1131.0, 1.0, 545.4),
            listOf(2.0, 3.0, 51.6, -0.2),
            listOf(3.0, 0.1, 0.2, 9.8, 0.01, 0.02, 0.03),
            listOf(4.0, 5130.0, 1.0, 7.5, -1.0, nan),
            listOf(5.0, 46.0, 41.0, nan, nan)
        )
        val state = RustBridge.syncData(SdkState.hashBytes, rows)

        // From the row at 4.0: 5130.0 N is 51.5, and 7.5' W is -0.125.
        assertEquals(listOf(51.5, -0.125) + List(6) { nan }, RustBridge.publishPositions(state))
        // The GSV row alone leaves the state unchanged.
        assertEquals(state, RustBridge.syncData(state, rows.drop(4)))
    }

    @Test
    fun malformedStateIsAnError() {
        val error = assertThrows(DorletecException::class.java) {
            // Three bytes do not form an engine state.
            RustBridge.publishPositions(listOf(1u, 2u, 3u))
        }
        assertEquals("invalid engine state", error.message)
    }

    @Test
    fun distanceCheckHoldsWithinAHundredMetres() {
        // The sentence is at 51.5000017. 51.5003 lies about 33 m north of it, and 51.52 about 2.2
        // km north.
        assertTrue(RustBridge.isWithinDistance(rmc, 51.5003, -0.125))
        assertFalse(RustBridge.isWithinDistance(rmc, 51.52, -0.125))
        assertFalse(RustBridge.isWithinDistance("", 51.5, -0.125))
    }

    @Test
    fun checksumIsCrc32() {
        // cbf43926 is the standard CRC-32 check value for "123456789".
        assertEquals("cbf43926", RustBridge.computeChecksum("123456789".toByteArray().map { it.toUByte() }))
    }

    @Test
    fun publishingLoopTakesTheEngineBranch() = runBlocking {
        val events = mutableListOf<Event>()
        EventBus.listeners[EventBus.evtKeys[0]] = mutableListOf(EventListener<Event> { events.add(it) })
        SdkState.lastNmeaSentence = rmc
        SdkState.lastLocation = Location("gps").apply { latitude = 51.5001; longitude = -0.125 }
        SdkState.setHashBytes(RustBridge.syncData(emptyList(), listOf(listOf(1.0, 5130.0001, 1.0, 7.5, -1.0, nan))))
        SdkState.mockedLocation = true
        // Without running set, the loop would end at once.
        Sdk.setRunning(true)

        SdkState.publishingJob = startPublishing()
        waitFor { events.isNotEmpty() }

        val point = (events[0] as DorletecNewLocationEvent).newPoint
        // 5130.0001 gives 51 + 30.0001 / 60 = 51.50000167, which rounds to 51.5000017.
        assertEquals(51.5000017, point.latitude, 0.0)
        assertEquals(-0.125, point.longitude, 0.0)
        assertTrue(point.spoofReport.mockedLocation)
    }
}
