/*
 * Stand-in for org.ksoap2's HttpTransportSE (see ../SoapEnvelope.java): real SOAP 1.1 over HTTP or HTTPS.
 * call() writes the envelope of the output SoapObject, each element in its namespace, POSTs it
 * with the SOAPAction header through java.net (which honours the JVM's proxy settings), and
 * parses the reply's Body into bodyIn: a SoapObject of nested SoapObjects and primitive texts,
 * or a SoapFault.
 */
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class HttpTransportSE {
    private final String url;
    private final int timeout;

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
            .append("<v:Envelope xmlns:v=\"").append(SoapEnvelope.ENV).append("\"><v:Header/><v:Body>");
        write(xml, (SoapObject) envelope.bodyOut);
        byte[] request = xml.append("</v:Body></v:Envelope>").toString().getBytes(StandardCharsets.UTF_8);

        // the connection is left to java.net's keep-alive cache once the reply is read
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
        connection.setRequestProperty("SOAPAction", soapAction);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(request);
        }
        int code = connection.getResponseCode();
        InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in == null) throw new IOException("HTTP " + code);
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try (InputStream stream = in) {
            byte[] buffer = new byte[4096];
            for (int count; (count = stream.read(buffer)) > 0; ) reply.write(buffer, 0, count);
        }
        envelope.bodyIn = parse(reply.toByteArray());
    }

    private static void write(StringBuilder xml, SoapObject soapObject) {
        xml.append('<').append(soapObject.name).append(" xmlns=\"").append(escape(soapObject.namespace)).append("\">");
        for (PropertyInfo property : soapObject.properties) {
            if (property.value instanceof SoapObject) {
                write(xml, (SoapObject) property.value);
            } else {
                xml.append('<').append(property.name).append(" xmlns=\"").append(escape(property.namespace)).append("\">")
                    .append(property.value == null ? "" : escape(property.value.toString()))
                    .append("</").append(property.name).append('>');
            }
        }
        xml.append("</").append(soapObject.name).append('>');
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Object parse(byte[] reply) throws IOException {
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(reply));
        } catch (Exception e) {
            throw new IOException("Invalid SOAP reply", e);
        }
        Element body = firstChild(document.getDocumentElement(), "Body");
        Element content = body == null ? null : firstChild(body, null);
        if (content == null) throw new IOException("SOAP reply without a body");
        if ("Fault".equals(content.getLocalName()) && SoapEnvelope.ENV.equals(content.getNamespaceURI())) {
            Element code = firstChild(content, "faultcode");
            Element text = firstChild(content, "faultstring");
            return new SoapFault(code == null ? "" : code.getTextContent(), text == null ? "" : text.getTextContent());
        }
        return read(content);
    }

    private static SoapObject read(Element element) {
        SoapObject soapObject = new SoapObject(element.getNamespaceURI(), element.getLocalName());
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element)) continue;
            Element child = (Element) node;
            // An element with any child element becomes a nested SoapObject and its own text is
            // dropped; an element with only text is read as a leaf.
            if (firstChild(child, null) != null) {
                soapObject.addSoapObject(read(child));
            } else {
                PropertyInfo property = new PropertyInfo();
                property.namespace = child.getNamespaceURI();
                property.name = child.getLocalName();
                property.type = PropertyInfo.STRING_CLASS;
                // A leaf element's text is stored as a plain String, where ksoap2 gives a
                // SoapPrimitive, so callers that cast the value get a String in this stub.
                property.value = child.getTextContent();
                soapObject.addProperty(property);
            }
        }
        return soapObject;
    }

    private static Element firstChild(Element parent, String localName) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (localName == null || localName.equals(node.getLocalName()))) {
                return (Element) node;
            }
        }
        return null;
    }
}
