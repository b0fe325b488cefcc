/*
 * A single holder class whose integer kind, fixed by the chosen constructor, decides what its four
 * untyped slots hold and which branch its callbacks take. Constructors cover several unrelated
 * jobs: wiring a camera capture node and its output surfaces, holding secure-storage state for
 * writes, migrations and biometric key relocation, parsing a codepoint table from font metadata,
 * and holding a named message channel or a one-shot dispatch guard. Each method casts the slots to
 * the types it expects. It therefore works only on an instance whose constructor filled those
 * slots with matching types. Otherwise the casts throw ClassCastException.
 */
package storage

import adapters.ListenerAdapter
import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Typeface
import android.hardware.camera2.CameraCharacteristics
import android.text.SpannableString
import android.text.style.LocaleSpan
import android.text.style.TtsSpan
import android.text.style.URLSpan
import android.util.Base64
import android.util.Log
import android.util.Size
import android.view.Surface
import androidx.camera.core.internal.compat.quirk.IncorrectJpegMetadataQuirk
import androidx.camera.core.internal.compat.quirk.LowMemoryQuirk
import androidx.lifecycle.f0_2
import async.CallbackAdapter
import camera.ConfigBuilder
import camera.ConfigHolder
import camera.ConfigSource
import camera.FormatKeys
import camera.ManagedSurface
import camera.QuirkSet
import camera.SurfaceHolder
import camera.SurfaceSpec
import camera.UseCaseKeys
import capture.CameraOpener
import capture.CaptureNode
import capture.NodeGraph
import capture.QuirkHolder
import capture.SlotCallback
import com.it_nomads.fluttersecurestorage.ciphers.a_2
import com.it_nomads.fluttersecurestorage.ciphers.StorageCipher
import config.OptionUnpacker
import config.TypeSource
import config.UnitSource
import diagnostics.Log2
import flows.FlowHost
import fonts.FontBuffer
import futures.Futures
import glyphs.CodepointMap
import glyphs.GlyphRef
import groups.GroupHolder
import imaging.OutputSurface
import imaging.OutputWrapper
import inject.ValueProvider
import io.flutter.embedding.engine.FlutterJNI
import io.flutter.view.AccessibilityBridge.LocaleStringAttribute
import io.flutter.view.AccessibilityBridge.StringAttribute
import java.io.File
import java.io.Serializable
import java.nio.ByteBuffer
import java.util.HashSet
import java.util.Locale
import java.util.Objects
import java.util.concurrent.Executor
import javax.crypto.Cipher
import keys.ExecutorKeys
import keys.NameKeys
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import lists.Lists
import loader.LibraryInfo
import locks.LockHolder
import messaging.Callback
import messaging.Codec
import messaging.ListenerFn
import messaging.WriteCallback
import messaging.Writer
import providers.InstanceProvider
import queues.MetaGate
import quirks.QuirkRegistry
import secure.BiometricCallback
import secure.FileSource
import secure.KeyHolder
import secure.ResultCallback
import secure.Sanitizer
import secure.WriteResult
import service.ServiceHolder
import settings.SettingsHolder
import slots.SurfaceSlot
import sources.LockSource
import store.DataSnapshot
import store.NodeHost
import store.NodeLoop
import store.NodeOwner
import store.ServiceAdapter
import streams.FlowBuffer
import tasks.ChainHolder
import wrappers.ExecutorWrapper

// One holder type; [kind] selects which role the four slots and the callbacks play.
class MultiTask : ValueProvider, ResultCallback {
    /**
     * Set exactly once by every constructor. onSuccess and onError branch on it: 1 is the
     * migration path, 2 the encrypted write path, and any other value the biometric key relocation
     * path.
     */
    @JvmField
    val kind: Int

    /**
     * Kind 4 setup. Unpacks the config, builds a ChainHolder (secondary), a QuirkHolder (tertiary)
     * and a CaptureNode (quaternary), then creates one or two output surfaces and hooks them to
     * the chain. The chain may receive a node only once, so building a second instance over the
     * same chain objects is not possible.
     */
    constructor(config: ConfigHolder, size: Size, characteristics: CameraCharacteristics, useAlternateReader: Boolean) {
        kind = 4
        Runtime.primeSetup()
        primary = config
        val configUnpacker =
            config.read(UseCaseKeys.OPTION_UNPACKER, null) as OptionUnpacker?
        if (configUnpacker == null) {
            // Used only as the default name in the report when the config has no target name.
            val fallbackName = config.toString()
            Log2.reportMissing(
                "Implementation is missing option unpacker for ",
                config.read(NameKeys.TARGET_NAME, fallbackName) as String?
            )
            // A config without an option unpacker cannot be configured, so construction stops
            // after the missing unpacker is reported.
            throw NullPointerException()
        }
        val configBuilder = ConfigBuilder()
        configUnpacker.unpack(config, configBuilder)
        configBuilder.finish()
        val chain = ChainHolder(13)
        secondary = chain

        // Main-thread executor used only when the config does not supply one; requireNonNull then
        // rejects a null that the config stores explicitly.
        val fallbackExecutor = Schedulers.main()
        val executor = Objects.requireNonNull<Executor>(
            config.read(ExecutorKeys.EXECUTOR, fallbackExecutor) as Executor?
        )
        val quirks = QuirkRegistry.instance
        val quirkHolder = QuirkHolder()
        if (QuirkRegistry.instance.find(
                LowMemoryQuirk::class.java
            ) != null
        ) {
            ExecutorWrapper(executor)
        }
        quirkHolder.quirks = quirks
        // Records whether the incorrect-JPEG-metadata quirk is present, so later steps can read
        // the flag without querying the registry again.
        quirkHolder.incorrectJpegMetadata = quirks.has(IncorrectJpegMetadataQuirk::class.java)
        this.tertiary = quirkHolder

        val formats: MutableList<Int> = ArrayList()
        // A nonzero format mode asks for two outputs, giving formats [RAW_SENSOR, JPEG], and this
        // later makes dualOutput true. Otherwise exactly one format is chosen: the explicit FORMAT
        // if set, else JPEG_R or RAW_SENSOR when FORMAT_ALT names one of them, else JPEG. For
        // example, FORMAT null and FORMAT_ALT null give [JPEG].
        if (config.read(FormatKeys.FORMAT_MODE, 0) as Int != 0) {
            formats.add(ImageFormat.RAW_SENSOR)
            formats.add(ImageFormat.JPEG)
        } else {
            val userFormat = config.read(ConfigHolder.FORMAT, null) as Int?
            formats.add(
                userFormat
                    ?: when (config
                        .read(FormatKeys.FORMAT_ALT, null) as Int?) {
                        ImageFormat.JPEG_R -> ImageFormat.JPEG_R
                        ImageFormat.RAW_SENSOR -> ImageFormat.RAW_SENSOR
                        else -> ImageFormat.JPEG
                    })
        }

        val inputFormat = config.getInputFormat()

        // Any value under EXTRA is reported as unsupported and aborts construction before any node
        // or surface is created.
        if (config
                .read(
                    ConfigHolder.EXTRA,
                    null
                ) != null
        ) {
            Log2.reportUnsupported()
            throw NullPointerException()
        }
        val firstSlot = SurfaceSlot()
        val secondSlot = SurfaceSlot()
        val cnode = CaptureNode(
            size,
            inputFormat,
            formats,
            useAlternateReader,
            firstSlot,
            secondSlot
        )

        quaternary = cnode
        // Guards the chain against reuse: it must have neither a node nor a primary output yet, or
        // construction fails here.
        Preconditions.checkState(
            "CaptureNode does not support recreation yet.",
            chain.tertiary == null && chain.primary == null
        )
        chain.tertiary = cnode

        val graph = NodeGraph()
        // True only in the two-format case above, since every other branch adds exactly one
        // format.
        val dualOutput = formats.size > 1

        val finalCachedSurface: SurfaceHolder
        val finalMetadataSurface: OutputSurface?
        val nodeCallback: CameraOpener
        // Without the alternate reader, surfaces are created locally and attached to the graph. In
        // the dual case the JPEG surface becomes the cached (primary) output and the RAW_SENSOR
        // surface the metadata (secondary) one. With a single format, one surface uses the node's
        // input format.
        if (!useAlternateReader) {
            if (dualOutput) {
                val finalPreviewSurface = OutputSurface(size.width, size.height, ImageFormat.JPEG, 4)
                finalCachedSurface = finalPreviewSurface
                Wiring.attach(graph, finalPreviewSurface.primary)
                finalMetadataSurface = OutputSurface(size.width, size.height, ImageFormat.RAW_SENSOR, 4)
                Wiring.attach(graph, finalMetadataSurface.primary)
            } else {
                val finalPreviewSurface = OutputSurface(
                    size.width, size.height,
                    inputFormat, 4
                )
                finalCachedSurface = finalPreviewSurface
                Wiring.attach(graph, finalPreviewSurface.primary)
                finalMetadataSurface = null
            }
            nodeCallback = CameraOpener(0, chain)
        } else {
            val readerHandle = ReaderFactory.create(
                size.width, size.height,
                inputFormat, 4
            )
            finalCachedSurface = f0_2(6, readerHandle)
            nodeCallback = CameraOpener(1, chain)
            finalMetadataSurface = null
        }

        val surface: Surface? = finalCachedSurface.surface
        // Fails fast if the chosen holder has not produced a surface yet, before the node records
        // it.
        Objects.requireNonNull(surface)
        // The node's primary surface may be set only once; a second assignment trips this check.
        Preconditions.checkState("The surface is already set.", cnode.primarySurface == null)
        cnode.primarySurface = SurfaceSpec(
            surface,
            size,
            inputFormat
        )
        // The chain's primary output wraps the same holder whose surface the node writes to, so
        // images arriving on that surface reach the chain through the listener below on the IO
        // scheduler.
        chain.primary = OutputWrapper(finalCachedSurface)
        finalCachedSurface.setOnImageListener(
            CallbackAdapter(chain),
            Schedulers.io()
        )
        // Both conditions are needed: dualOutput alone is true in the alternate reader path, where
        // no metadata surface exists.
        if (dualOutput && finalMetadataSurface != null) {
            val secondSurface = finalMetadataSurface.surface
            Preconditions.checkState("The secondary surface is already set.", cnode.secondarySurface == null)
            cnode.secondarySurface = SurfaceSpec(
                secondSurface,
                size,
                inputFormat
            )
            chain.secondary = OutputWrapper(finalMetadataSurface)
            finalMetadataSurface.setOnImageListener(
                CallbackAdapter(chain),
                Schedulers.io()
            )
        }

        // The first slot's handler depends on the reader path (mode 0 or 1), and the second slot
        // always gets mode 2. Both share the same chain.
        firstSlot.handler = nodeCallback
        secondSlot.handler = CameraOpener(2, chain)

        (quirkHolder.quirks as QuirkSet)
            .find(IncorrectJpegMetadataQuirk::class.java) as IncorrectJpegMetadataQuirk?
    }

    /**
     * The four slots are untyped. Their meaning comes only from the constructor that filled them,
     * for example a Mutex in primary for kind 9 but a ConfigHolder for kind 4.
     */
    @JvmField
    var primary: Any? = null

    @JvmField
    var secondary: Any? = null

    @JvmField
    var tertiary: Any? = null

    @JvmField
    var quaternary: Any? = null

    /**
     * Base constructor: leaves every slot null. The other constructors delegate here and then fill
     * the slots they need.
     */
    constructor(kind: Int) {
        this.kind = kind
    }

    /**
     * The store goes into quaternary and the callback into tertiary, the reverse of the argument
     * order.
     */
    constructor(store: FileSource, first: Any?, second: Any?, callback: ResultCallback, kind: Int) : this(kind) {
        primary = first
        secondary = second
        tertiary = callback
        quaternary = store
    }

    /**
     * Generic form that places the four values in order. get() uses it to build kind 5 holders.
     */
    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?, kind: Int) : this(kind) {
        primary = first
        secondary = second
        tertiary = third
        quaternary = fourth
    }

    /**
     * Kind 10 uses a channel of capacity Int.MAX_VALUE. If the scope's context has a Job, an
     * adapter for this holder is registered to run on its completion.
     */
    constructor(scope: CoroutineScope, owner: NodeOwner, block: FlowHost) : this(10) {
        primary = scope
        secondary = block
        tertiary = Channel<Any?>(Int.MAX_VALUE)
        quaternary = LockHolder(7)
        val session = scope.coroutineContext[Job]
        session?.invokeOnCompletion(ServiceAdapter(owner, this))
    }

    /**
     * Kind 13 starts with an empty set plus two LibraryInfo values, built with 9 and 8, in
     * secondary and tertiary.
     */
    constructor() : this(13) {
        val systemLoader = LibraryInfo(9)
        val apkLoader = LibraryInfo(8)
        primary = HashSet<Any?>()
        secondary = systemLoader
        tertiary = apkLoader
    }

    /**
     * The channel name goes to primary even though it is the second argument. setListener and
     * writeValue read primary as the name, secondary as the Writer, tertiary as the Codec and
     * quaternary as the optional gate.
     */
    constructor(writer: Writer, name: String?, codec: Codec, gate: MetaGate?) : this(16) {
        secondary = writer
        primary = name
        tertiary = codec
        quaternary = gate
    }

    constructor(source: ConfigSource, typeSource: TypeSource, unitSource: UnitSource, call: ServiceHolder) : this(17) {
        primary = source
        secondary = typeSource
        tertiary = unitSource
        quaternary = call
    }

    // Fills the char table with the codepoints listed in the font metadata.
    constructor(typeface: Typeface, fontBuffer: FontBuffer) : this(12) {
        quaternary = typeface
        primary = fontBuffer
        tertiary = CodepointMap(1024)
        // Reads a vector length from the font buffer. The field slot gives an offset relative to
        // the table position, the int stored there is a further relative offset to the vector, and
        // the first int of the vector is its length. When the field is absent the offset is 0 and
        // the length is taken as 0.
        val listOffset = fontBuffer.fieldOffset(6)
        val size = if (listOffset != 0) {
            val fieldPos = listOffset + fontBuffer.position
            val vectorPos = (fontBuffer.buffer as ByteBuffer).getInt(fieldPos) + fieldPos
            val length = (fontBuffer.buffer as ByteBuffer).getInt(vectorPos)
            length
        } else {
            0
        }
        // Two chars are reserved per entry because a codepoint above U+FFFF needs a surrogate
        // pair. With 3 entries the array has 6 chars, and entry i is written starting at index
        // i*2.
        secondary = CharArray(size * 2)
        val listOffset2 = fontBuffer.fieldOffset(6)
        // Repeats the same length read as above, so count equals size as long as the buffer is not
        // changed in between.
        val count = if (listOffset2 != 0) {
            val fieldPos = listOffset2 + fontBuffer.position
            val vectorPos = (fontBuffer.buffer as ByteBuffer).getInt(fieldPos) + fieldPos
            val length = (fontBuffer.buffer as ByteBuffer).getInt(vectorPos)
            length
        } else {
            0
        }
        var index = 0
        while (index < count) {
            val glyph = GlyphRef(this, index)
            val table = glyph.metadata()
            val idOffset = table.fieldOffset(4)
            // An entry without an id field writes codepoint 0. A supplementary codepoint fills
            // both reserved chars, while a BMP codepoint fills only the first and leaves the
            // second as the default char.
            Character.toChars(
                if (idOffset != 0) (table.buffer as ByteBuffer).getInt(idOffset + table.position) else 0,
                this.secondary as CharArray,
                index * 2
            )
            val table1 = glyph.metadata()
            val pointsOffset = table1.fieldOffset(16)
            val pointCount = if (pointsOffset != 0) {
                val fieldPos = pointsOffset + table1.position
                val vectorPos = (table1.buffer as ByteBuffer).getInt(fieldPos) + fieldPos
                val length = (table1.buffer as ByteBuffer).getInt(vectorPos)
                length
            } else {
                0
            }
            // Each entry must list at least one codepoint, or construction fails with
            // IllegalArgumentException.
            Preconditions.checkArgument("invalid metadata codepoint length", pointCount > 0)
            val map = tertiary as CodepointMap
            val table2 = glyph.metadata()
            val pointsOffset2 = table2.fieldOffset(16)
            val pointCount2 = if (pointsOffset2 != 0) {
                val fieldPos = pointsOffset2 + table2.position
                val vectorPos = (table2.buffer as ByteBuffer).getInt(fieldPos) + fieldPos
                val length = (table2.buffer as ByteBuffer).getInt(vectorPos)
                length
            } else {
                0
            }
            // Registers the glyph for the range of its codepoint list from index 0 to the last
            // index. For a list of 2 codepoints this passes 0 and 1.
            map.put(glyph, 0, pointCount2 - 1)
            ++index
        }
    }

    /**
     * Kind 14 stores the provider, the source and the job, then builds a FlowBuffer over a
     * FlowHost bound to this holder. With the default buffered capacity and the SUSPEND policy,
     * senders suspend instead of dropping values when the buffer is full.
     */
    constructor(provider: InstanceProvider, source: LockSource, session: Job) : this(14) {
        primary = provider
        secondary = source
        tertiary = session
        val block = FlowHost(this, null, 10)
        val policy = BufferOverflow.SUSPEND
        val dispatch = Dispatchers.Default
        quaternary = FlowBuffer(block, dispatch, Channel.BUFFERED, policy)
    }

    /**
     * Kind 9 starts with a fresh unlocked Mutex and an uncompleted deferred. processAsync relies
     * on both to run runSuspendDispatch at most once per holder.
     */
    constructor(host: NodeHost, list: List<Any?>) : this(9) {
        quaternary = host
        primary = Mutex()
        secondary = CompletableDeferred<Unit>()
        tertiary = Lists.of(list)
    }

    /**
     * The values array goes into tertiary and extra into secondary, the reverse of the argument
     * order.
     */
    constructor(name: String?, values: Array<String>?, extra: String?, holder: SettingsHolder?) : this(15) {
        primary = name
        tertiary = values
        secondary = extra
        quaternary = holder
    }

    /**
     * Kind 1 keeps the change description in primary; onError puts it into the migration failure
     * message.
     */
    constructor(store: FileSource, callback: ResultCallback, call: ServiceHolder, change: String?) : this(1) {
        secondary = callback
        tertiary = call
        primary = change
        quaternary = store
    }

    /**
     * Migration success (kind 1) simply forwards a null result to the stored callback.
     */
    override fun onSuccess(o: Any?) {
        if (kind == 1) {
            Log.i("FlutterSecureStorage", "Data migration completed successfully!")
            (secondary as ResultCallback).onSuccess(null)
            return
        }
        if (kind != 2) {
            // Relocation path. If reading the store context, the cipher or the key name throws, or
            // if deriving the old key location throws, the error goes to the chain and recovery is
            // not attempted.
            val chain = tertiary as ChainHolder
            Sanitizer.verify(o)
            val key = primary as KeyHolder
            val store = quaternary as FileSource
            val context: Context
            val cipher: Cipher
            val oldKey: KeyHolder
            try {
                context = store.context
                cipher = secondary as Cipher
                val name = key.getName()
                // An unflagged key derives its old location from its own name; a flagged key uses
                // its fallback location instead.
                if (!key.isFlagged()) {
                    oldKey = key.withName(name)
                } else {
                    oldKey = key.fallback()
                }
            } catch (e: Exception) {
                Log.e(
                    "FlutterSecureStorage",
                    "Failed to decrypt biometric app key during relocation",
                    e
                )
                chain.onError(e)
                return
            }
            recoverWith(key, oldKey, context, cipher, chain, store)
            return
        }
        // Write path (kind 2): the success value is the cipher to use, and the slots hold the key,
        // the plain value, the result sink and the store.
        val encryptor = o as StorageCipher?
        val value = secondary as String?
        val key = primary as String?
        val store = quaternary as FileSource
        val result = tertiary as WriteResult
        try {
            val sharedPreferences = store.preferences

            // Encrypt the value and store it under its key
            val enc = Base64.encodeToString(encryptor!!.encrypt(value!!.toByteArray(FileSource.CHARSET)), 0)

            // apply() queues the preference write asynchronously, so success is reported before
            // the data is known to be on disk.
            val editor = sharedPreferences.edit()
            editor.putString(key, enc)
            editor.apply()
            result.success(null)
        } catch (e: Exception) {
            // handleFailure decides whether one retry is worth making. A retry that fails reports
            // its own exception, and a declined retry reports the original exception.
            if (FileSource.handleFailure(store, "write", key, e)) {
                try {
                    val editor1 = store.preferences.edit()
                    editor1.putString(key, Base64.encodeToString(encryptor!!.encrypt(value!!.toByteArray(FileSource.CHARSET)), 0))
                    editor1.apply()
                    result.success(null)
                } catch (e1: Exception) {
                    result.error(e1)
                }
            } else {
                result.error(e)
            }
        }
    }

    /**
     * Second stage of relocation. Reads the encrypted app key stored under the old key's
     * preferences name, decrypts it with the given cipher, and builds a new cipher for the key. It
     * then hands both to biometric authentication, whose callback receives the decrypted key bytes
     * and the chain.
     */
    private fun recoverWith(
        key: KeyHolder,
        oldKey: KeyHolder,
        context: Context,
        cipher: Cipher,
        chain: ChainHolder,
        store: FileSource
    ) {
        val appKeyBytes: ByteArray
        val newCipher: Cipher
        try {
            val sharedPreferences = context.getSharedPreferences(oldKey.preferencesName(), Context.MODE_PRIVATE)
            val encryptedAppKey: String? = sharedPreferences.getString(
                "BVGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK",
                null
            )

            // A missing entry is turned into an exception so that it takes the same logging and
            // chain error path as a failed decryption.
            if (encryptedAppKey == null) {
                throw Exception("No biometric app key found to recover")
            }

            // The stored value is Base64 text; it is decoded with default flags before decryption.
            appKeyBytes = cipher.doFinal(Base64.decode(encryptedAppKey, 0))
            newCipher = a_2.e(context, key).t(context)
        } catch (e: Exception) {
            Log.e(
                "FlutterSecureStorage",
                "Failed to decrypt biometric app key during relocation",
                e
            )
            chain.onError(e)
            return
        }

        // Only exceptions thrown synchronously while starting authentication are caught here;
        // later results arrive through the BiometricCallback.
        try {
            store.authenticate(
                newCipher,
                BiometricCallback(
                    this,
                    key,
                    newCipher,
                    appKeyBytes,
                    chain
                )
            )
        } catch (e: Exception) {
            Log.e(
                "FlutterSecureStorage",
                "Failed to decrypt biometric app key during relocation",
                e
            )
            chain.onError(e)
        }
    }

    override fun onError(e: Exception) {
        if (kind == 1) {
            val callback = secondary as ResultCallback
            Log.e("FlutterSecureStorage", "Data migration failed: ${e.message}", e)
            val store = quaternary as FileSource
            // With resetOnError set, the caller's callback is handed to deleteAll, so it receives
            // the outcome of the deletion rather than this error. Otherwise the error is wrapped
            // with the change description and passed on.
            if (store.options.resetOnError) {
                Log.w(
                    "FlutterSecureStorage",
                    "resetOnError is enabled. Deleting all data as fallback..."
                )
                store.deleteAll(tertiary as ServiceHolder, callback)
            } else {
                Log.e(
                    "FlutterSecureStorage",
                    "Set resetOnError=true to automatically delete data after migration failure."
                )
                callback.onError(
                    Exception(
                        "Migration failed after algorithm change (${primary as String?}). Enable resetOnError=true or call deleteAll().",
                        e
                    )
                )
            }
            return
        }
        // Any kind other than 1 and 2 is treated as a relocation failure and forwarded to the
        // chain held in tertiary.
        if (kind != 2) {
            Log.e("FlutterSecureStorage", "Authentication failed while relocating biometric app key (old location)", e)
            (tertiary as ChainHolder).onError(e)
            return
        }
        (tertiary as WriteResult).error(e)
    }

    /**
     * A null or empty list skips the exclusive loop and reads the initial snapshot directly.
     * Otherwise a NodeLoop over this holder runs under the host coordinator's exclusive section.
     * In both cases the resulting snapshot is offered to the host cache.
     */
    suspend fun runSuspendDispatch() {
        val host = quaternary as NodeHost
        val list = tertiary as List<*>?
        val snapshot: DataSnapshot
        if (list != null && !list.isEmpty()) {
            val coordinator = host.coordinator()
            val loop = NodeLoop(
                host,
                this,
                null
            )
            snapshot = coordinator.runExclusive(loop) as DataSnapshot
        } else {
            snapshot = NodeHost.readInitial(host, false) as DataSnapshot
        }
        (quaternary as NodeHost).cache.offer(snapshot)
    }

    // Runs the dispatch at most once; the gate records completion under the lock.
    suspend fun processAsync() {
        // Fast path without taking the lock. The check is repeated under the lock because another
        // caller may have finished the dispatch while this one waited.
        if ((secondary as CompletableDeferred<*>).isCompleted) {
            return
        }
        val lock = primary as Mutex
        lock.lock()
        try {
            if (!(secondary as CompletableDeferred<*>).isCompleted) {
                // If the dispatch throws, the deferred stays incomplete and finally still releases
                // the lock, so a later call tries again.
                runSuspendDispatch()
                (this.secondary as CompletableDeferred<Unit>).complete(Unit)
            }
        } finally {
            lock.unlock(null)
        }
    }

    /**
     * Returns null when there is no text. Otherwise per-range spans from the attribute list are
     * applied first, then a URL span and a locale span, each covering the whole text. The
     * whole-text spans are added only when their strings are non-empty. For the text "hello" with
     * URL "x", the URLSpan covers 0 to 5.
     */
    fun buildSpannable(): SpannableString? {
        if (primary as String? == null) return null
        val ss = SpannableString(primary as String)
        val spans = tertiary as List<*>?
        if (spans != null) {
            for (item in spans) {
                val codeSpan = item as StringAttribute
                // Ordinal 0 adds a verbatim TTS span and ordinal 1 a locale span; other ordinals
                // are ignored. Ordinal 1 items must be LocaleStringAttribute for the cast.
                when (codeSpan.type.ordinal) {
                    0 -> ss.setSpan(
                        TtsSpan.Builder<TtsSpan.Builder<*>>(TtsSpan.TYPE_VERBATIM).build(),
                        codeSpan.start,
                        codeSpan.end,
                        0
                    )

                    1 -> {
                        val locale =
                            Locale.forLanguageTag((codeSpan as LocaleStringAttribute).locale)
                        ss.setSpan(
                            LocaleSpan(locale), codeSpan.start, codeSpan.end,
                            0
                        )
                    }

                    else -> {}
                }
            }
        }

        // The URL comes from quaternary and the whole-text language tag from secondary; both are
        // skipped when null or empty.
        val url = quaternary as String?
        if (url != null && url.isNotEmpty()) {
            ss.setSpan(
                URLSpan(quaternary as String?),
                0,
                (primary as String).length,
                0
            )
        }

        val languageTag = secondary as String?
        if (languageTag != null && languageTag.isNotEmpty()) {
            val locale = Locale.forLanguageTag(secondary as String)
            ss.setSpan(
                LocaleSpan(locale), 0, (primary as String).length,
                0
            )
        }
        return ss
    }

    /**
     * A null listener passes null to the writer, which clears the handler for the channel name.
     * With a gate, the handler is registered through the queue-aware variant that takes the gate.
     */
    fun setListener(b: ListenerFn?) {
        val s = primary as String?
        val g = quaternary as MetaGate?
        val f = secondary as Writer
        if (g != null) {
            f.setHandlerOnQueue(
                s, if (b != null) ListenerAdapter(
                    this, b,
                    27,
                    false
                ) else null, g
            )
            return
        }
        f.setHandler(
            s,
            if (b != null) ListenerAdapter(
                this,
                b, 27, false
            ) else null
        )
    }

    /**
     * The value is encoded by the stored codec before sending on the named channel. Without a
     * callback, no reply handler is attached.
     */
    fun writeValue(serializable: Serializable, callback: Callback?) {
        (secondary as Writer).send(
            primary as String?,
            (tertiary as Codec).encode(serializable),
            if (callback == null) null else WriteCallback(
                0,
                this,
                callback
            )
        )
    }

    /**
     * Formatting with Locale.US keeps digits and separators independent of the device locale. The
     * message is passed on only when quaternary is non-null; otherwise it is formatted and
     * discarded.
     */
    fun logFormatted(format: String, vararg args: Any?) {
        val message = String.format(Locale.US, format, *args)
        if ((quaternary as CallbackAdapter?) != null) {
            FlutterJNI.a(message)
        }
    }

    /**
     * System.mapLibraryName turns "flutter" into the platform file name, such as libflutter.so on
     * Android. Context.getDir creates the private directory if it does not exist yet.
     */
    fun getNativeLibraryFile(context: Context): File {
        secondary as LibraryInfo
        val libraryName = System.mapLibraryName("flutter")
        return File(context.getDir("lib", 0), libraryName)
    }

    /**
     * Closes each of the node's surfaces and, when each surface's termination future completes,
     * notifies a SlotCallback on the IO scheduler. Index 0 goes with the main output, 1 with the
     * optional extra surface (no output), and 2 with the secondary output. The node, the main
     * output and the primary surface must be present, or requireNonNull throws.
     */
    fun bindSurfaces() {
        Runtime.primeSetup()
        val c = secondary as ChainHolder
        Runtime.primeSetup()
        val cnode = Objects.requireNonNull<CaptureNode>(c.tertiary as CaptureNode?)
        val mainOutput = Objects.requireNonNull<OutputWrapper>(c.primary as OutputWrapper?)
        val secondOutput = c.secondary as OutputWrapper?
        val mainSurface = Objects.requireNonNull<ManagedSurface>(cnode.primarySurface)
        mainSurface.close()
        val mainSurface2 = Objects.requireNonNull<ManagedSurface>(cnode.primarySurface)
        Futures.wrap(mainSurface2.terminationFuture)
            .addListener(
                SlotCallback(mainOutput, 0),
                Schedulers.io()
            )
        val extraSurface = cnode.extraSurface
        if (extraSurface != null) {
            extraSurface.close()
            Futures.wrap(cnode.extraSurface.terminationFuture)
                .addListener(
                    SlotCallback(null, 1),
                    Schedulers.io()
                )
        }
        // The secondary surface is handled only when the node has more than one format, matching
        // the dual-output wiring done in the kind 4 constructor.
        if (cnode.formats.size > 1) {
            val secondSurface = cnode.secondarySurface
            if (secondSurface != null) {
                secondSurface.close()
                Futures.wrap(cnode.secondarySurface.terminationFuture)
                    .addListener(
                        SlotCallback(secondOutput, 2),
                        Schedulers.io()
                    )
            }
        }
        tertiary as QuirkHolder
    }

    /**
     * Resolves all four providers on every call and wraps the results in a new kind 5 holder, in
     * the same slot order. Null results are passed through unchanged.
     */
    override fun get(): Any {
        val executor = (primary as InstanceProvider).get() as Executor?
        val group = (secondary as InstanceProvider).get() as GroupHolder?
        val chain = (tertiary as InstanceProvider).get() as ChainHolder?
        val group1 = (quaternary as InstanceProvider).get() as GroupHolder?
        return MultiTask(
            executor,
            group,
            chain,
            group1,
            5,
        )
    }
}
