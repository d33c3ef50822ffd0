/*
 * Stand-in for ksoap2's HTTP transport (ksoap2 is served by no registry here): POSTs a SOAP 1.1
 * envelope and returns the first element of the response operation, a SoapObject or a SoapPrimitive.
 * A SOAP fault is thrown as SoapFault.
 */
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpTransportSE {

    private final String url;
    private final int timeout;

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    /**
     * ksoap2's call takes a SoapEnvelope and fills its bodyIn; here the request object goes in,
     * and the response's first property, or null, comes back.
     */
    public Object call(String soapAction, SoapObject request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        connection.setRequestProperty("SOAPAction", soapAction);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(SoapEnvelope.write(request, null).getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
            if (in == null) {
                throw new IOException("HTTP " + status);
            }
            SoapObject response = SoapEnvelope.read(in);
            return response.getPropertyCount() == 0 ? null : response.getProperty(0);
        } finally {
            connection.disconnect();
        }
    }
}
