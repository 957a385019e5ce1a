package aead

import androidx.lifecycle.ValueHolder
import binary.Bytes

/** The AES and HMAC keys are ValueHolders of Bytes. */
data class AesCtrHmacAeadKey(
    val parameters: AesCtrHmacAeadParameters?,
    val aesKey: ValueHolder?,
    val hmacKey: ValueHolder?,
    val outputPrefix: Bytes,
    val idRequirement: Int?
)
