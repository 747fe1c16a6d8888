/*
 * Stand-in for org.ksoap2's SoapSerializationEnvelope (see ../SoapEnvelope.java). With
 * implicitTypes the request carries no xsi:type attributes, which is all this stand-in writes.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {
    public boolean implicitTypes;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }
}
