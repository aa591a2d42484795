/*
 * Delivers the sentence with CRLF appended to the owner's nmeaListener, if present.
 */
package com.lanlanix.device

/**
 * description：NMEA转发任务
 */
class NmeaDispatchTask(private val owner: NmeaHub, private val sentence: String) {

    fun run() = owner.nmeaListener?.onReceiveNMEA(sentence + "\r\n")
}
