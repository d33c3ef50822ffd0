/*
 * Stand-in for ksoap2's SoapFault (ksoap2 is served by no registry here): a SOAP fault answer,
 * its message the fault string.
 */
package org.ksoap2;

import java.io.IOException;

/**
 * ksoap2's SoapFault also has faultcode, faultactor and detail fields; this one keeps only
 * faultstring.
 */
public class SoapFault extends IOException {

    public final String faultstring;

    public SoapFault(String faultstring) {
        super(faultstring);
        this.faultstring = faultstring;
    }
}
