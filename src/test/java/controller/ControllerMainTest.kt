package controller

import java.io.File
import javafx.application.Platform
import javafx.fxml.FXMLLoader
import javafx.scene.Parent
import javafx.scene.control.TextArea
import javafx.scene.control.TextField
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import testutil.Fx
import util.AppCfg

class ControllerMainTest {
    companion object {
        lateinit var controller: ControllerMain

        @BeforeAll @JvmStatic
        fun loadWindow() {
            File("VettiLogger").deleteRecursively()
            Platform.startup {}
            AppCfg.initObjectAndHandleCommandLineArgs(arrayOf())
            controller = Fx.run {
                val loader = FXMLLoader(ControllerMainTest::class.java.getResource("/view/Main.fxml"))
                loader.load<Parent>()
                loader.getController<ControllerMain>()
            }
        }
    }

    @Test
    fun showDebugMakesOneTabPerMacAndAppendsToAll() = Fx.run {
        controller.showDebug("M1", "a\n", false)
        controller.showDebug("M2", "b\n", false)
        controller.showDebug("M1", "c\n", false)
        val tabs = controller.tabPane.tabs
        assertEquals(listOf("M1", "M2"), tabs.map { it.text })
        assertEquals(0, controller.tabPane.selectionModel.selectedIndex)

        controller.checkBoxAutoTab.isSelected = false
        controller.showDebug("M2", "d\n", false)
        assertEquals(0, controller.tabPane.selectionModel.selectedIndex)
        assertFalse(AppCfg.autoTab)

        controller.showDebug("all", "e\n", true)
        assertEquals(2, tabs.size)
        assertEquals("a\nc\ne\n", (tabs[0].content as TextArea).text)
        assertEquals("b\nd\ne\n", (tabs[1].content as TextArea).text)
    }

    private fun assertField(field: TextField, text: String, good: Boolean) {
        field.text = text
        assertEquals(good, field.style.endsWith("black"), text)
        assertEquals(!good, controller.buttonStart.isDisable, text)
    }

    @Test
    fun badPortOrFileNameTurnsRedAndDisablesStart() = Fx.run {
        for (port in listOf("1023", "65535", "abc", ""))
            assertField(controller.textFieldUdpPort, port, false)
        assertField(controller.textFieldUdpPort, "65400", true)
        assertEquals(65400, AppCfg.udpPort)

        for (name in listOf("", "a?b", "a/b", "a:b"))
            assertField(controller.textFieldFileName, name, false)
        assertField(controller.textFieldFileName, "log 2", true)
        assertEquals("log 2", AppCfg.logFileName)
    }
}
