/*
 * Serves several unrelated roles from one class, chosen by the constructor, which sets kind and
 * puts role-specific objects into the four untyped slots. Every method casts those slots back to
 * the types its role's constructor stored, so a method must only be called on an instance built by
 * the matching constructor. The longest path is the AES-GCM storage cipher: its constructor loads
 * or creates the data key and stores it wrapped in SharedPreferences, then encrypt and decrypt use
 * that key with a fresh random IV per call. Other roles include fragment bookkeeping, parser
 * registration, message-channel sending, action-mode wrapping, parameter and key builders, and a
 * migration result callback.
 */
package secure.storage

import actionmode.SupportActionMode
import actionmode.SupportActionModeWrapper
import actors.MessageConsumer
import aead.AesCtrHmacAeadKey
import aead.AesCtrHmacAeadParameters
import aead.AesEaxParameters
import aead.AesGcmParameters
import aead.Variant
import android.content.Context
import android.os.Bundle
import android.security.keystore.KeyProperties
import android.text.SpannableString
import android.text.style.LocaleSpan
import android.text.style.TtsSpan
import android.text.style.URLSpan
import android.util.Base64
import android.util.Log
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import androidx.lifecycle.ValueHolder
import binary.Bytes
import ciphers.StorageCipher
import collection.SimpleMap
import common.Errors
import datastore.ActorCompletionHandler
import datastore.DataState
import datastore.DataStoreCore
import datastore.InitialReadBlock
import diagnostics.Diagnostics
import enums.AttributeTypes
import fragment.Fragment
import fragment.FragmentManager
import fragment.FragmentManagerViewModel
import fragment.FragmentStateManager
import fragment.StorageSession
import functions.CompletionCallback
import io.flutter.embedding.engine.FlutterJNI
import io.flutter.view.LocaleStringAttribute
import io.flutter.view.StringAttribute
import java.io.File
import java.io.Serializable
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.spec.AlgorithmParameterSpec
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import loader.NativeLibraryHelper
import menuitem.SupportMenuItem
import menuview.MenuItemWrapper
import menuview.MenuWrapper
import menuview.SupportMenu
import messaging.BinaryMessenger
import messaging.MessageCodec
import messaging.MessageHandler
import messaging.Reply
import messaging.ReplyAdapter
import requests.RequestOptions
import securestorage.ResultCallback
import securestorage.SecureStorage
import securestorage.StorageConfig
import tasks.TaskQueue

@Suppress("UNCHECKED_CAST")
class SecureStorageCipher : ResultCallback, StorageCipher {
    // Selects which of the roles below this instance plays; the four slots are reused per role.
    @JvmField
    val kind: Int

    /**
     * Holds the preferences name (storage cipher), the active-fragment map, the mutex (data-store
     * init), the messenger, the text, the key size, or the parameters object, depending on kind.
     */
    @JvmField
    var keyAlias: Any? = null

    /**
     * Holds the GCM Cipher, the saved-state map, the channel name, the Context, the key-parser
     * map, an IV or tag size, or the AES key, depending on kind.
     */
    @JvmField
    var ciphertextCipher: Any? = null

    /**
     * Holds the SecureRandom, the fragment list, the codec, the wrapper list, the init-task list,
     * a tag size or hash type, or the algorithm name, depending on kind.
     */
    @JvmField
    var secureRandom: Any? = null

    /**
     * Holds the data key (storage cipher), the data store, the task queue, the menu cache, the
     * parameters-parser map, the variant, or the key ID, depending on kind.
     */
    @JvmField
    var cipherKey: Any? = null

    @Throws(
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    /**
     * Whichever branch runs, localCipher.doFinal is applied to the cipher exactly as handed in;
     * this constructor never calls init on it, so the caller decides its mode and key.
     */
    constructor(context: Context, cipher: Cipher?, config: StorageConfig) {
        kind = 15
        val preferencesName = config.preferencesName()
        this.keyAlias = preferencesName
        val localSecureRandom = SecureRandom()
        this.secureRandom = localSecureRandom

        val localCipher = cipher ?: Cipher.getInstance("AES/GCM/NoPadding")
        val preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)

        // The preference key is a fixed literal; deleteKey removes the same literal, so both
        // places must change together.
        val encryptedCipherKey = preferences.getString("BVGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK", null)

        // A stored value means the data key already exists: it is Base64-decoded and run through
        // localCipher to recover the raw AES key bytes.
        if (null != encryptedCipherKey) {
            val decryptedCipherKey = localCipher.doFinal(Base64.decode(encryptedCipherKey, Base64.DEFAULT))

            this.cipherKey = SecretKeySpec(decryptedCipherKey, KeyProperties.KEY_ALGORITHM_AES)
        } else {
            // First run: a fresh 32-byte random key is made, kept in memory, and written back in
            // wrapped form so later instances recover the same key.
            val newCipherKey = ByteArray(32) // 256 bit key size
            localSecureRandom.nextBytes(newCipherKey)
            this.cipherKey = SecretKeySpec(newCipherKey, KeyProperties.KEY_ALGORITHM_AES)

            val newEncryptedCipherKey = localCipher.doFinal(newCipherKey)
            // apply() writes asynchronously, so the in-memory key is usable at once even before
            // the preference reaches disk.
            preferences.edit().putString("BVGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK", Base64.encodeToString(newEncryptedCipherKey, Base64.DEFAULT)).apply()
        }

        // A separate GCM Cipher is kept for data, so encrypt and decrypt never re-init the
        // key-wrapping cipher.
        this.ciphertextCipher = Cipher.getInstance("AES/GCM/NoPadding")
    }

    /**
     * Only kind is set; flag is ignored and all four slots stay null.
     */
    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
    }

    /**
     * Sets up an actor role: an unlimited channel means sends never suspend, and the completion
     * handler is attached only when the scope's context has a Job.
     */
    constructor(scope: CoroutineScope, onComplete: CompletionCallback, consumeMessage: MessageConsumer) {
        kind = 5
        keyAlias = scope
        ciphertextCipher = consumeMessage
        secureRandom = Channel<Any?>(Channel.UNLIMITED)
        cipherKey = ValueHolder(21)
        val job = scope.coroutineContext[Job]
        if (job != null) {
            job.invokeOnCompletion(ActorCompletionHandler(onComplete, this))
        }
    }

    /**
     * Kind 9 gets fragment list plus active and saved-state maps; kind 10 a name set and two
     * helpers; any other kind gets four empty HashMaps.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            9 -> {
                secureRandom = ArrayList<Fragment>()
                keyAlias = HashMap<String, FragmentStateManager?>()
                ciphertextCipher = HashMap<String, Bundle>()
            }
            10 -> {
                keyAlias = HashSet<String>()
                ciphertextCipher = NativeLibraryHelper(1)
                secureRandom = NativeLibraryHelper(0)
            }
            else -> {
                keyAlias = HashMap<Any?, Any?>()
                ciphertextCipher = HashMap<Any?, Any?>()
                secureRandom = HashMap<Any?, Any?>()
                cipherKey = HashMap<Any?, Any?>()
            }
        }
    }

    /**
     * New HashMaps are built from the registry's maps, so registering parsers here does not change
     * the registry itself.
     */
    constructor(registry: SerializationRegistry) {
        kind = 0
        keyAlias = HashMap(registry.keySerializers)
        ciphertextCipher = HashMap(registry.keyParsers)
        secureRandom = HashMap(registry.parametersSerializers)
        cipherKey = HashMap(registry.parametersParsers)
    }

    constructor(messenger: BinaryMessenger?, name: String?, codec: MessageCodec?, taskQueue: TaskQueue?) {
        kind = 7
        keyAlias = messenger
        ciphertextCipher = name
        secureRandom = codec
        cipherKey = taskQueue
    }

    constructor(context: Context?, callback: ActionMode.Callback?) {
        kind = 3
        ciphertextCipher = context
        keyAlias = callback
        secureRandom = ArrayList<SupportActionModeWrapper?>()
        cipherKey = SimpleMap<Menu, Menu>(0)
    }

    constructor(cipher: Cipher?) {
        // Only the Cipher is kept; the other slots are cleared explicitly.
        kind = 8
        keyAlias = null
        ciphertextCipher = cipher
        secureRandom = null
        cipherKey = null
    }

    constructor(dataStore: DataStoreCore, initTasks: List<*>) {
        kind = 4
        cipherKey = dataStore
        keyAlias = Mutex()
        ciphertextCipher = CompletableDeferred<Unit>()
        secureRandom = initTasks.toList()
    }

    /**
     * The order is crossed: value goes to cipherKey and options to secureRandom.
     */
    constructor(name: String?, args: Array<String>?, value: String?, options: RequestOptions?) {
        kind = 6
        keyAlias = name
        ciphertextCipher = args
        cipherKey = value
        secureRandom = options
    }

    /**
     * Migration-callback role used by onSuccess and onError: storage, session, the caller's
     * callback and the algorithm name.
     */
    constructor(storage: SecureStorage?, session: StorageSession?, callback: ResultCallback?, algorithm: String?) {
        kind = 11
        cipherKey = storage
        keyAlias = session
        ciphertextCipher = callback
        secureRandom = algorithm
    }

    /**
     * Runs doRun at most once per instance: the unlocked check skips the mutex after completion,
     * and the second check under the lock stops a waiting caller from repeating the work. If doRun
     * throws, the deferred stays incomplete, finally releases the lock, and the next call retries.
     */
    suspend fun runIfNeeded() {
        if ((ciphertextCipher as CompletableDeferred<Unit>).isCompleted) {
            return
        }
        val mutex = keyAlias as Mutex
        mutex.lock()
        try {
            if ((ciphertextCipher as CompletableDeferred<Unit>).isCompleted) {
                return
            }
            doRun()
            (ciphertextCipher as CompletableDeferred<Unit>).complete(Unit)
        } finally {
            mutex.unlock()
        }
    }

    /**
     * A null callback sends with no reply handler; otherwise the reply is adapted through
     * ReplyAdapter.
     */
    fun send(message: Serializable?, callback: Reply?) {
        (keyAlias as BinaryMessenger).send(
            ciphertextCipher as String?,
            (secureRandom as MessageCodec).encodeMessage(message),
            if (callback == null) null else ReplyAdapter(this, 0, callback)
        )
    }

    fun useDefaultIvSize() {
        ciphertextCipher = DEFAULT_IV_SIZE_IN_BYTES
    }

    @Throws(GeneralSecurityException::class)
    fun setIvSizeBytes(ivSize: Int) {
        // Only 12 or 16 bytes are accepted; for example 8 throws and leaves the previous value
        // unchanged.
        if (ivSize != 12 && ivSize != 16) {
            throw GeneralSecurityException(
                String.format("Invalid IV size in bytes %d; acceptable values have 12 or 16 bytes", ivSize)
            )
        }
        ciphertextCipher = ivSize
    }

    @Throws(InvalidAlgorithmParameterException::class)
    fun setKeySizeBytes(keySize: Int) {
        // AES allows 16, 24 or 32 bytes; any other value throws before keyAlias is touched.
        if (keySize != 16 && keySize != 24 && keySize != 32) {
            throw InvalidAlgorithmParameterException(
                String.format("Invalid key size %d; only 16-byte, 24-byte and 32-byte AES keys are supported", keySize)
            )
        }
        keyAlias = keySize
    }

    /**
     * A null handler is passed through as null, which unregisters the channel; the early return
     * keeps a queued registration from being overwritten by the unqueued call.
     */
    fun setMessageHandler(handler: MessageHandler?) {
        val channelName = ciphertextCipher as String?
        val taskQueue = cipherKey as TaskQueue?
        val messenger = keyAlias as BinaryMessenger
        if (taskQueue != null) {
            messenger.setMessageHandlerOnQueue(
                channelName,
                if (handler != null) ParametersSerialization(this, 25, handler) else null,
                taskQueue
            )
            return
        }
        messenger.setMessageHandler(channelName, if (handler != null) ParametersSerialization(this, 25, handler) else null)
    }

    /**
     * A non-null state stores it and returns the bundle it replaced; a null state removes the
     * entry and returns what was removed, or null if nothing was there.
     */
    fun setSavedState(who: String?, state: Bundle?): Bundle? {
        val savedState = ciphertextCipher as HashMap<String?, Bundle>
        if (state != null) {
            return savedState.put(who, state)
        }
        return savedState.remove(who)
    }

    fun useDefaultTagSize() {
        // Tag size here is in bytes; 16 bytes equals the 128 bits used by encrypt and decrypt.
        secureRandom = 16
    }

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        IllegalBlockSizeException::class,
        BadPaddingException::class
    )
    /**
     * Output is IV followed by ciphertext plus tag: a 5-byte plaintext yields 12 + 5 + 16 = 33
     * bytes. A new random IV each call keeps a key/IV pair from being reused.
     */
    override fun encrypt(plaintext: ByteArray): ByteArray {
        // Prepend randomly-generated IV to ciphertext for use in decryption.
        val iv = ByteArray(DEFAULT_IV_SIZE_IN_BYTES)
        (this.secureRandom as SecureRandom).nextBytes(iv)
        val ivParams: AlgorithmParameterSpec = GCMParameterSpec(DEFAULT_TAG_SIZE, iv)

        val localCipher = this.ciphertextCipher as Cipher
        localCipher.init(Cipher.ENCRYPT_MODE, this.cipherKey as SecretKeySpec, ivParams)

        val ciphertext = localCipher.doFinal(plaintext)
        val result = ByteArray(iv.size + ciphertext.size)
        System.arraycopy(iv, 0, result, 0, iv.size)
        System.arraycopy(ciphertext, 0, result, iv.size, ciphertext.size)

        return result
    }

    /**
     * Removes the stored encrypted key from `SharedPreferences`.
     */
    override fun deleteKey(context: Context) {
        // Only the wrapped key is removed; data already encrypted with it cannot be decrypted by a
        // new instance, which would create a different key.
        context.getSharedPreferences(keyAlias as String?, Context.MODE_PRIVATE).edit().remove("BVGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK").apply()
    }

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        IllegalBlockSizeException::class,
        BadPaddingException::class
    )
    /**
     * Expects the layout encrypt produces: for 33 input bytes, the first 12 are the IV and the
     * remaining 21 (5 data + 16 tag) go to doFinal, which checks the tag and returns the 5
     * plaintext bytes.
     */
    override fun decrypt(ivAndCiphertext: ByteArray): ByteArray {
        val iv = ByteArray(DEFAULT_IV_SIZE_IN_BYTES)
        System.arraycopy(ivAndCiphertext, 0, iv, 0, iv.size)

        val ciphertext = ByteArray(ivAndCiphertext.size - iv.size)
        System.arraycopy(ivAndCiphertext, iv.size, ciphertext, 0, ciphertext.size)

        val ivParams: AlgorithmParameterSpec = GCMParameterSpec(DEFAULT_TAG_SIZE, iv)

        val localCipher = this.ciphertextCipher as Cipher
        localCipher.init(Cipher.DECRYPT_MODE, this.cipherKey as SecretKeySpec, ivParams)

        return localCipher.doFinal(ciphertext)
    }

    /**
     * A fragment already in the list is reported through Diagnostics.failWith and its added flag
     * is not set.
     */
    fun addFragment(fragment: Fragment) {
        if (!(secureRandom as ArrayList<Fragment>).contains(fragment)) {
            synchronized(secureRandom as ArrayList<Fragment>) {
                (secureRandom as ArrayList<Fragment>).add(fragment)
            }
            fragment.added = true
            return
        }
        Diagnostics.failWith(fragment, "Fragment already added: ")
    }

    /**
     * Returns null when there is no text. Attribute ordinal 0 adds a verbatim TtsSpan and ordinal
     * 1 a LocaleSpan over the attribute's range; other ordinals are skipped. A non-empty URL and
     * locale tag each span the whole text.
     */
    fun toSpannableString(): SpannableString? {
        if (keyAlias == null) {
            return null
        }
        val string = SpannableString(keyAlias as String)
        val attributes = ciphertextCipher as List<StringAttribute>?
        if (attributes != null) {
            for (attribute in attributes) {
                val type = AttributeTypes.ordinal(attribute.type)
                if (type != 0) {
                    if (type != 1) {
                        continue
                    }
                    val locale = Locale.forLanguageTag((attribute as LocaleStringAttribute).locale)
                    string.setSpan(LocaleSpan(locale), attribute.start, attribute.end, 0)
                    continue
                }
                string.setSpan(
                    TtsSpan.Builder<TtsSpan.Builder<*>>("android.type.verbatim").build(),
                    attribute.start,
                    attribute.end,
                    0
                )
            }
        }
        val url = cipherKey as String?
        if (url != null && !url.isEmpty()) {
            string.setSpan(URLSpan(url), 0, (keyAlias as String).length, 0)
        }
        val localeTag = secureRandom as String?
        if (localeTag != null && !localeTag.isEmpty()) {
            val locale = Locale.forLanguageTag(localeTag)
            string.setSpan(LocaleSpan(locale), 0, (keyAlias as String).length, 0)
        }
        return string
    }

    @Throws(GeneralSecurityException::class)
    fun buildHmacParameters(): HmacParameters? {
        val keySize = keyAlias as Int?
        if (keySize != null) {
            if ((ciphertextCipher as Int?) != null) {
                if ((secureRandom as HashType?) != null) {
                    if ((cipherKey as HmacVariant?) != null) {
                        if (keySize < 16) {
                            throw InvalidAlgorithmParameterException(
                                String.format("Invalid key size in bytes %d; must be at least 16 bytes", keySize)
                            )
                        }
                        val tagSize = ciphertextCipher as Int
                        val hashType = secureRandom as HashType
                        if (tagSize < 10) {
                            throw GeneralSecurityException(
                                String.format("Invalid tag size in bytes %d; must be at least 10 bytes", tagSize)
                            )
                        }
                        if (hashType == HashType.SHA1) {
                            if (tagSize > 20) {
                                throw GeneralSecurityException(
                                    String.format("Invalid tag size in bytes %d; can be at most 20 bytes for SHA1", tagSize)
                                )
                            }
                        } else if (hashType == HashType.SHA224) {
                            if (tagSize > 28) {
                                throw GeneralSecurityException(
                                    String.format("Invalid tag size in bytes %d; can be at most 28 bytes for SHA224", tagSize)
                                )
                            }
                        } else if (hashType == HashType.SHA256) {
                            if (tagSize > 32) {
                                throw GeneralSecurityException(
                                    String.format("Invalid tag size in bytes %d; can be at most 32 bytes for SHA256", tagSize)
                                )
                            }
                        } else if (hashType == HashType.SHA384) {
                            if (tagSize > 48) {
                                throw GeneralSecurityException(
                                    String.format("Invalid tag size in bytes %d; can be at most 48 bytes for SHA384", tagSize)
                                )
                            }
                        } else {
                            if (hashType != HashType.SHA512) {
                                Errors.fail("unknown hash type; must be SHA256, SHA384 or SHA512")
                                return null
                            }
                            if (tagSize > 64) {
                                throw GeneralSecurityException(
                                    String.format("Invalid tag size in bytes %d; can be at most 64 bytes for SHA512", tagSize)
                                )
                            }
                        }
                        return HmacParameters(keySize, tagSize, cipherKey as HmacVariant?, hashType)
                    }
                    Errors.fail("variant is not set")
                    return null
                }
                Errors.fail("hash type is not set")
                return null
            }
            Errors.fail("tag size is not set")
            return null
        }
        Errors.fail("key size is not set")
        return null
    }

    /**
     * Requires parameters and both keys; each key length must equal the size in the parameters,
     * and an ID must be present exactly when the parameters require one. The output prefix is then
     * empty for NO_PREFIX or built from the ID for CRUNCHY and TINK.
     */
    fun buildAesCtrHmacAeadKey(): AesCtrHmacAeadKey? {
        val parameters = keyAlias as AesCtrHmacAeadParameters?
        if (parameters != null) {
            val aesKey = ciphertextCipher as ValueHolder?
            if (aesKey != null) {
                val hmacKey = secureRandom as ValueHolder?
                if (hmacKey != null) {
                    if (parameters.aesKeySizeBytes == (aesKey.value as Bytes).data.size) {
                        if (parameters.hmacKeySizeBytes == (hmacKey.value as Bytes).data.size) {
                            if (parameters.hasIdRequirement() && (cipherKey as Int?) == null) {
                                Errors.fail("Cannot create key without ID requirement with parameters with ID requirement")
                                return null
                            }
                            if (!parameters.hasIdRequirement() && (cipherKey as Int?) != null) {
                                Errors.fail("Cannot create key with ID requirement with parameters without ID requirement")
                                return null
                            }
                            val variant = parameters.variant
                            val outputPrefix: Bytes
                            if (variant == Variant.NO_PREFIX) {
                                outputPrefix = OutputPrefixUtil.EMPTY_PREFIX
                            } else if (variant == Variant.CRUNCHY) {
                                outputPrefix = OutputPrefixUtil.legacyPrefix(cipherKey as Int?)
                            } else {
                                if (variant != Variant.TINK) {
                                    Errors.failUnexpected(variant, "Unknown AesCtrHmacAeadParameters.Variant: ")
                                    return null
                                }
                                outputPrefix = OutputPrefixUtil.tinkPrefix(cipherKey as Int?)
                            }
                            return AesCtrHmacAeadKey(parameters, aesKey, hmacKey, outputPrefix, cipherKey as Int?)
                        }
                        Errors.fail("HMAC key size mismatch")
                        return null
                    }
                    Errors.fail("AES key size mismatch")
                    return null
                }
            }
            Errors.fail("Cannot build without key material")
        } else {
            Errors.fail("Cannot build without parameters")
        }
        return null
    }

    /**
     * Checks key size, IV size, variant, then tag size; the first unset value calls Errors.fail
     * and null is returned.
     */
    fun buildAesEaxParameters(): AesEaxParameters? {
        val keySize = keyAlias as Int?
        if (keySize != null) {
            if ((ciphertextCipher as Int?) != null) {
                if ((cipherKey as Variant?) != null) {
                    if ((secureRandom as Int?) != null) {
                        return AesEaxParameters(keySize, ciphertextCipher as Int?, secureRandom as Int?, cipherKey as Variant?)
                    }
                    Errors.fail("Tag size is not set")
                } else {
                    Errors.fail("Variant is not set")
                }
            } else {
                Errors.fail("IV size is not set")
            }
        } else {
            Errors.fail("Key size is not set")
        }
        return null
    }

    /**
     * The migration result value is discarded; the session is finished before the caller's
     * callback receives null.
     */
    override fun onSuccess(result: Any?) {
        Log.i("FlutterSecureStorage", "Data migration completed successfully!")
        SecureStorage.finishMigration(keyAlias as StorageSession?)
        (ciphertextCipher as ResultCallback).onSuccess(null)
    }

    /**
     * Same inputs as the EAX builder, but the variant is checked before IV and tag size, so the
     * reported missing field can differ when several are unset.
     */
    fun buildAesGcmParameters(): AesGcmParameters? {
        val keySize = keyAlias as Int?
        if (keySize != null) {
            if ((cipherKey as Variant?) != null) {
                if ((ciphertextCipher as Int?) != null) {
                    if ((secureRandom as Int?) != null) {
                        return AesGcmParameters(keySize, ciphertextCipher as Int?, secureRandom as Int?, cipherKey as Variant?)
                    }
                    Errors.fail("Tag size is not set")
                } else {
                    Errors.fail("IV size is not set")
                }
            } else {
                Errors.fail("Variant is not set")
            }
        } else {
            Errors.fail("Key size is not set")
        }
        return null
    }

    /**
     * With init tasks, the first read goes through the coordinator lock via InitialReadBlock; with
     * none, a plain read is used. Either way the state read is written to the cache.
     */
    suspend fun doRun() {
        val dataStore = cipherKey as DataStoreCore
        val initTasks = secureRandom as List<*>?
        val state: DataState
        if (initTasks != null && !initTasks.isEmpty()) {
            state = dataStore.coordinator().lock(InitialReadBlock(dataStore, this, null))
        } else {
            state = dataStore.readState(false)
        }
        dataStore.cache.update(state)
    }

    /**
     * Returns null both when who is unknown and when makeInactive has left a null entry under it.
     */
    fun findActiveFragment(who: String?): Fragment? {
        val stateManager = (keyAlias as HashMap<String?, FragmentStateManager?>)[who]
        if (stateManager != null) {
            return stateManager.fragment
        }
        return null
    }

    /**
     * Searches each active fragment and, when it isn't the one, that fragment's child store, so
     * nested fragments are found depth-first.
     */
    fun findFragmentByWho(who: String): Fragment? {
        for (stateManager in (keyAlias as HashMap<String, FragmentStateManager?>).values) {
            if (stateManager != null) {
                val owner = stateManager.fragment
                var fragment: Fragment? = owner
                if (who != owner.who) {
                    fragment = owner.childFragmentManager.fragmentStore.findFragmentByWho(who)
                }
                if (fragment != null) {
                    return fragment
                }
            }
        }
        return null
    }

    /**
     * Reuses the wrapper already made for the same mode; otherwise a new one is appended, so
     * repeat calls for one mode return the same wrapper.
     */
    fun getActionModeWrapper(mode: SupportActionMode): SupportActionModeWrapper {
        val wrappers = secureRandom as ArrayList<SupportActionModeWrapper?>
        val size = wrappers.size
        for (index in 0 until size) {
            val wrapper = wrappers[index]
            if (wrapper != null && wrapper.wrappedMode == mode) {
                return wrapper
            }
        }
        val wrapper = SupportActionModeWrapper(ciphertextCipher as Context?, mode)
        wrappers.add(wrapper)
        return wrapper
    }

    /**
     * Null entries left by makeInactive are skipped, so the result can be shorter than the map.
     */
    fun getActiveFragmentStateManagers(): ArrayList<FragmentStateManager> {
        val list = ArrayList<FragmentStateManager>()
        for (stateManager in (keyAlias as HashMap<String, FragmentStateManager?>).values) {
            if (stateManager != null) {
                list.add(stateManager)
            }
        }
        return list
    }

    override fun onError(e: Exception) {
        val callback = ciphertextCipher as ResultCallback
        val session = keyAlias as StorageSession?
        Log.e("FlutterSecureStorage", "Data migration failed: " + e.message, e)
        val storage = cipherKey as SecureStorage
        if (storage.options.resetOnError) {
            Log.w("FlutterSecureStorage", "resetOnError is enabled. Deleting all data as fallback...")
            storage.deleteAll(session, callback)
            SecureStorage.finishMigration(session)
            return
        }
        Log.e("FlutterSecureStorage", "Set resetOnError=true to automatically delete data after migration failure.")
        val message = "Migration failed after algorithm change (" + (secureRandom as String?) +
            "). Enable resetOnError=true or call deleteAll()."
        callback.onError(Exception(message, e))
    }

    /**
     * Unlike getActiveFragmentStateManagers, a null entry adds null, so the list size always
     * equals the map size.
     */
    fun getActiveFragments(): ArrayList<Fragment?> {
        val list = ArrayList<Fragment?>()
        for (stateManager in (keyAlias as HashMap<String, FragmentStateManager?>).values) {
            if (stateManager != null) {
                list.add(stateManager.fragment)
                continue
            }
            list.add(null)
        }
        return list
    }

    /**
     * An empty list returns the shared empty list without locking; otherwise a snapshot copy is
     * made under the list lock, so callers can iterate while addFragment runs.
     */
    fun getFragments(): List<*> {
        if ((secureRandom as ArrayList<Fragment>).isEmpty()) {
            return Collections.EMPTY_LIST
        }
        synchronized(secureRandom as ArrayList<Fragment>) {
            return ArrayList(secureRandom as ArrayList<Fragment>)
        }
    }

    fun getLibraryFile(context: Context): File {
        // System.mapLibraryName adds the platform's prefix and suffix, for example libflutter.so
        // on Android.
        val libraryName = System.mapLibraryName("flutter")
        return File(context.getDir("lib", Context.MODE_PRIVATE), libraryName)
    }

    fun log(format: String, vararg args: Any?) {
        // Locale.US keeps number formatting independent of the device locale; the message is
        // formatted even when nothing is forwarded.
        val message = String.format(Locale.US, format, *args)
        if ((cipherKey as Diagnostics?) != null) {
            FlutterJNI.logMessage(message)
        }
    }

    /**
     * The first manager registered for a who wins; a later call with the same who is ignored while
     * a non-null entry exists.
     */
    fun makeActive(stateManager: FragmentStateManager) {
        val fragment = stateManager.fragment
        val who = fragment.who
        val active = keyAlias as HashMap<String?, FragmentStateManager?>
        if (active[who] != null) {
            return
        }
        active[fragment.who] = stateManager
        if (FragmentManager.isLoggingEnabled(Log.VERBOSE)) {
            Log.v("FragmentManager", "Added fragment to active set $fragment")
        }
    }

    /**
     * The slot is cleared only if it still holds this exact manager (identity check), and it is
     * set to null rather than removed, so the key stays in the map.
     */
    fun makeInactive(stateManager: FragmentStateManager) {
        val active = keyAlias as HashMap<String?, FragmentStateManager?>
        val fragment = stateManager.fragment
        if (fragment.retainInstance) {
            (cipherKey as FragmentManagerViewModel).removeRetainedFragment(fragment)
        }
        if (active[fragment.who] === stateManager && active.put(fragment.who, null) != null &&
            FragmentManager.isLoggingEnabled(Log.VERBOSE)
        ) {
            Log.v("FragmentManager", "Removed fragment from active set $fragment")
        }
    }

    /**
     * The menu item gets a new wrapper on each click, while the mode wrapper is reused through
     * getActionModeWrapper.
     */
    fun onActionItemClicked(mode: SupportActionMode, item: MenuItem): Boolean {
        return (keyAlias as ActionMode.Callback).onActionItemClicked(
            getActionModeWrapper(mode),
            MenuItemWrapper(ciphertextCipher as Context?, item as SupportMenuItem)
        )
    }

    /**
     * Menu wrappers are cached per menu, so the callback sees the same wrapper object for one menu
     * across calls.
     */
    fun onCreateActionMode(mode: SupportActionMode, menu: Menu): Boolean {
        val callback = keyAlias as ActionMode.Callback
        val wrapper = getActionModeWrapper(mode)
        val menus = cipherKey as SimpleMap<Menu, Menu>
        var wrappedMenu = menus.get(menu)
        if (wrappedMenu == null) {
            wrappedMenu = MenuWrapper(ciphertextCipher as Context?, menu as SupportMenu)
            menus.put(menu, wrappedMenu)
        }
        return callback.onCreateActionMode(wrapper, wrappedMenu)
    }

    /**
     * Parsers are keyed by serialization class plus object identifier. Registering an equal parser
     * again is a no-op, so repeated registration is harmless; a different parser under the same
     * key goes to Errors.failWith and the existing one stays.
     */
    @Throws(GeneralSecurityException::class)
    fun registerKeyParser(parser: KeyParser) {
        val serializationClass = KeySerialization::class.java
        val objectIdentifier = parser.objectIdentifier
        val index = ParserIndex(serializationClass, objectIdentifier)
        val parsers = ciphertextCipher as HashMap<ParserIndex, KeyParser>
        if (parsers.containsKey(index)) {
            val existing = parsers[index] as KeyParser
            if (existing == parser && parser == existing) {
                return
            }
            Errors.failWith(index, "Attempt to register non-equal parser for already existing object of type: ")
            return
        }
        parsers[index] = parser
    }

    @Throws(GeneralSecurityException::class)
    fun registerParametersParser(parser: ParametersParser) {
        val serializationClass = ParametersSerialization::class.java
        val objectIdentifier = parser.objectIdentifier
        val index = ParserIndex(serializationClass, objectIdentifier)
        val parsers = cipherKey as HashMap<ParserIndex, ParametersParser>
        if (parsers.containsKey(index)) {
            val existing = parsers[index] as ParametersParser
            if (existing == parser && parser == existing) {
                return
            }
            Errors.failWith(index, "Attempt to register non-equal parser for already existing object of type: ")
            return
        }
        parsers[index] = parser
    }

    companion object {
        /**
         * Fixed at 12 bytes in encrypt and decrypt, regardless of any size set through
         * setIvSizeBytes.
         */
        private const val DEFAULT_IV_SIZE_IN_BYTES = 12
        /**
         * In bits, as GCMParameterSpec expects: 128 bits is a 16-byte tag appended to each
         * ciphertext.
         */
        private const val DEFAULT_TAG_SIZE = 128
    }
}
