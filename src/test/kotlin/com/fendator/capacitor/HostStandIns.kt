package com.fendator.capacitor

import android.app.Application
import android.media.session.ISession
import android.media.session.ISessionCallback
import android.media.session.ISessionController
import android.media.session.ISessionControllerCallback
import android.media.session.ISessionManager
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.os.Binder
import com.shockwave.pdfium.PdfiumCore
import com.shockwave.pdfium.util.Size
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/*
 * Stand-ins for the parts that Android gives the example host on a device and Robolectric does not
 * (not rebuilt, only enough for the plugins' own code to run): the system's media session service,
 * the framework MediaController talking to it, and pdfium's native renderer. BridgeHost installs the
 * service and binds the manifest's PodcastService; robolectric.properties registers the shadows.
 */

/** Replaces Robolectric's MediaController shadow, which keeps its own state: the real one talks to the session. */
@Implements(MediaController::class)
class RealMediaController

/** pdfium's native part, which loads only on Android: any bytes open as one page of A4 size, rendered blank. */
@Implements(PdfiumCore::class)
class ShadowPdfiumCore {
    @Implementation
    fun nativeOpenMemDocument(data: ByteArray, password: String?): Long {
        // Kept so a test can check which bytes the viewer received.
        lastDocument = data
        // Any nonzero handle works here; the other methods ignore it.
        return 1L
    }

    @Implementation
    fun nativeGetPageCount(docPtr: Long) = 1

    @Implementation
    fun nativeLoadPage(docPtr: Long, pageIndex: Int) = 1L

    @Implementation
    fun nativeGetPageSizeByIndex(docPtr: Long, pageIndex: Int, dpi: Int) = Size(595, 842)

    companion object {
        /** The bytes of the document opened last. */
        @Volatile var lastDocument: ByteArray? = null
    }
}

/**
 * Builds a T that answers asBinder, hashCode and equals itself and sends every other call to f. A
 * null from f becomes false, 0 or 0L for primitive return types, so unboxing never meets null.
 */
private fun <T> proxy(c: Class<T>, f: (String, Array<Any?>) -> Any?): T {
    // One binder per proxy, so asBinder returns the same object every time.
    val binder = Binder()
    return c.cast(Proxy.newProxyInstance(c.classLoader, arrayOf(c)) { p, m, a ->
        when (m.name) {
            "asBinder" -> binder; "hashCode" -> System.identityHashCode(p); "equals" -> p === a[0]
            else -> f(m.name, a ?: arrayOf()) ?: mapOf(java.lang.Boolean.TYPE to false, Integer.TYPE to 0, java.lang.Long.TYPE to 0L)[m.returnType]
        }
    })
}

/**
 * One session of the media session service: controller commands reach the session's callback
 * (play(pkg) -> onPlay(pkg, pid, uid)), what the session sets reaches the controllers' callbacks.
 */
private fun session(cb: ISessionCallback): ISession {
    // Holds what the session last set, keyed by the name after set or get; for example,
    // setMetadata and getMetadata share "Metadata".
    val values = mutableMapOf<String, Any?>()
    val listeners = CopyOnWriteArrayList<ISessionControllerCallback>()
    // Other controller calls are mapped by name: sendCustomAction becomes onCustomAction and play
    // becomes onPlay. The session callback also takes a pid and a uid, both passed as 0, so it has
    // two more parameters.
    val controller = proxy(ISessionController::class.java) { name, a ->
        val on = "on" + name.removePrefix("send").replaceFirstChar { it.uppercase() }
        when {
            // The controller's callback is the second argument of registerCallback.
            name == "registerCallback" -> listeners.add(a[1] as ISessionControllerCallback)
            name.startsWith("get") -> values[name.substring(3)]
            else -> cb.javaClass.methods.find { it.name == on && it.parameterCount == a.size + 2 }
                ?.invoke(cb, a[0], 0, 0, *a.copyOfRange(1, a.size))
        }
    }
    return proxy(ISession::class.java) { name, a ->
        if (name == "getController") controller else if (name.startsWith("set")) {
            values[name.substring(3)] = a[0]
            // Each set reaches every registered controller callback through the matching
            // on…Changed method, so setMetadata goes to onMetadataChanged. A set with no match is
            // only stored.
            ISessionControllerCallback::class.java.methods.find { it.name == "on${name.substring(3)}Changed" }
                ?.let { m -> listeners.forEach { m.invoke(it, a[0]) } }
        } else null
    }
}

/** Gives the app's MediaSessionManager the media session service, which Robolectric lacks. */
fun installMediaSessionService(app: Application) {
    // mService is private, so it is replaced by reflection on the manager that getSystemService
    // returns. Only createSession is answered; other calls give null or a primitive zero.
    MediaSessionManager::class.java.getDeclaredField("mService").apply { isAccessible = true }
        .set(app.getSystemService(MediaSessionManager::class.java), proxy(ISessionManager::class.java) { name, a ->
            if (name == "createSession") session(a[1] as ISessionCallback) else null
        })
}
