/*
 * A HashMap whose constructor takes the initial capacity and adds nothing else.
 */
package collection

class SimpleMap<K, V>(capacity: Int) : HashMap<K, V>(capacity)
