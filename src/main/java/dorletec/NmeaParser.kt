package dorletec

import android.location.OnNmeaMessageListener

object NmeaParser : OnNmeaMessageListener {
    override fun onNmeaMessage(message: String?, timestamp: Long) {
        if (message == null || message.isEmpty() || message.isBlank()) {
            return
        }

        // NMEA timestamps arrive in milliseconds and are stored in seconds. For example, 1500 ms
        // becomes 1.5.
        val timestampInSeconds = timestamp / 1000.0

        // Fields are indexed by comma position. A message with too few fields for the index used
        // below throws IndexOutOfBoundsException. The "*hh" checksum is cut off first, so that it is
        // not read as part of the last field.
        val split = message.substringBefore('*').split(',')

        // The first three characters of the first field are dropped, so "$GPRMC" yields "RMC".
        val sentenceType = split[0].substring(3)
        // The two characters after '$' name the talker, so "$GPRMC" yields "GP" and "$PGRMZ" "PG".
        val provider = split[0].substring(1, 3)

        // We don't support proprietary sentences, so drop them
        if (provider[0] == 'P') {
            return
        }

        // This flow is complex because we want to lock onto one data source. Data from multiple
        // providers might cause inaccuracies, so the logic below makes sensible selections while
        // avoiding mixing different data sources
        //
        // We are monitoring for the following NMEA sentences:
        //  - RMC : Recommended minimum specific GPS/Transit data
        //  - GGA : Global Positioning System Fix Data
        //  - GNS : Fix data for global navigation satellite systems (GNSS)
        //  - GSV : Satellites in view

        when (sentenceType) {
            "RMC" -> {
                /*
                Internal scheme
                0 -> timestamp (s)
                1 -> latitude
                2 -> latitude orientation
                3 -> longitude
                4 -> longitude orientation
                 */

                // Figure out if the sdk has previously picked a provider
                if (SdkState.chosenSentenceType == "") {
                    // The type of the first RMC, GNS or GGA sentence seen is chosen. Only sentences
                    // of the chosen type are kept after that.
                    SdkState.chosenSentenceType = sentenceType
                }

                // This ensures that we stick with the same data provider
                if (SdkState.chosenSentenceType == "" || SdkState.chosenSentenceType == sentenceType) {
                    SdkState.lastNmeaSentence = message

                    // The row is timestamp, latitude, N/S sign, longitude, E/W sign, then NaN in
                    // the slot that GNS and GGA fill from field 9. A field that is missing or
                    // unparsable becomes NaN.
                    val res = listOf(
                        timestampInSeconds,
                        split[3].toDoubleOrNull() ?: Double.NaN,
                        when (split[4].firstOrNull()) {
                            'N' -> 1.0
                            'S' -> -1.0
                            else -> Double.NaN
                        },
                        split[5].toDoubleOrNull() ?: Double.NaN,
                        when (split[6].firstOrNull()) {
                            'E' -> 1.0
                            'W' -> -1.0
                            else -> Double.NaN
                        },
                        Double.NaN
                    )

                    SdkState.sensorHistory.add(res)
                    FileLogger.logRustBuffer(res.joinToString(","))
                }
            }
            "GSV" -> {
                // GSV lists up to four satellites per sentence, with each block of four fields
                // starting at field 4. Fields 7, 11, 15 and 19 are taken from those blocks. Any
                // block not present stays NaN.
                val satellites = mutableListOf(Double.NaN, Double.NaN, Double.NaN, Double.NaN)

                if (split.size >= 8) {
                    satellites[0] = split[7].toDoubleOrNull() ?: Double.NaN
                }
                if (split.size >= 12) {
                    satellites[1] = split[11].toDoubleOrNull() ?: Double.NaN
                }
                if (split.size >= 16) {
                    satellites[2] = split[15].toDoubleOrNull() ?: Double.NaN
                }
                if (split.size >= 20) {
                    satellites[3] = split[19].toDoubleOrNull() ?: Double.NaN
                }

                // GSV rows bypass the chosenSentenceType check, so they are stored from every source.
                val order = listOf(
                    timestampInSeconds,
                    satellites[0],
                    satellites[1],
                    satellites[2],
                    satellites[3],
                )
                SdkState.sensorHistory.add(order)
                FileLogger.logRustBuffer(order.joinToString(","))
            }
            "GNS" -> {
                // This ensures that we stick with the same data provider in the event
                // that the Sdk has found more than one source
                if (SdkState.chosenSentenceType == "") {
                    SdkState.chosenSentenceType = sentenceType
                }

                // This ensures that we stick with the same data provider
                if (SdkState.chosenSentenceType == "" || SdkState.chosenSentenceType == sentenceType) {
                    SdkState.lastNmeaSentence = message

                    // In GNS, latitude and longitude sit one field earlier than in RMC, at fields
                    // 2 to 5. The last value is field 9. The log line also carries the raw time
                    // field 1 and timeOffset.
                    val result = listOf(
                        timestampInSeconds,
                        split[2].toDoubleOrNull() ?: Double.NaN,
                        when (split[3].firstOrNull()) {
                            'N' -> 1.0
                            'S' -> -1.0
                            else -> Double.NaN
                        },
                        split[4].toDoubleOrNull() ?: Double.NaN,
                        when (split[5].firstOrNull()) {
                            'E' -> 1.0
                            'W' -> -1.0
                            else -> Double.NaN
                        },
                        split[9].toDoubleOrNull() ?: Double.NaN
                    )

                    SdkState.sensorHistory.add(result)
                    FileLogger.logRustBuffer(
                        result.joinToString(",") + "," + split[1] + "," + SdkState.timeOffset
                    )
                }
            }
            "GGA" -> {
                // This ensures that we stick with the same data provider in the event
                // that the Sdk has found more than one source
                if (SdkState.chosenSentenceType == "") {
                    SdkState.chosenSentenceType = sentenceType
                }

                // This ensures that we stick with the same data provider
                if (SdkState.chosenSentenceType == "" || SdkState.chosenSentenceType == sentenceType) {
                    SdkState.lastNmeaSentence = message

                    // GGA uses the same field layout and row shape as GNS here, so the two produce
                    // identical rows.
                    val result = listOf(
                        timestampInSeconds,
                        split[2].toDoubleOrNull() ?: Double.NaN,
                        when (split[3].firstOrNull()) {
                            'N' -> 1.0
                            'S' -> -1.0
                            else -> Double.NaN
                        },
                        split[4].toDoubleOrNull() ?: Double.NaN,
                        when (split[5].firstOrNull()) {
                            'E' -> 1.0
                            'W' -> -1.0
                            else -> Double.NaN
                        },
                        split[9].toDoubleOrNull() ?: Double.NaN
                    )

                    SdkState.sensorHistory.add(result)
                    FileLogger.logRustBuffer(
                        result.joinToString(",") + "," + split[1] + "," + SdkState.timeOffset
                    )
                }
            }
        }
    }
}
