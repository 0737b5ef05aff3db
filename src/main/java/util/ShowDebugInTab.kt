package util

import main.Main

/**
 * Appends the text to the tab for one MAC.
 */
internal class ShowDebugInTab(
        private val mac: String,
        private val str: String) : Runnable {
    override fun run() {
        // false sends the text only to mac's tab, which showDebug creates on first use.
        Main.controllerMain.showDebug(mac, str, false)
    }
}
