/*
 * Drives the main JavaFX window: it checks the port and log-file-name fields, stores valid values
 * in AppCfg, switches the UdpCom thread on and off, and shows received text in one tab per sender
 * key. initialize attaches listeners before filling the fields from AppCfg, so stored values pass
 * the same checks as typed ones. Start and Stop switch which of the two buttons is enabled and
 * lock the fields while listening. showDebug either writes into the tab for one key, creating it
 * on first use, or appends to every existing tab.
 */
package controller

import java.util.ArrayList

import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.fxml.FXML
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.TabPane
import javafx.scene.control.TextField

import main.Main

import util.AppCfg
import util.Func

class ControllerMain  {
    @FXML lateinit var tabPane : TabPane
    @FXML lateinit var textFieldUdpPort : TextField
    @FXML lateinit var textFieldFileName : TextField
    @FXML lateinit var checkBoxAutoTab : CheckBox
    @FXML lateinit var buttonStart : Button
    @FXML lateinit var buttonStop : Button

    /**
     * Entry i always matches tab i in tabPane, because tabs are cleared in initialize and added
     * only alongside this list; select(idx) relies on that.
     */
    private val debugTabArray = ArrayList<DebugTab>()

    @FXML
    fun initialize() {
        // Drops any tabs from the FXML so tab indexes line up with debugTabArray.
        tabPane.tabs.clear()

        checkBoxAutoTab.isSelected = AppCfg.autoTab
        buttonStop.isDisable = true

        textFieldUdpPort.textProperty().addListener(object : ChangeListener<String> {
            override fun changed(observable: ObservableValue<out String>?, oldValue: String?, newValue: String?) {
                udpPortChanged()
            }
        })
        textFieldFileName.textProperty().addListener(object : ChangeListener<String> {
            override fun changed(observable: ObservableValue<out String>?, oldValue: String?, newValue: String?) {
                fileNameChanged()
            }
        })
        checkBoxAutoTab.selectedProperty().addListener(object : ChangeListener<Boolean> {
            override fun changed(observable: ObservableValue<out Boolean>?, oldValue: Boolean?, newValue: Boolean?) {
                autoTabChanged()
            }
        })

        // Setting the text fires the listeners above, which check the values from AppCfg.
        textFieldUdpPort.text = AppCfg.udpPort.toString()
        textFieldFileName.text = AppCfg.logFileName
    }

    fun shownEvent()
    {
        AppCfg.showDebugString("init", "", "********************* - VettiLogger: aplicativo iniciado\r\n")

        // Begins listening at once with the stored port.
        actionButtonStart()
    }

    fun closeEvent()
    {

    }

    private fun udpPortChanged() {
        // Returns -1 for text outside 1024..65534, and -1 disables Start, so AppCfg.udpPort only
        // ever takes a value that passed the check.
        val n = Func.convertToInt(textFieldUdpPort.text, 1024, 65534, -1)

        if (n==-1) {
            buttonStart.isDisable = true
            textFieldUdpPort.style = "-fx-text-fill: red"
        } else {
            buttonStart.isDisable = false
            textFieldUdpPort.style = "-fx-text-fill: black"
            AppCfg.udpPort = n
        }
    }

    private fun fileNameChanged() {
        // An empty name is rejected as well, since flagError starts true and only a non-empty name
        // can clear it.
        val illegalChars = charArrayOf('/', '\n', '\r', '\t', '\u0000', '`', '?', '*', '\\', '<', '>', '|', '\"', ':')

        var flagError = true

        if (textFieldFileName.text.isNotEmpty()) {
            flagError = false
            for (chr in illegalChars) {
                if (textFieldFileName.text.contains(chr)) {
                    flagError = true
                    break
                }
            }
        }

        if (flagError) {
            buttonStart.isDisable = true
            textFieldFileName.style = "-fx-text-fill: red"
        } else {
            buttonStart.isDisable = false
            textFieldFileName.style = "-fx-text-fill: black"
            AppCfg.logFileName = textFieldFileName.text
        }
    }

    private fun autoTabChanged() {
        AppCfg.autoTab = checkBoxAutoTab.isSelected
    }

    @FXML
    fun actionButtonStart() {
        // connect only enables the already running UdpCom thread; it doesn't start it.
        Main.udpCom.connect(AppCfg.udpPort)
        buttonStart.isDisable = true
        buttonStop.isDisable = false
        textFieldUdpPort.isDisable = true
        textFieldFileName.isDisable = true
    }

    @FXML
    fun actionButtonStop()
    {
        buttonStart.isDisable = false
        buttonStop.isDisable = true
        textFieldUdpPort.isDisable = false
        textFieldFileName.isDisable = false

        // Only clears the flag; the UDP thread closes the channel on its next check.
        Main.udpCom.closeConnection()
    }

    fun showDebug(mac: String, str: String, flagAll : Boolean)
    {
        if (!flagAll) {
            var idx = -1

            for (i in 0 until debugTabArray.size) {
                    // The empty key, for messages without a MAC prefix, gets a tab of its own like
                    // any other key.
                    if (debugTabArray[i].mac == mac) {
                    idx = i
                    break
                }
            }

            if (idx == -1) {
                // Example: the first message from a new key gets a tab at index 0, and a second
                // key gets index 1.
                val debugTab = DebugTab(mac, tabPane)
                debugTabArray.add(debugTab)

                idx = debugTabArray.size - 1
                tabPane.tabs.add(debugTabArray[idx].tab)
            }

            debugTabArray[idx].textArea.appendText(str)

            if (checkBoxAutoTab.isSelected)
                // Brings the tab that just received text to the front.
                tabPane.selectionModel.select(idx)
        }
        else {
            // Only tabs that already exist receive this text; with no tabs it is dropped.
            for (debugTab in debugTabArray)
                debugTab.textArea.appendText(str)
        }
    }

}
