/*
 * Stand-in for the SOAP payment gateway that WeChat Pay and Alipay go through, a payment service
 * that is not rebuilt here: a small HTTP server on 127.0.0.1 that answers the operations the app
 * calls, from what each request carries.
 *
 * PreCreateV2 (and PMS) records an invoice from its InvoiceNo, Amount, ShopCode and Type and
 * answers a QR content made from them, with the invoice's status. PreCreateV2Result answers an
 * invoice's status: "init" (unpaid) until a test's own call sets another; an unknown invoice
 * gets a SOAP Fault. The app keeps its gateway address, which resolves nowhere: useAsProxy()
 * points the JVM's HTTP proxy at this server.
 */
package standins

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.io.ByteArrayInputStream
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

import javax.xml.parsers.DocumentBuilderFactory

import org.w3c.dom.Element

class PaymentGatewayStandIn : AutoCloseable {
    class Invoice(val invoiceNo: String, val amount: Int, val shopCode: String, val type: String, @Volatile var status: String)

    val invoices = ConcurrentHashMap<String, Invoice>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange -> exchange.use { answer(it) } }
        start()
    }
    val port: Int get() = server.address.port

    fun useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", port.toString())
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
                val invoice = invoices[text(operation, "invoiceNo")]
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
        server.stop(0)
    }
}
