package util

import main.Main

/**
 * Passes the flag as true so the text is written to the log file, unlike the other closures.
 */
internal class AppCfgCompanionLogFileWriteClosure(
        private val mac: String,
        private val str: String) : Runnable {
    override fun run() {
        Main.controllerMain.showDebug(mac, str, true)
    }
}
