package util

import main.Main

/**
 * Shows the stored init and open strings in the tab for one MAC.
 */
internal class ShowInitAndOpenInTab(private val mac: String) : Runnable {
    override fun run() {
        // The init string goes first, then the open string.
        Main.controllerMain.showDebug(mac, AppCfg.initString, false)
        Main.controllerMain.showDebug(mac, AppCfg.openString, false)
    }
}
