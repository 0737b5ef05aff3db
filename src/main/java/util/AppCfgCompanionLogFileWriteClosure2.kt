package util

import main.Main

/**
 * Shows the stored init and open strings for one MAC without writing them to file.
 */
internal class AppCfgCompanionLogFileWriteClosure2(private val mac: String) : Runnable {
    override fun run() {
        Main.controllerMain.showDebug(mac, AppCfg.initString, false)
        Main.controllerMain.showDebug(mac, AppCfg.openString, false)
    }
}
