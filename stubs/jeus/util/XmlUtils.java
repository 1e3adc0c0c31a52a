package jeus.util;

import javax.xml.bind.JAXBException;

/**
 * Stand-in for the host server's descriptor helper that fills schema defaults into a bound
 * descriptor object. The descriptor stand-ins carry their defaults in their fields, so the object
 * comes back as it is.
 */
public final class XmlUtils {
    private XmlUtils() {
    }

    public static Object fillDefault(Object jaxbObject) throws JAXBException {
        return jaxbObject;
    }
}
