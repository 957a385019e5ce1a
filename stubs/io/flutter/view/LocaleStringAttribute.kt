// Stand-in for the host engine's locale string attribute: a range of a text in another locale.
package io.flutter.view

class LocaleStringAttribute(start: Int, end: Int, @JvmField val locale: String) :
    StringAttribute(start, end, Type.LOCALE)
