package util

class Func {
    companion object {
        /**
         * Returns intDefault when str is not an integer or lies outside min..max inclusive. For example,
         * ("7", 1, 5, 3) gives 3.
         */
        fun convertToInt(
                str: String,
                min: Int,
                max: Int,
                intDefault: Int
        ) : Int {
            var ret = intDefault

            try {
                val intVal = Integer.parseInt(str)
                // An in-range value replaces the default, so range failures are silent and only
                // parse errors print.
                if (intVal >= min && intVal <= max) {
                    ret = intVal
                }
            } catch (e: NumberFormatException) {
                val s = "Func.convertToInt() -> erro na conversão para inteiro (\"$str\")"
                println(s)
            }

            return ret
        }
    }
}
