/*
 * Stand-in for org.ksoap2 (ksoap2-android), which no package registry here serves: a small
 * working replacement with only the members that GoCoffee calls. See transport/HttpTransportSE.
 */
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public final int version;
    /** The reply's body: a SoapObject, or a SoapFault. */
    public Object bodyIn;
    /** The request's body. */
    public Object bodyOut;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
