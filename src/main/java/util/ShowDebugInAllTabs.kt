package util

import main.Main

/**
 * Appends the text to every tab.
 */
internal class ShowDebugInAllTabs(
        private val mac: String,
        private val str: String) : Runnable {
    override fun run() {
        // true makes showDebug append to every tab and create none for mac.
        Main.controllerMain.showDebug(mac, str, true)
    }
}
