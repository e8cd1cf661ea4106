/*
 * Fetches one fixed web page once per JVM, through the given proxy and with a cookie header, and
 * reads the body to its end without keeping it. The static flag is set before the attempt, so a
 * failed connection is not retried; errors only print a message.
 */
package SelneLin.pkg;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

/**
 * Get initialize information for Geoportail
 *
 */
public class GeoPortail_t {

    static private boolean init = false;

    static public void InitGeoPortail(Proxy_t Proxy) {
        if (init) {
            return;
        }
        init = true;

        final String UrlToGet = "http://www.geoportail.fr/";
        System.out.println("Open Connection to get " + UrlToGet + " Proxy:" + Proxy.toString());

        InputStream is;
        try {
            Proxy.setup();
            URL url = new URL(UrlToGet);
            URLConnection connection = url.openConnection();

            connection.setDoInput(true);
            connection.setRequestProperty("Cookie", "SelneLin");
            connection.connect();

            String line;
            is = connection.getInputStream();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
                // The body is consumed and discarded; only the completed request matters here.
                while ((line = reader.readLine()) != null) {
                }
            }
        } catch (Exception e) {
            System.out.println("Unable to connect to get UrlVerion:" + UrlToGet);
        }
    }
}
