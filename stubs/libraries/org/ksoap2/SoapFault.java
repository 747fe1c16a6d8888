/*
 * Stand-in for org.ksoap2's SoapFault (see SoapEnvelope.java): a SOAP Fault in a reply's body,
 * whose message is the fault's text.
 */
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
    public final String faultcode;
    public final String faultstring;

    public SoapFault(String faultcode, String faultstring) {
        super(faultstring);
        this.faultcode = faultcode;
        this.faultstring = faultstring;
    }
}
