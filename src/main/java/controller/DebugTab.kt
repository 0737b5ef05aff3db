package controller

import javafx.scene.control.ContextMenu
import javafx.scene.control.MenuItem
import javafx.scene.control.Tab
import javafx.scene.control.TabPane
import javafx.scene.control.TextArea
import javafx.scene.control.TextInputDialog

import util.AppCfg

/**
 * One tab of the main window, holding the lines logged for one MAC ("" for lines without one).
 */
class DebugTab(val mac: String, tabPane: TabPane) {
    val textArea = TextArea()
    /**
     * The title comes from AppCfg, so a name saved for this MAC shows from the start.
     */
    val tab = Tab(AppCfg.getTabName(mac), textArea)

    init {
        // ControllerMain.showDebug relies on a tab having the same index in its list and in
        // tabPane, so tabs are never closed.
        tab.isClosable = false

        val menuItemRename = MenuItem("Renomear")
        menuItemRename.setOnAction {
            val dialog = TextInputDialog(AppCfg.getTabName(mac))
            // With an owner, the dialog opens over the main window and is listed among the open
            // windows.
            dialog.initOwner(tabPane.scene.window)
            dialog.title = "Renomear"
            dialog.headerText = "Nome da aba:"
            // Cancel gives an empty result, so the name and title are left as they were.
            dialog.showAndWait().ifPresent { text ->
                AppCfg.setTabName(mac, text)
                // Read back, so that a name setTabName refused leaves the title as it was.
                tab.text = AppCfg.getTabName(mac)
            }
        }
        tab.contextMenu = ContextMenu(menuItemRename)
    }
}
