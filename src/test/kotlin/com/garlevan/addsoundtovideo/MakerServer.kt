/*
 * Starts one local HTTP server process for the whole test run and gives tests the folder it
 * serves. start resets that folder every time, then either finds the port already answering or
 * launches the script and polls it. The process id lives in a JVM-wide system property, so stop
 * can find the process from any sandbox's copy of this object. serve drops a file under the
 * folder, which the server then answers on the same relative path.
 */
package com.garlevan.addsoundtovideo

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Runs the maker's-server stand-in (stubs/server/maker_server.py) on the port of the string
 * resource server_base_url, serving the folder [data] (a copy of stubs/server/data that tests may
 * write into). One server for the whole test run: its process id is kept in a system property,
 * since Robolectric loads this object once per sandbox; it is stopped when the JVM exits.
 */
object MakerServer {
    const val PORT = 8765
    val data = File("target/maker-server-data")
    private const val PID = "maker.server.pid"

    /** Starts the server if it is not running, with the data folder reset to stubs/server/data. */
    fun start() {
        // The folder is reset even when the server is already running, so files one test wrote
        // never reach the next.
        data.deleteRecursively(); File("stubs/server/data").copyRecursively(data)
        if (answers()) return
        val process = ProcessBuilder("python3", "stubs/server/maker_server.py", "--port", "$PORT", "--data", data.path)
            .redirectErrorStream(true).redirectOutput(File("target/maker-server.log")).start()
        System.setProperty(PID, process.pid().toString())
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        // Polls at most 100 times, 50 ms apart, about five seconds in all, before failing.
        repeat(100) { if (answers()) return; Thread.sleep(50) }
        error("maker server did not start; see target/maker-server.log")
    }

    fun stop() {
        val pid = System.getProperty(PID)?.toLong() ?: return
        // Waits for the process to exit, so the port is free before the property is cleared.
        ProcessHandle.of(pid).ifPresent { it.destroy(); it.onExit().get() }
        System.clearProperty(PID)
    }

    /** Writes a file the server answers [path] with. */
    fun serve(path: String, body: String) = File(data, path).apply { parentFile.mkdirs() }.writeText(body)

    /**
     * Any HTTP status, even an error code, counts as answering; only a refused connection or one
     * over the 200 ms connect timeout gives false.
     */
    private fun answers() = try {
        (URL("http://localhost:$PORT/").openConnection() as HttpURLConnection).run { connectTimeout = 200; responseCode; true }
    } catch (e: Exception) {
        false
    }
}
