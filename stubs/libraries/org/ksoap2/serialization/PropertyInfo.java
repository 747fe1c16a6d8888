/*
 * Stand-in for org.ksoap2's PropertyInfo (see ../SoapEnvelope.java): one named value of a
 * SoapObject, in its namespace.
 */
package org.ksoap2.serialization;

public class PropertyInfo {
    public static final Class<?> INTEGER_CLASS = Integer.class;
    public static final Class<?> STRING_CLASS = String.class;

    public String namespace;
    public String name;
    public Object type;
    public Object value;
}
