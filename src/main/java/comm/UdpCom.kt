/*
 * Runs a background thread that, once enabled, listens on a UDP port, turns each received datagram
 * into text and passes it to AppCfg.showDebugString, keyed by the sender's MAC prefix when the
 * text starts with one. The UI thread calls connect and closeConnection, which only set fields;
 * run reads flagEnabled and opens, polls and closes the channel itself. Clearing flagEnabled makes
 * the inner loop stop within one 10 ms poll. The outer loop keeps idling every 10 ms until
 * AppCfg.isEndOfApp is set.
 */
package comm

import java.io.IOException
import java.net.InetSocketAddress
import java.net.SocketException
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel

import kotlin.text.Charsets

import util.AppCfg

class UdpCom : Thread() {
    /**
     * Default only; connect replaces it before the channel is ever bound.
     */
    private var udpPort : Int = 10000
    private lateinit var addrPwc: InetSocketAddress
    private lateinit var udpChannel : DatagramChannel
    @Volatile private var flagEnabled = false

    fun connect(port:Int) {
        udpPort = port
        // A port-only address means the wildcard address, so datagrams to any local interface on
        // that port are received.
        addrPwc = InetSocketAddress(udpPort)
        val strDebug = "********************* - VettiLogger: porta UDP $udpPort aberta\r\n\r\n"
        AppCfg.showDebugString("open", "\r\n", strDebug)
        // Set after addrPwc so that, through the volatile write, the run thread sees the new
        // address as soon as it sees the flag.
        flagEnabled = true
    }
    fun closeConnection() {
        val strDebug = "********************* - VettiLogger: porta UDP $udpPort fechada\r\n\r\n"
        AppCfg.showDebugString("all", "\r\n",strDebug)
        // Only clears the flag; the run loop notices it at its next check and closes the channel
        // itself.
        flagEnabled = false
    }

    override fun run() {
        println("*** UDP thread start")
        while (true) {
            if (flagEnabled) {
                try {
                    udpChannel = DatagramChannel.open()
                    val dgramSocket = udpChannel.socket()
                    dgramSocket.broadcast = true
                    // Non-blocking, so receive returns null at once when nothing is waiting and
                    // the loop can keep checking the stop flags.
                    udpChannel.configureBlocking(false)

                    try {
                        udpChannel.socket().bind(addrPwc)
                        // DatagramChannel discards any bytes of a datagram beyond the buffer's
                        // 1500.
                        val rxBuf = ByteBuffer.allocate(1500)
                        rxBuf.clear()

                        while (true) {
                            val addr = udpChannel.receive(rxBuf)
                            if (addr != null && rxBuf.hasArray()) {
                                // Only the first position() bytes were filled by this receive; the
                                // rest of the 1500-byte array can hold leftovers from a longer
                                // earlier datagram, so only those bytes are decoded.
                                var rxString = String(rxBuf.array(), 0, rxBuf.position(), Charsets.UTF_8)
                                var strMac = ""
                                // Messages may start with "XX-XX-XX-XX-XX-XX => " identifying the sender's MAC
                                if (    rxString.length >= 21 &&
                                        Character.digit(rxString[0], 16) != -1 &&
                                        Character.digit(rxString[1], 16) != -1 &&
                                        rxString[2] == '-' &&
                                        Character.digit(rxString[3], 16) != -1 &&
                                        Character.digit(rxString[4], 16) != -1 &&
                                        rxString[5] == '-' &&
                                        Character.digit(rxString[6], 16) != -1 &&
                                        Character.digit(rxString[7], 16) != -1 &&
                                        rxString[8] == '-' &&
                                        Character.digit(rxString[9], 16) != -1 &&
                                        Character.digit(rxString[10], 16) != -1 &&
                                        rxString[11] == '-' &&
                                        Character.digit(rxString[12], 16) != -1 &&
                                        Character.digit(rxString[13], 16) != -1 &&
                                        rxString[14] == '-' &&
                                        Character.digit(rxString[15], 16) != -1 &&
                                        Character.digit(rxString[16], 16) != -1 &&
                                        rxString[17] == ' ' &&
                                        rxString[18] == '=' &&
                                        rxString[19] == '>' &&
                                        rxString[20] == ' '    ) {
                                    strMac = rxString.substring(0, 17)
                                    rxString = rxString.substring(21)
                                }
                                // Drops the first character of the address text, then right-aligns
                                // the rest in 21 columns.
                                val debugStringRx = String.format("%21s - %s", addr.toString().substring(1), rxString)
                                AppCfg.showDebugString(strMac, "",debugStringRx)
                            }
                            // Resets position to 0 so the next receive writes from the start,
                            // which the position-based decode above depends on.
                            rxBuf.clear()

                            Thread.sleep(10)

                            if (AppCfg.isEndOfApp || !flagEnabled)
                                break
                        }
                    } catch (e: SocketException) {
                        e.printStackTrace()
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                    // Reached after a break or a caught SocketException or InterruptedException.
                    udpChannel.close()

                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            // Still set here means the channel ended without a stop request; clearing it keeps the
            // loop from reopening it every 10 ms.
            if (flagEnabled)
                closeConnection()

            Thread.sleep(10)

            if (AppCfg.isEndOfApp)
                break
        }
        println("*** UDP thread end")
    }
}
