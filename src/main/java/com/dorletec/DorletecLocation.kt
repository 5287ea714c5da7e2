/*
 * Holds one location fix with accuracy, motion, altitude and spoofing report;
 * DorletecNewLocationEvent carries it as newPoint.
 */
package com.dorletec

import androidx.annotation.Keep
import java.io.Serializable

/**
 * Keep stops code shrinking from removing or renaming this class.
 */
@Keep
class DorletecLocation(
    val latitude: Double,
    val longitude: Double,
    val timestamp: Long,
    val spoofReport: SpoofingReport,
    val horizontalAccuracy: Double,
    val speed: Double,
    val heading: Double,
    val speedAccuracy: Double,
    val headingAccuracy: Double,
    val horizontalCovariance: Double,
    val altitude: Double,
    val verticalAccuracy: Double
) : Serializable
