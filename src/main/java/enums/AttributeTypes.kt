/*
 * Gives a type's position in StringAttribute.Type's declaration order.
 */
package enums

import io.flutter.view.StringAttribute

object AttributeTypes {
    /** 0 for a spell-out attribute, 1 for a locale one. */
    fun ordinal(type: StringAttribute.Type): Int = type.ordinal
}
