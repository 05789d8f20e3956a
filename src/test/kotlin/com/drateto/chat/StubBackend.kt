package com.drateto.chat

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Starts stubs/backend.py on a free localhost port (once per test JVM) and reads what it logs. */
object StubBackend {
    val log = CopyOnWriteArrayList<String>()
    val baseUrl: String by lazy { start(null, log) }

    /** Another stand-in that serves the data files in [dataDir] instead of stubs/data. */
    fun startWithData(dataDir: File): String = start(dataDir, CopyOnWriteArrayList())

    private fun start(dataDir: File?, lines: MutableList<String>): String {
        val process = ProcessBuilder("python3", File("stubs/backend.py").absolutePath, "0")
            .redirectErrorStream(true).apply { if (dataDir != null) environment()["BACKEND_DATA"] = dataDir.absolutePath }.start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val first = LinkedBlockingQueue<String>()
        Thread {
            process.inputStream.bufferedReader().forEachLine { if (lines.isEmpty()) first.add(it); lines.add(it) }
        }.apply { isDaemon = true }.start()
        val line = first.poll(20, TimeUnit.SECONDS) ?: error("backend stand-in did not start")
        return line.substringAfter("listening on ")
    }

    /** Points the app at the stand-in through its own base-URL setting. */
    suspend fun pointAppAt(prefs: AppPreferences) {
        prefs.setCustomApiBaseUrl(baseUrl)
        prefs.setApiBaseUrlMode(1)
    }

    fun smsCodeFor(phone: String): String {
        repeat(100) {
            log.lastOrNull { it.startsWith("SMS code for $phone:") }?.let { return it.substringAfterLast(' ') }
            Thread.sleep(50)
        }
        error("no SMS code logged for $phone")
    }
}
