// Stand-in for the host engine's accessibility string attribute: a range of a text and its type.
package io.flutter.view

open class StringAttribute(@JvmField val start: Int, @JvmField val end: Int, @JvmField val type: Type) {
    enum class Type {
        SPELL_OUT,
        LOCALE
    }
}
