/*
 * Stand-in for org.ksoap2's SoapObject (see ../SoapEnvelope.java): an element with its namespace
 * and name, whose properties are primitive values or nested SoapObjects, in order.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
    public final String namespace;
    public final String name;
    public final List<PropertyInfo> properties = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(PropertyInfo propertyInfo) {
        properties.add(propertyInfo);
        return this;
    }

    public SoapObject addSoapObject(SoapObject soapObject) {
        PropertyInfo propertyInfo = new PropertyInfo();
        propertyInfo.namespace = soapObject.namespace;
        propertyInfo.name = soapObject.name;
        propertyInfo.type = SoapObject.class;
        propertyInfo.value = soapObject;
        return addProperty(propertyInfo);
    }

    public Object getProperty(String name) {
        for (PropertyInfo propertyInfo : properties) {
            if (propertyInfo.name.equals(name)) return propertyInfo.value;
        }
        throw new RuntimeException("illegal property: " + name);
    }

    /** The text of a primitive property; empty when it is absent or not primitive. */
    public String getPrimitivePropertyAsString(String name) {
        for (PropertyInfo propertyInfo : properties) {
            if (propertyInfo.name.equals(name) && !(propertyInfo.value instanceof SoapObject)) {
                return propertyInfo.value == null ? "" : propertyInfo.value.toString();
            }
        }
        return "";
    }
}
