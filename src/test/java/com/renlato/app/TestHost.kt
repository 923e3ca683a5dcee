package com.renlato.app

import android.os.Looper
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import java.io.File
import java.util.Collections
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * What a phone gives the app and Robolectric does not: Firebase started by its provider, the
 * stand-in server of stubs/ (in its own process, on port 443) and time for the app's worker threads.
 */
object TestHost {
    private val calls: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val settings = File.createTempFile("stub", ".properties").apply { deleteOnExit() }
    private var stub: Process? = null

    /** Arranca Firebase como lo hace su provider al abrirse la app. */
    fun startFirebase() {
        FirebaseApp.clearInstancesForTest()
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.renlato.app.firebaseinitprovider")
    }

    /**
     * Servidor de pruebas con este aviso de versión. Devuelve las llamadas que recibe desde
     * ahora ("path token").
     */
    fun stub(latest: Int = 2, min: Int = 1, url: String = "https://updates.example/renlato.apk"): List<String> {
        settings.writeText("latest_code=$latest\nmin_code=$min\ndownload_url=$url\n")
        if (stub == null) {
            val java = File(System.getProperty("java.home"), "bin/java").path
            val process = ProcessBuilder(java, "stubs/StubServer.java", settings.path).redirectErrorStream(true).start()
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            val out = process.inputStream.bufferedReader()
            val first = out.readLine()
            check(first != null && first.startsWith("stub:")) { "stand-in did not start: $first" }
            Thread { out.forEachLine { if (it.startsWith("call ")) calls.add(it.removePrefix("call ")) } }
                .apply { isDaemon = true }.start()
            stub = process
        }
        calls.clear()
        return calls
    }

    /** Deja acabar lo que está en marcha: para comprobar que algo no llega. */
    fun settle() {
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Deja correr el hilo principal hasta que se cumpla [condition]. */
    fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for: $what" }
            Thread.sleep(10)
        }
    }
}
