/*
 * Stand-in for org.ksoap2's SoapFault (see SoapEnvelope.java): a SOAP Fault in a reply's body,
 * with its message. GoCoffee reads it both as getMessage() and as message, which Kotlin allows
 * only on a class that is not a Throwable, so this one is a plain class.
 */
package org.ksoap2;

public class SoapFault {
    public final String faultcode;
    public final String faultstring;

    public SoapFault(String faultcode, String faultstring) {
        this.faultcode = faultcode;
        this.faultstring = faultstring;
    }

    public String getMessage() {
        return faultstring;
    }
}
