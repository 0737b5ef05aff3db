/*
 * Holds the application's settings and its per-MAC log files as shared static state.
 * initObjectAndHandleCommandLineArgs must run first: it creates the lateinit structs, loads the
 * properties file, lets a command-line port take over, and then swaps missing or out-of-range
 * values for defaults so the typed getters can parse them. showDebugString timestamps a line and
 * hands it to logFileWrite. That method appends to one writer per MAC, opening the file on first
 * use and replaying the saved init and open text, or to every writer for the broadcast keys. It
 * also queues the matching display update on the JavaFX thread. writeProperties saves window
 * geometry, settings and tab names, then closes the writers.
 */
package util

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Properties
import javafx.application.Platform
import main.Main

class AppCfg {

    companion object {

        /**
         * Every setting is kept as a string; value holds the working settings, while param only
         * carries what came from the command line.
         */
        class AppCfgStruct {
            var udpPort = ""
            var mainTop = ""
            var mainLeft = ""
            var mainWidth = ""
            var mainHeight = ""
            var logFileName = ""
            var autoTab = ""
        }

        /**
         * Volatile so a change made on one thread is seen by the others; init resets it to false.
         */
        @Volatile var isEndOfApp: Boolean = false
        private lateinit var value: AppCfgStruct
        private lateinit var param: AppCfgStruct
        /**
         * txtList and macList run in parallel: macList[i] is the MAC whose writer is txtList[i],
         * and logFileWrite grows both together.
         */
        private var txtList = ArrayList<PrintWriter>()
        private var macList = ArrayList<String>()
        /**
         * Tab captions keyed by 17-character MAC strings, loaded from the MAC### properties and
         * written back by writeProperties.
         */
        private var mapTabName: MutableMap<String, String> = mutableMapOf()

        /**
         * Last text logged under "init" or "open"; it is replayed at the top of each newly opened
         * per-MAC file so every file starts with the same header.
         */
        internal var initString = ""
        internal var openString = ""

        /**
         * With no name set, the MAC itself is returned as the caption.
         */
        fun getTabName(mac: String): String {
            var ret = mapTabName[mac]
            if (ret == null)
                ret = mac
            return ret
        }


        fun setTabName(mac: String, text: String) {
            // Only 17-character keys are kept, the same width readProperties cuts from each saved
            // entry; a blank caption is ignored, so the old name stays.
            if (mac.length!=17)
                return
            if (text.isBlank())
                return
            mapTabName[mac] = text
        }

        var autoTab: Boolean
            get() {
                // Any string other than "1" reads as false, though init has already limited it to
                // "0" or "1".
                return value.autoTab == "1"
            }
            set(newVal) {
                value.autoTab = if (newVal) "1" else "0"
            }

        /**
         * Returns the index into txtList, or -1 for the broadcast keys or when the file could not
         * be opened.
         */
        private fun logFileWrite(mac: String, str: String): Int {
            var idx = -1
            when (mac) {
                "all",
                "init",
                "open" -> {
                    if (mac == "init")
                        initString = str
                    if (mac == "open")
                        openString = str
                    for (fileHandler in txtList) {
                        fileHandler.print(str)
                        fileHandler.flush()
                    }
                    // Queued once per line; it appends to every tab there is.
                    Platform.runLater(ShowDebugInAllTabs(mac, str))
                }
                else -> {
                    // The first message from an unseen MAC opens its file here.
                    idx = macList.indexOf(mac)
                    if (idx==-1) {
                        try {
                            // An empty MAC goes to the shared no-MAC file; otherwise the MAC goes
                            // in parentheses, e.g. logFileName "X" and MAC "m" give "X (m).log".
                            var fileName = if (mac == "")
                                "VettiLogger/" + value.logFileName + " (sem MAC).log"
                            else
                                "VettiLogger/" + value.logFileName + " (" + mac + ").log"
                            val logFile = File(fileName)
                            val logDir = File("VettiLogger/" + value.logFileName + " (sem MAC).log").canonicalFile.parentFile
                            // The log file must sit in the same canonical directory as the no-MAC
                            // file, so a MAC whose characters move the path elsewhere raises
                            // IOException, is caught below, and logs nothing.
                            if (logFile.canonicalFile.parentFile != logDir)
                                throw IOException("Invalid log file name: $fileName")
                            // Opened in append mode, so text from earlier runs stays in the file.
                            val textFileWriter = FileWriter(logFile, true)
                            txtList.add(PrintWriter(textFileWriter))
                            macList.add(mac)
                            idx = macList.size - 1
                            txtList[idx].print(initString)
                            txtList[idx].print(openString)
                            txtList[idx].flush()
                            Platform.runLater(ShowInitAndOpenInTab(mac))
                        } catch (e: IOException) {
                            // On failure neither list grows, so the next message for this MAC
                            // tries to open the file again.
                            e.printStackTrace()
                        }
                    }
                    if (idx!=-1) {
                        txtList[idx].print(str)
                        txtList[idx].flush()
                        Platform.runLater(ShowDebugInTab(mac, str))
                    }
                }
            }
            return idx
        }

        fun showDebugString(mac: String, prefix: String, strDebug: String){
            val format = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
            val instance = Calendar.getInstance()
            val strTimeStamp = format.format(instance.time)
            // The result is prefix, timestamp, " - ", then the text; no newline is added, so
            // strDebug must carry its own.
            val strFull = String.format("%s%s - %s",prefix,strTimeStamp, strDebug)
            print(strFull)
            logFileWrite(mac,strFull)
        }


        private fun validateStringProperty(str: String, strDefault: String): String {
            return if (str.isNotBlank()) str else strDefault
        }

        // -1 marks a missing, unparsable or out-of-range value
        private fun validateIntProperty(str: String, min: Int, max: Int, strDefault: String): String {
            var intVal = -1
            if (str.isNotBlank()) {
                try {
                    intVal = Integer.parseInt(str)
                    if (intVal < min || intVal > max)
                        intVal = -1
                } catch (e: NumberFormatException) {
                    println(e)
                }

            }

            // E.g. "70000" with bounds 1024..65534 yields the default "10000", while "8080" comes
            // back as "8080".
            return if (intVal == -1) strDefault else intVal.toString()
        }

        // -1.0 marks a missing, unparsable or out-of-range value
        private fun validateDoubleProperty(str: String, min: Double, max: Double, strDefault: String): String {
            var doubleVal = -1.0
            if (str.isNotBlank()) {
                try {
                    doubleVal = java.lang.Double.parseDouble(str)
                    if (doubleVal < min || doubleVal > max)
                        doubleVal = -1.0
                } catch (e: NumberFormatException) {
                    println(e)
                }

            }

            // Returns the parsed value's text, so "100" comes back as "100.0".
            return if (doubleVal == -1.0) strDefault else doubleVal.toString()
        }



        /**
         * Must run before any member that reads value or param, since both are lateinit; calling
         * it again replaces both structs.
         */
        fun initObjectAndHandleCommandLineArgs(args: Array<String>) {
            param = AppCfgStruct()
            value = AppCfgStruct()
            isEndOfApp=false
            if (0 < args.size)
                param.udpPort = args[0]

            readProperties()
            // A port given on the command line takes the place of the saved one.
            if (param.udpPort.isNotEmpty())
                value.udpPort = param.udpPort

            // Geometry must lie between 0 and 10000; these checked strings are what the mainTop
            // etc. getters parse.
            AppCfg.value.mainTop = AppCfg.validateDoubleProperty(AppCfg.value.mainTop, 0.0, 10000.0, "100.0")
            AppCfg.value.mainLeft = AppCfg.validateDoubleProperty(AppCfg.value.mainLeft, 0.0, 10000.0, "100.0")
            AppCfg.value.mainWidth = AppCfg.validateDoubleProperty(AppCfg.value.mainWidth, 0.0, 10000.0, "600.0")
            AppCfg.value.mainHeight = AppCfg.validateDoubleProperty(AppCfg.value.mainHeight, 0.0, 10000.0, "300.0")
            // A port from the command line is validated here like a saved one.
            AppCfg.value.udpPort = AppCfg.validateIntProperty(AppCfg.value.udpPort, 1024, 65534, "10000")
            AppCfg.value.logFileName = AppCfg.validateStringProperty(AppCfg.value.logFileName, "VettiLogger")
            // autoTab must be 0 or 1, and defaults to on.
            AppCfg.value.autoTab = AppCfg.validateIntProperty(AppCfg.value.autoTab, 0, 1, "1")
        }


        /**
         * Writes the main stage's position and size as they are when called, not the values loaded
         * at start.
         */
        fun writeProperties() {
            var prop = Properties()
            var output: OutputStream? = null

            try {

                val directory = File("VettiLogger")
                // Creating the directory first keeps FileOutputStream from failing on a first run.
                directory.mkdirs()
                output = FileOutputStream("VettiLogger/config.properties")

                prop.setProperty("MainTop", Main.stageMain.y.toString())
                prop.setProperty("MainLeft", Main.stageMain.x.toString())
                prop.setProperty("MainWidth", Main.stageMain.width.toString())
                prop.setProperty("MainHeight", Main.stageMain.height.toString())
                prop.setProperty("LogFileName", value.logFileName)
                prop.setProperty("UdpPort", value.udpPort)
                prop.setProperty("AutoTab", value.autoTab)
                // Tab names are saved as MAC001, MAC002 and so on in map order, each as "mac ->
                // name"; readProperties depends on this layout.
                var i=1
                for ((key, value) in mapTabName) {
                    prop.setProperty(String.format("MAC%03d",i), "$key -> $value")
                    i++
                }

                // A null comment means Properties writes only its own timestamp header line.
                prop.store(output, null)

            } catch (io: IOException) {
                io.printStackTrace()
            } finally {
                if (output != null) {
                    try {
                        output.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                }
            }
            // The writers are closed after saving, even when saving failed.
            for (fileHandler in txtList) {
                fileHandler.close()
            }
        }

        private fun readProperties() {
            val prop = Properties()
            var input: InputStream? = null
            try {
                val directory = File("VettiLogger")
                directory.mkdirs()
                input = FileInputStream("VettiLogger/config.properties")
                prop.load(input)
                // A missing key becomes "" so that validation substitutes the default.
                value.mainTop = prop.getProperty("MainTop") ?: ""
                value.mainLeft = prop.getProperty("MainLeft") ?: ""
                value.mainWidth = prop.getProperty("MainWidth") ?: ""
                value.mainHeight = prop.getProperty("MainHeight") ?: ""
                value.logFileName = prop.getProperty("LogFileName") ?: ""
                value.udpPort = prop.getProperty("UdpPort") ?: ""
                value.autoTab = prop.getProperty("AutoTab") ?: ""
                var i=1
                // Reading stops at the first missing number, so a gap ends it; at most 999 entries
                // are read.
                do {
                    val keyStr = String.format("MAC%03d",i)
                    val valueStr = prop.getProperty(keyStr)
                    if (valueStr == null)
                        break
                    // The shortest usable entry is the 17-character MAC, the 4-character " -> ",
                    // and one character of name, 22 in all.
                    if (valueStr.length<22)
                        break
                    val keyPropStr = valueStr.substring(0,17)
                    // Index 21 skips the MAC and the " -> " separator.
                    val valuePropStr = valueStr.substring(21)
                    mapTabName[keyPropStr] = valuePropStr
                    i++;
                }while (i<1000)
            } catch (ex: Exception) {
                // missing or unreadable config file: keep the empty values
            } finally {
                if (input != null) {
                    try {
                        input.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                }
            }
        }

        var udpPort: Int
            get() {
                // Parses the string checked at init; a port set later is stored unchecked.
                return  Integer.parseInt(value.udpPort)
            }
            set(port) {
                // Kept as text and saved unchanged by writeProperties; range checks happen only at
                // init.
                value.udpPort = port.toString()
            }

        /**
         * Parses the checked string, e.g. "100.0" gives 100.0.
         */
        val mainLeft: Double
            get() = java.lang.Double.parseDouble(AppCfg.value.mainLeft)

        val mainTop: Double
            get() {
                return java.lang.Double.parseDouble(AppCfg.value.mainTop)
            }

        val mainWidth: Double
            get() = java.lang.Double.parseDouble(AppCfg.value.mainWidth)

        val mainHeight: Double
            get() = java.lang.Double.parseDouble(AppCfg.value.mainHeight)

        /**
         * A new name only affects files opened afterwards, since open writers keep their paths;
         * writeProperties also saves it.
         */
        var logFileName: String
            get() = AppCfg.value.logFileName
            set(logFileName) {
                AppCfg.value.logFileName = logFileName
            }
    }
}
