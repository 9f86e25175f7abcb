/*
 * Sends a GET to a static URL set through setEnvironment, with 1-second connect and 3-second read
 * timeouts, and returns true once the response stream opens; any failure propagates as an
 * exception.
 */
package com.solralio.esb.handlers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ClearISCache{
	private static String esbServiceUrl = null;

    public static void setEnvironment(String url) {
        esbServiceUrl = url;
    }

	public static boolean clearCache() throws Exception {
        URL url = new URL(esbServiceUrl);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setConnectTimeout(1000);
        con.setReadTimeout(3000);
        InputStream ins = con.getInputStream();
        ins.close();

        return true;
	}

}
