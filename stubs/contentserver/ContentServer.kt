// Stand-in for the app's download mirrors: a small HTTP content server (the JDK's
// com.sun.net.httpserver) that serves, from a folder of sample files, the paths ContentManager asks
// a mirror for: quranra/audio/<recitation key>/<file>, quranra/timing/<file>. The sample folder is
// tools/contentserver (written by tools/databases/make-databases.py with the sizes and MD5s that
// Secondary.sad declares). Point the app's local mirror at it with the system property
// quran.localMirror=http://127.0.0.1:<port>/quranra/ . For tests, a path can be made to answer
// with an HTTP error or with altered bytes.
package contentserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class ContentServer private constructor(private val root: File, private val server: HttpServer) {

    /** Paths (without the leading slash) that answer with the given HTTP status. */
    val failures: MutableMap<String, Int> = ConcurrentHashMap()

    /** Paths whose bytes are served with the last byte flipped (same size, other checksum). */
    val corrupted: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Every path asked for, in order. */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    val port: Int get() = server.address.port

    /** The local mirror's address, as quran.localMirror takes it. */
    val mirrorUrl: String get() = "http://127.0.0.1:$port/quranra/"

    private fun handle(exchange: HttpExchange) {
        exchange.use {
            val path = it.requestURI.path.trimStart('/')
            requests.add(path)
            val file = File(root, path).canonicalFile
            val status = failures[path]
            when {
                status != null -> it.sendResponseHeaders(status, -1)
                it.requestMethod != "GET" && it.requestMethod != "HEAD" -> it.sendResponseHeaders(405, -1)
                !file.path.startsWith(root.path + File.separator) || !file.isFile -> it.sendResponseHeaders(404, -1)
                else -> {
                    val bytes = file.readBytes()
                    if (path in corrupted && bytes.isNotEmpty()) {
                        bytes[bytes.size - 1] = (bytes[bytes.size - 1].toInt() xor 0xff).toByte()
                    }
                    it.responseHeaders.add("Content-Type", "application/octet-stream")
                    if (it.requestMethod == "HEAD") {
                        it.sendResponseHeaders(200, -1)
                    } else {
                        it.sendResponseHeaders(200, bytes.size.toLong())
                        it.responseBody.write(bytes)
                    }
                }
            }
        }
    }

    fun stop() {
        server.stop(0)
    }

    companion object {
        /** Starts serving root on host:port (port 0 picks a free one). */
        @JvmStatic
        fun start(root: File, port: Int = 0, host: String = "127.0.0.1"): ContentServer {
            val server = HttpServer.create(InetSocketAddress(host, port), 0)
            val contentServer = ContentServer(root.canonicalFile, server)
            server.createContext("/") { contentServer.handle(it) }
            server.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "ContentServer").apply { isDaemon = true } }
            server.start()
            return contentServer
        }

        /** Arguments: [folder (default tools/contentserver)] [port (default 8080)]. Runs until stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val root = File(args.getOrElse(0) { "tools/contentserver" })
            val port = args.getOrNull(1)?.toInt() ?: 8080
            val server = start(root, port)
            println("Serving $root at ${server.mirrorUrl} (run the app with -Dquran.localMirror=${server.mirrorUrl})")
            Thread.currentThread().join()
        }
    }
}
