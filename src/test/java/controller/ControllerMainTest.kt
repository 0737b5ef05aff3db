/*
 * Tests the main window's controller on a shown window loaded from Main.fxml, with settings read
 * after the VettiLogger folder is deleted. Every check runs on the JavaFX thread through Fx.run.
 * All tests share one controller, so tabs made by one test may already be in tabPane when another
 * starts, and tab positions are counted from the size found at the start. The rename test drives
 * the context menu and the dialog from the test thread and polls with Fx.waitFor between steps.
 */
package controller

import java.io.File
import javafx.application.Platform
import javafx.fxml.FXMLLoader
import javafx.scene.Parent
import javafx.scene.Scene
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.DialogPane
import javafx.scene.control.Tab
import javafx.scene.control.TextArea
import javafx.scene.control.TextField
import javafx.stage.Stage
import javafx.stage.Window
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
            // Deleting the folder first means AppCfg reads no settings saved by an earlier run.
            File("VettiLogger").deleteRecursively()
            // This starts the JavaFX thread that every Fx.run posts to, so it must run before any
            // of them.
            Platform.startup {}
            AppCfg.initObjectAndHandleCommandLineArgs(arrayOf())
            controller = Fx.run {
                val loader = FXMLLoader(ControllerMainTest::class.java.getResource("/view/Main.fxml"))
                // Shown, so that the rename dialog has a window to belong to.
                Stage().apply { scene = Scene(loader.load<Parent>()); show() }
                loader.getController<ControllerMain>()
            }
        }
    }

    @Test
    fun showDebugMakesOneTabPerMacAndAppendsToAll() = Fx.run {
        val tabs = controller.tabPane.tabs
        // Other tests may already have added tabs to the shared controller, so new tabs are
        // counted from this index.
        val first = tabs.size
        controller.showDebug("M1", "a\n", false)
        controller.showDebug("M2", "b\n", false)
        controller.showDebug("M1", "c\n", false)
        // M1 seen a second time adds no third tab, and its text goes into the existing one.
        assertEquals(listOf("M1", "M2"), tabs.drop(first).map { it.text })
        // With auto tab on, the tab that got the latest line (M1, at index first) is selected.
        assertEquals(first, controller.tabPane.selectionModel.selectedIndex)

        // Unticking the box also clears AppCfg.autoTab, so a line for M2 then leaves M1 selected.
        controller.checkBoxAutoTab.isSelected = false
        controller.showDebug("M2", "d\n", false)
        assertEquals(first, controller.tabPane.selectionModel.selectedIndex)
        assertFalse(AppCfg.autoTab)

        // With true the line is added to every tab, and the mac "all" makes no tab of its own, so
        // the count stays at two new tabs.
        controller.showDebug("all", "e\n", true)
        assertEquals(first + 2, tabs.size)
        assertEquals("a\nc\ne\n", (tabs[first].content as TextArea).text)
        assertEquals("b\nd\ne\n", (tabs[first + 1].content as TextArea).text)
    }

    /**
     * A field counts as valid when its style ends in black, and Start is disabled exactly while
     * the field just set is invalid.
     */
    private fun assertField(field: TextField, text: String, good: Boolean) {
        field.text = text
        assertEquals(good, field.style.endsWith("black"), text)
        assertEquals(!good, controller.buttonStart.isDisable, text)
    }

    @Test
    fun badPortOrFileNameTurnsRedAndDisablesStart() = Fx.run {
        // 65535 is refused, as is a value that is not a number.
        for (port in listOf("65535", "abc"))
            assertField(controller.textFieldUdpPort, port, false)
        assertField(controller.textFieldUdpPort, "65400", true)
        assertEquals(65400, AppCfg.udpPort)

        // An empty name and a name containing ? are both refused.
        for (name in listOf("", "a?b"))
            assertField(controller.textFieldFileName, name, false)
        assertField(controller.textFieldFileName, "log 2", true)
        assertEquals("log 2", AppCfg.logFileName)
    }

    /**
     * The menu item is fired through runLater rather than Fx.run, because showAndWait blocks the
     * action until the dialog closes and Fx.run would time out waiting.
     */
    private fun rename(tab: Tab, name: String) {
        Platform.runLater { tab.contextMenu.items.single { it.text == "Renomear" }.fire() }
        // The dialog is found as an open window whose root is a DialogPane, and this gives null
        // while none is showing.
        fun dialog() = Window.getWindows().map { it.scene.root }.filterIsInstance<DialogPane>().firstOrNull()
        Fx.waitFor("the rename dialog") { Fx.run { dialog() != null } }
        Fx.run {
            val pane = dialog()!!
            // The dialog opens with the tab's current name already filled in.
            assertEquals(tab.text, (pane.lookup(".text-field") as TextField).text)
            (pane.lookup(".text-field") as TextField).text = name
            (pane.lookupButton(ButtonType.OK) as Button).fire()
        }
        Fx.waitFor("the dialog to close") { Fx.run { dialog() == null } }
    }

    @Test
    fun renamingATabRetitlesItUnlessTheNameIsRefused() {
        val (tabMac, tabNoMac) = Fx.run {
            controller.showDebug("AA-BB-CC-DD-EE-03", "x\n", false)
            controller.showDebug("", "y\n", false)
            controller.tabPane.tabs.takeLast(2)
        }
        rename(tabMac, "Bancada")
        assertEquals("Bancada", Fx.run { tabMac.text })
        // A blank name is refused, so the title stays Bancada.
        rename(tabMac, " ")
        assertEquals("Bancada", Fx.run { tabMac.text })
        // A rename of the tab for lines without a MAC is refused, so its title stays empty.
        rename(tabNoMac, "Outro")
        assertEquals("", Fx.run { tabNoMac.text })
    }
}
