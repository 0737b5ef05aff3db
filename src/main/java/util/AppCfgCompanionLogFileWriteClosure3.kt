package util

import main.Main

/**
 * Same as the first closure except the file flag is false.
 */
internal class AppCfgCompanionLogFileWriteClosure3(
        private val mac: String,
        private val str: String) : Runnable {
    override fun run() {
        Main.controllerMain.showDebug(mac, str, false)
    }
}
