import android.Manifest
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.Process
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.dorletec.Sdk
import com.dorletec.events.Event
import com.dorletec.events.EventListener
import dorletec.EventBus
import dorletec.FileLogger
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowSensor

/**
 * Example host app, run in Robolectric (the host here): `mvn -q -Pexample test`.
 * It does an app's part only: permission, WorkManager, a listener, then initialise, start and stop,
 * while the device (Robolectric's shadows) delivers a short walk north of GNSS fixes, NMEA sentences
 * and motion readings; then it launches again, which uploads the finished session to the backend's
 * stand-in (stubs/backend.py).
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    /**
     * Only the application context reaches the SDK, so the test's context and the one the SDK uses
     * share the same shadows.
     */
    private val context = RuntimeEnvironment.getApplication()
    private val locationManager = shadowOf(context.getSystemService(LocationManager::class.java))
    private val sensorManager = shadowOf(context.getSystemService(SensorManager::class.java))

    /**
     * Runs main-looper tasks due within the span, then waits the same span of real time so that
     * work on other threads can progress too.
     */
    private fun idleFor(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        Thread.sleep(millis)
    }

    private fun motion(type: Int, vararg values: Float) = sensorManager.sendSensorEventToListeners(
        SensorEventBuilder.newBuilder(ShadowSensor.newInstance(type), values).build()
    )

    @Test
    fun run() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        sensorManager.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER_UNCALIBRATED))
        sensorManager.addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE_UNCALIBRATED))
        // One listener under every key. Key 0 carries new points, which are read back from
        // Sdk.dorletecPoint.
        for (key in EventBus.evtKeys) {
            EventBus.listeners[key] = mutableListOf(EventListener<Event> { event ->
                val point = Sdk.dorletecPoint
                if (event.id == EventBus.evtKeys[0] && point != null) {
                    println("point: ${point.latitude}, ${point.longitude} at ${point.timestamp}, mocked location ${point.spoofReport.mockedLocation}, mock apps ${point.spoofReport.mockAppsInstalled}, mock setting ${point.spoofReport.mockSettingActive}")
                } else {
                    println("event: $event")
                }
            })
        }

        Sdk.initialise(context, "example-api-key")
        Sdk.start()
        idleFor(200)

        for (step in 0 until 5) {
            // A fix every second, 11 m further north each time; the receiver's RMC puts it 0.0001' east.
            val minutes = 30.0 + step * 0.006
            locationManager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                // Step 1 gives 30.006', so the latitude is 51 + 30.006 / 60 = 51.5001°.
                latitude = 51 + minutes / 60
                longitude = -0.125
                time = System.currentTimeMillis()
                accuracy = 4f
            })
            // The time field runs from 120000 to 120004, one second per step. %07.4f writes step
            // 1's minutes as 30.0060, so the field reads 5130.0060.
            locationManager.simulateNmeaMessage(
                "\$GPRMC,1200%02d.00,A,51%07.4f,N,00007.4999,W,0.8,0.0,131226,,,A*00".format(step, minutes),
                System.currentTimeMillis()
            )
            // The last three values of an uncalibrated reading are its bias, left at zero here.
            motion(Sensor.TYPE_ACCELEROMETER_UNCALIBRATED, 0.05f, 0.1f * (step + 1), 9.81f, 0f, 0f, 0f)
            motion(Sensor.TYPE_GYROSCOPE_UNCALIBRATED, 0.01f, 0.02f, 0.003f * (step + 1), 0f, 0f, 0f)
            idleFor(1_000)
        }

        Sdk.stop()
        // The wait lets the loops notice that tracking has stopped before the kill is checked.
        idleFor(1_500)
        // The stand-in refuses every API key; while running, the SDK then asks the host to kill it.
        println("process kill asked for: ${ShadowProcess.wasKilled(Process.myPid())}")

        // The next launch hands the finished session on; WorkManager uploads it once online.
        val session = FileLogger.sessionDir!!.name
        Sdk.initialise(context, "example-api-key")
        val upload = WorkManager.getInstance(context).getWorkInfosByTag("com.dorletec.workers.UploadWorker").get()
        // The test WorkManager holds the upload until its constraints are marked as met.
        upload.forEach { WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(it.id) }
        val record = File("target/backend/uploads/$session.tar.gz.json")
        // Polls with no limit, so the run never ends if the record is never written.
        while (!record.exists()) idleFor(100)
        println("backend stored: ${record.readText()}")
    }
}
