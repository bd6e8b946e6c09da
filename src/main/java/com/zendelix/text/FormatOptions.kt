// How a formatted value is written out; defaults() is the usual form: value, space, unit.
package com.zendelix.text

class FormatOptions private constructor() {

    companion object {
        @JvmStatic
        fun defaults(): FormatOptions = FormatOptions()
    }
}
