/*
 * Entry point that reads settings and command-line arguments, runs the JavaFX window, then shuts
 * down once the window closes. The companion fields hold the controller, UDP thread and stage so
 * other classes can reach them through Main. start fills these fields; main then waits for the UDP
 * thread, logs the shutdown and saves the settings.
 */
package main

import comm.UdpCom
import controller.ControllerMain
import javafx.application.Application
import javafx.event.EventHandler
import javafx.fxml.FXMLLoader
import javafx.scene.Parent
import javafx.scene.Scene
import javafx.scene.image.Image
import javafx.stage.Stage
import javafx.stage.WindowEvent
import util.AppCfg

class Main : Application() {
    companion object {
        lateinit var controllerMain: ControllerMain
        lateinit var udpCom: UdpCom
        lateinit var stageMain: Stage

        @JvmStatic
        fun main(args: Array<String>) {
            AppCfg.initObjectAndHandleCommandLineArgs(args)

            // launch blocks until the JavaFX application exits, and start assigns udpCom before
            // that.
            launch(Main::class.java, *args)

            AppCfg.isEndOfApp = true

            // Wait until the UDP thread has finished
            while (udpCom.isAlive);

            AppCfg.showDebugString(
                    "all",
                    "\r\n",
                    "********************* - VettiLogger: aplicativo encerrado\r\n\r\n")

            AppCfg.writeProperties()

        }
    }

    override fun start(primaryStage: Stage) {
        stageMain = primaryStage

        // Main scene
        val loaderMainScene = FXMLLoader()
        loaderMainScene.location = javaClass.getResource("/view/Main.fxml")
        val parentMainScene = loaderMainScene.load<Parent>()
        // Assigned before the UDP thread starts, so code using Main.controllerMain finds it set.
        controllerMain = loaderMainScene.getController()

        udpCom = UdpCom()
        udpCom.start()

        stageMain.title = "VettiLogger V2.00"
        stageMain.icons.add(Image("/res/VettiLogo.png"))
        stageMain.scene = Scene(parentMainScene)
        stageMain.minWidth = 800.0
        stageMain.minHeight = 400.0
        // Position and size come from AppCfg, which main initialised before launch.
        stageMain.x = AppCfg.mainLeft
        stageMain.y = AppCfg.mainTop
        stageMain.width = AppCfg.mainWidth
        stageMain.height = AppCfg.mainHeight
        stageMain.onShown = EventHandler<WindowEvent> { controllerMain.shownEvent() }
        stageMain.onCloseRequest = EventHandler<WindowEvent> { controllerMain.closeEvent() }
        stageMain.show()
    }
}
