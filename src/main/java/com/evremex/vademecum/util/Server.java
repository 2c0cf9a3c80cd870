package com.evremex.vademecum.util;

import com.evremex.vademecum.model.entities.Law;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Calls to the app's law server.
 */
public class Server {

	private static final String URL_SERVER = "http://www.vademecum-app.example/leis/";

	/**
	 * @return The ids of this week's most downloaded laws, most downloaded first, separated by
	 *         spaces; null when the server can't be reached.
	 */
	public static String getWeekLaws() {
		return get(URL_SERVER + "semana");
	}

	/**
	 * Reports one download of the law.
	 */
	public static void sendLaw(Law law) {
		get(URL_SERVER + "estatistica?id=" + law.getID());
	}

	private static String get(String address) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(address).openConnection();
			connection.setRequestMethod("GET");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream input = connection.getInputStream();
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte data[] = new byte[1024];
			int count;
			while ((count = input.read(data)) != -1) {
				output.write(data, 0, count);
			}
			input.close();
			return output.toString("UTF-8");
		} catch (Exception e) {
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
