/*
 * Tests AppCfg's settings and log-file handling directly, without the main window. Each test
 * reloads the settings with initObjectAndHandleCommandLineArgs, which reads
 * VettiLogger/config.properties. So a test first writes or saves that file, then reloads and
 * checks the fields.
 */
package util

import java.io.File
import javafx.application.Platform
import javafx.stage.Stage
import main.Main
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import testutil.Fx

class AppCfgTest {
    companion object {
        val dir = File("VettiLogger")
        val config = File(dir, "config.properties")

        @BeforeAll @JvmStatic
        fun startUp() {
            dir.deleteRecursively()
            // Starts the JavaFX thread that Fx.run needs in order to create the Stage.
            Platform.startup {}
            AppCfg.initObjectAndHandleCommandLineArgs(arrayOf())
            // writeProperties saves the window's place from the stage.
            Main.stageMain = Fx.run { Stage() }
        }
    }

    @Test
    fun aMacWithAPathGetsNoLogFileOutsideTheFolder() {
        // A folder named like the start of a log file lets a MAC with "/" or ".." reach elsewhere.
        File(dir, "VettiLogger (").mkdirs()
        // Deleting any such file left by an earlier run means the check below sees only this run's
        // result.
        File("escaped).log").delete()
        // Taken as a path, VettiLogger/VettiLogger (/../../escaped).log climbs out of both folders
        // and lands on escaped).log in the working directory.
        AppCfg.showDebugString("/../../escaped", "", "x\r\n")
        AppCfg.showDebugString("/inside", "", "x\r\n")
        assertFalse(File("escaped).log").exists())
        assertFalse(File(dir, "VettiLogger (/inside).log").exists())
    }

    @Test
    fun savedSettingsComeBack() {
        AppCfg.udpPort = 12345
        AppCfg.logFileName = "meu log"
        AppCfg.autoTab = false
        AppCfg.setTabName("AA-BB-CC-DD-EE-05", "Sala")
        AppCfg.writeProperties()
        // setTabName stores the first MAC entry under the key MAC001, and each saved line ends in
        // \n.
        assertTrue(config.readText().contains("MAC001=AA-BB-CC-DD-EE-05 -> Sala\n"))

        // Reloading reads back the file that writeProperties just wrote.
        AppCfg.initObjectAndHandleCommandLineArgs(arrayOf())
        assertEquals(12345, AppCfg.udpPort)
        assertEquals("meu log", AppCfg.logFileName)
        assertFalse(AppCfg.autoTab)
    }

    @Test
    fun missingOrOutOfRangeSettingsFallBackToDefaults() {
        // 80 is outside the accepted port range, AutoTab=5 is not a boolean, MainTop=abc is not a
        // number and 20000 is too large for MainWidth. LogFileName is absent, and each of these
        // falls back to its default.
        config.writeText("UdpPort=80\nAutoTab=5\nMainTop=abc\nMainWidth=20000\n")
        AppCfg.initObjectAndHandleCommandLineArgs(arrayOf())
        assertEquals(10000, AppCfg.udpPort)
        assertEquals("VettiLogger", AppCfg.logFileName)
        assertTrue(AppCfg.autoTab)
        assertEquals(100.0, AppCfg.mainTop)
        assertEquals(600.0, AppCfg.mainWidth)
    }

    @Test
    fun portArgumentTakesThePlaceOfTheSavedPort() {
        config.writeText("UdpPort=20000\n")
        // A valid argument takes the place of the saved 20000.
        AppCfg.initObjectAndHandleCommandLineArgs(arrayOf("30000"))
        assertEquals(30000, AppCfg.udpPort)
        // 70000 is not a valid port, so the default 10000 is used rather than the 20000 still
        // saved in the file.
        AppCfg.initObjectAndHandleCommandLineArgs(arrayOf("70000"))
        assertEquals(10000, AppCfg.udpPort)
    }
}
