/*
 * Stand-in for the SOAP payment gateway that WeChat Pay and Alipay go through, a payment service
 * that is not rebuilt here: a small HTTPS server on 127.0.0.1 that answers the operations the app
 * calls, from what each request carries.
 *
 * PreCreateV2 (and PMS) records an invoice from its InvoiceNo, Amount, ShopCode and Type and
 * answers a QR content made from them, with the invoice's status. PreCreateV2Result answers an
 * invoice's status: "init" (unpaid) until a test's own call sets another; an unknown invoice
 * gets a SOAP Fault. The app keeps its gateway address, which resolves nowhere: useAsProxy()
 * points the JVM's HTTPS proxy at a tunnel to this server, and has the JVM trust its certificate
 * for that address, made by the JDK's keytool for this run.
 */
package standins

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer

import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.xml.parsers.DocumentBuilderFactory

import kotlin.concurrent.thread

import org.w3c.dom.Element

class PaymentGatewayStandIn : AutoCloseable {
    class Invoice(val invoiceNo: String, val amount: Int, val shopCode: String, val type: String, @Volatile var status: String)

    val invoices = ConcurrentHashMap<String, Invoice>()
    /** The invoice of each PreCreateV2Result, in order. */
    val queries = CopyOnWriteArrayList<String>()
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        httpsConfigurator = HttpsConfigurator(tls)
        createContext("/") { exchange -> exchange.use { answer(it) } }
        start()
    }
    private val proxy = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))

    init {
        thread(isDaemon = true, name = "PaymentGatewayStandIn-Proxy") {
            while (!proxy.isClosed) {
                val client = try { proxy.accept() } catch (e: Exception) { break }
                thread(isDaemon = true) { tunnel(client) }
            }
        }
    }

    fun useAsProxy() {
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", proxy.localPort.toString())
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
    }

    /** Answers a CONNECT, then passes the bytes both ways between the app and the server. */
    private fun tunnel(client: Socket) {
        client.use {
            val input = client.getInputStream()
            val head = StringBuilder()
            while (!head.endsWith("\r\n\r\n")) head.append(input.read().takeIf { it >= 0 }?.toChar() ?: return)
            client.getOutputStream().write("HTTP/1.1 200 Connection Established\r\n\r\n".toByteArray())
            Socket("127.0.0.1", server.address.port).use { upstream ->
                val back = thread(isDaemon = true) {
                    runCatching { upstream.getInputStream().transferTo(client.getOutputStream()) }
                    runCatching { client.shutdownOutput() }
                }
                runCatching { input.transferTo(upstream.getOutputStream()) }
                runCatching { upstream.shutdownOutput() }
                back.join()
            }
        }
    }

    /** The test's own call: the payer's answer for an invoice. */
    fun setStatus(invoiceNo: String, status: String) {
        invoices.getValue(invoiceNo).status = status
    }

    fun invoice(type: String) = invoices.values.single { it.type == type }

    private fun answer(exchange: HttpExchange) {
        val document = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
            .newDocumentBuilder().parse(ByteArrayInputStream(exchange.requestBody.readBytes()))
        val operation = children(children(document.documentElement).single { it.localName == "Body" }).single()
        fun text(parent: Element, name: String) = children(parent).single { it.localName == name }.textContent
        val (code, body) = when (operation.localName) {
            "PreCreateV2", "PMS" -> {
                val request = children(operation).single { it.localName == "request" }
                val invoice = Invoice(text(request, "InvoiceNo"), text(request, "Amount").toInt(),
                    if (operation.localName == "PMS") "" else text(request, "ShopCode"), text(request, "Type"), "init")
                invoices[invoice.invoiceNo] = invoice
                val qrCode = "${invoice.type}:${invoice.invoiceNo}:${invoice.amount}"
                val result = "<QRCodeImage>$qrCode</QRCodeImage><Status>${invoice.status}</Status>"
                200 to "<${operation.localName}Response xmlns=\"http://tempuri.org/\"><${operation.localName}Result>$result</${operation.localName}Result></${operation.localName}Response>"
            }
            "PreCreateV2Result" -> {
                // a gateway across the network takes a moment to answer
                Thread.sleep(20)
                val invoiceNo = text(operation, "invoiceNo")
                queries.add(invoiceNo)
                val invoice = invoices[invoiceNo]
                if (invoice == null) 500 to "<s:Fault><faultcode>s:Client</faultcode><faultstring>Unknown invoice</faultstring></s:Fault>"
                else 200 to "<PreCreateV2ResultResponse xmlns=\"http://tempuri.org/\"><PreCreateV2ResultResult>${invoice.status}</PreCreateV2ResultResult></PreCreateV2ResultResponse>"
            }
            else -> 500 to "<s:Fault><faultcode>s:Client</faultcode><faultstring>Unknown operation</faultstring></s:Fault>"
        }
        val reply = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>$body</s:Body></s:Envelope>".toByteArray()
        exchange.responseHeaders.add("Content-Type", "text/xml; charset=utf-8")
        exchange.sendResponseHeaders(code, reply.size.toLong())
        exchange.responseBody.write(reply)
    }

    private fun children(parent: Element) =
        (0 until parent.childNodes.length).map { parent.childNodes.item(it) }.filterIsInstance<Element>()

    override fun close() {
        proxy.close()
        server.stop(0)
    }

    companion object {
        private val password = "standin".toCharArray()

        /** A key and certificate for the gateway's address, trusted by the same context. */
        private val tls: SSLContext by lazy {
            val store = File.createTempFile("gateway", ".p12").apply { delete(); deleteOnExit() }
            val keytool = ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair",
                "-alias", "gateway", "-keyalg", "EC", "-dname", "CN=payment-gateway.example",
                "-ext", "SAN=dns:payment-gateway.example", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.path, "-storepass", String(password)).redirectErrorStream(true).start()
            val output = keytool.inputStream.reader().readText()
            check(keytool.waitFor() == 0) { output }
            val keyStore = KeyStore.getInstance("PKCS12", "SUN").apply { store.inputStream().use { load(it, password) } }
            SSLContext.getInstance("TLS", "SunJSSE").apply {
                init(KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keyStore, password) }.keyManagers,
                    TrustManagerFactory.getInstance("PKIX", "SunJSSE").apply { init(keyStore) }.trustManagers, null)
            }
        }
    }
}
