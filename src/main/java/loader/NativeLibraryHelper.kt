/*
 * Holds one integer mode, fixed at construction and read as a field.
 */
package loader

class NativeLibraryHelper(@JvmField val mode: Int)
