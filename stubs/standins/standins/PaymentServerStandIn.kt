/*
 * Stand-in for the local payment server of the Octopus card reader and the ECR terminal, a
 * payment service that is not rebuilt here: a small HTTP server on 127.0.0.1, at the address
 * that the JVM property gocoffee.paymentServer gives the app.
 *
 * POST /api/pay waits, as the card reader or terminal does, until a test's own call sets that
 * order's answer (one answer a request, in order), and answers unpaid (result NG) after a minute
 * without one. POST /api/payCancelIncomp is recorded and answered OK, or, while a test's own
 * call says so, its connection is closed unanswered. A test can take it down for a while.
 */
package standins

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class PaymentServerStandIn private constructor(port: Int) {
    val payRequests = CopyOnWriteArrayList<JsonObject>()
    val cancelRequests = CopyOnWriteArrayList<JsonObject>()
    private val answers = ConcurrentHashMap<String, LinkedBlockingQueue<String>>()
    @Volatile var cancelsFail = false

    private var server: HttpServer? = null

    init {
        start(port)
    }

    private fun start(port: Int) {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
            createContext("/api/pay") { exchange -> exchange.use { pay(it) } }
            createContext("/api/payCancelIncomp") { exchange -> exchange.use { cancel(it) } }
            start()
        }
    }

    /** Runs a block while the server cannot be reached. */
    fun whileDown(block: () -> Unit) {
        val port = server!!.address.port
        server!!.stop(0)
        try {
            block()
        } finally {
            start(port)
        }
    }

    /** The test's own call: what the reader or terminal answers for this order next. */
    fun answer(orderNo: String, json: String) {
        queue(orderNo).add(json)
    }

    private fun queue(orderNo: String) = answers.getOrPut(orderNo) { LinkedBlockingQueue() }

    private fun request(exchange: HttpExchange) =
        JsonParser.parseString(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).asJsonObject

    private fun pay(exchange: HttpExchange) {
        val request = request(exchange)
        payRequests.add(request)
        val orderNo = request.get("orderNo").asString
        reply(exchange, queue(orderNo).poll(60, TimeUnit.SECONDS) ?: """{"result":"NG","note":"","cardId":""}""")
    }

    private fun cancel(exchange: HttpExchange) {
        cancelRequests.add(request(exchange))
        if (!cancelsFail) reply(exchange, """{"result":"OK"}""")
    }

    private fun reply(exchange: HttpExchange, json: String) {
        val body = json.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    companion object {
        /** One for the JVM, as the app's WebService is. */
        val shared by lazy { PaymentServerStandIn(URI(System.getProperty("gocoffee.paymentServer")).port) }
    }
}
