/*
 * Starts the whole program on its own thread and checks it end to end over UDP. Tests run in the
 * order set by @Order, because each one depends on the state the one before it leaves. First the
 * port opens, then datagrams arrive, then Stop and Start close and reopen the port, and finally
 * closing the window ends the program. The saved config names a different port from the argument,
 * so a match in the port field shows that the argument was used.
 */
package main

import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import javafx.scene.control.TextArea
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import testutil.Fx

/**
 * Runs the whole program through Main.main, as a user starts it, with the UDP port as argument.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class MainTest {
    companion object {
        /**
         * Binding port 0 lets the system choose a free port, which is released at once so the
         * program can bind it.
         */
        val port = DatagramSocket(0).use { it.localPort }
        val dir = File("VettiLogger")
        lateinit var program: Thread

        /**
         * Each MAC gets its own log file, named VettiLogger (<mac>).log inside the folder.
         */
        fun log(mac: String) = File(dir, "VettiLogger ($mac).log")

        // Read from the kernel's socket tables: a probe that binds the port could take it just
        // when the program binds it.
        fun listening() = listOf("/proc/net/udp", "/proc/net/udp6").map(::File).filter { it.exists() }
            .any { table -> table.readLines().any { it.trim().split(" ")[1].endsWith(":%04X".format(port)) } }

        fun send(text: String) = DatagramSocket().use {
            val bytes = text.toByteArray()
            it.send(DatagramPacket(bytes, bytes.size, InetAddress.getLoopbackAddress(), port))
            Thread.sleep(100)
        }

        @BeforeAll @JvmStatic
        fun startProgram() {
            dir.deleteRecursively()
            dir.mkdirs()
            // The saved port is one above the chosen one, so the later check on the port field
            // proves the argument took its place. MAC001 maps one MAC to the tab name Lab.
            File(dir, "config.properties").writeText("UdpPort=${port + 1}\nMAC001=AA-BB-CC-DD-EE-01 -> Lab\n")
            // Main.main returns only when the program ends, so it runs on its own thread, and the
            // last test joins that thread.
            program = Thread { Main.main(arrayOf(port.toString())) }
            program.start()
            Fx.waitFor("the port to open") { listening() }
        }
    }

    @Test @Order(1)
    fun startShowsTheSettingsAndListens() {
        Fx.run {
            assertEquals(port.toString(), Main.controllerMain.textFieldUdpPort.text)
            assertEquals("VettiLogger", Main.controllerMain.textFieldFileName.text)
            // While the port is listening, Start is disabled and Stop is enabled.
            assertTrue(Main.controllerMain.buttonStart.isDisable)
            assertFalse(Main.controllerMain.buttonStop.isDisable)
        }
    }

    @Test @Order(2)
    fun datagramsGoToTheirMacsTabAndLogFile() {
        // A line is a MAC, then " => ", then its text. A line with no MAC goes to the "sem MAC"
        // log and to a tab with an empty title.
        send("AA-BB-CC-DD-EE-02 => second device\r\n")
        // Shorter than the datagram before it, and not ASCII.
        send("AA-BB-CC-DD-EE-01 => ção\r\n")
        send("plain\r\n")
        // A line reaches its tab only after its log file.
        Fx.waitFor("the last line") {
            Fx.run { Main.controllerMain.tabPane.tabs.any { (it.content as TextArea).text.contains(" - plain") } }
        }

        val text = log("AA-BB-CC-DD-EE-01").readText()
        // The log must show the app starting before the port opening. If either text is missing,
        // indexOf returns -1 and the range check fails.
        val opened = text.indexOf("porta UDP $port aberta")
        assertTrue(text.indexOf("aplicativo iniciado") in 0 until opened)
        assertTrue(text.endsWith(" - ção\r\n"), text)
        assertTrue(log("sem MAC").readText().endsWith(" - plain\r\n"))

        Fx.run {
            val tabs = Main.controllerMain.tabPane.tabs
            // Tabs appear in order of first arrival. The configured MAC shows its saved name Lab,
            // and the tab for lines without a MAC has an empty title.
            assertEquals(listOf("AA-BB-CC-DD-EE-02", "Lab", ""), tabs.map { it.text })
            // "auto tab" is on by default: the tab that got the last line is selected.
            assertEquals(2, Main.controllerMain.tabPane.selectionModel.selectedIndex)
        }
    }

    @Test @Order(3)
    fun stopClosesAndStartReopensThePort() {
        Fx.run { Main.controllerMain.actionButtonStop() }
        Fx.waitFor("the port to close") { !listening() }
        Fx.run {
            for (tab in Main.controllerMain.tabPane.tabs)
                // Every tab, including the one without a MAC, must show the closing message
                // exactly once. The split size minus one counts how many times it occurs.
                assertEquals(1, (tab.content as TextArea).text.split("porta UDP $port fechada").size - 1, tab.text)
        }
        Fx.run { Main.controllerMain.actionButtonStart() }
        Fx.waitFor("the port to reopen") { listening() }
    }

    @Test @Order(4)
    fun closingTheWindowEndsTheProgramAndSavesTheSettings() {
        Fx.run { Main.stageMain.close() }
        // The join has a time limit, so a program that does not end fails the test instead of
        // hanging it.
        program.join(10000)
        assertFalse(program.isAlive)
        // The UDP thread must also have stopped, not just the main thread.
        assertFalse(Main.udpCom.isAlive)

        for (mac in listOf("AA-BB-CC-DD-EE-01", "AA-BB-CC-DD-EE-02", "sem MAC"))
            // Each log file ends with the exit message followed by a blank line.
            assertTrue(log(mac).readText().endsWith("aplicativo encerrado\r\n\r\n"), mac)
        val config = File(dir, "config.properties").readText()
        // The settings written on exit hold the port given as the argument and keep the MAC's tab
        // name.
        assertTrue(config.contains("UdpPort=$port"))
        assertTrue(config.contains("MAC001=AA-BB-CC-DD-EE-01 -> Lab"))
    }
}
