/*
 * Wraps one value of any type; AES-CTR-HMAC key material travels in it.
 */
package androidx.lifecycle

class ValueHolder(@JvmField val value: Any?)
