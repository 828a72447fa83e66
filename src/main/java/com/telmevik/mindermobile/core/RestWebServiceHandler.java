/*
 * Makes one JSON HTTP call against a base URL and reports how it went in a RestWebServiceResult
 * rather than throwing. POST parameters are sent as a Gson-serialised body. A 200 response body is
 * parsed into the requested type, and other statuses keep the error body as text. Every failure is
 * caught and turned into a message, and the connection is disconnected in all cases.
 */
package com.telmevik.mindermobile.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class RestWebServiceHandler {
	private static final int TIMEOUT_CONNECTION = 10000; //10s
	private static final int TIMEOUT_DATAREAD = 15000;   //15s
	private String baseServiceUrl;

	public enum RequestMethod {
		GET, POST
	}

	public RestWebServiceHandler(String baseServiceUrl) {
		this.baseServiceUrl = baseServiceUrl;
	}

	/**
	 * url is appended to baseServiceUrl as is. A null returnType skips reading the 200 body.
	 */
	public RestWebServiceResult makeRestServiceCall(String url, RequestMethod method, Object params, Type returnType) {
		RestWebServiceResult out = new RestWebServiceResult();
		URL serviceUrl;
		HttpURLConnection restConnection = null;

		try {
			serviceUrl = new URL(baseServiceUrl + url);
			restConnection = (HttpURLConnection) serviceUrl.openConnection();
			restConnection.setConnectTimeout(TIMEOUT_CONNECTION);
			restConnection.setReadTimeout(TIMEOUT_DATAREAD);
			restConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			restConnection.setDoInput(true);

			switch (method) {
				case GET:
					restConnection.setRequestMethod("GET");
					break;
				case POST:
					restConnection.setRequestMethod("POST");
					if (params != null) {
						String jsonString = new Gson().toJson(params);
						// getBytes() uses the platform default charset, while the header declares
						// UTF-8.
						byte[] postBodyBytes = jsonString.getBytes();
						restConnection.setDoOutput(true);
						// A fixed length lets the body stream without buffering and sets the
						// Content-Length header.
						restConnection.setFixedLengthStreamingMode(postBodyBytes.length);

						OutputStream ostr = new BufferedOutputStream(restConnection.getOutputStream());
						ostr.write(postBodyBytes);
						ostr.flush();
						ostr.close();
					}
					break;
			}

			int statusCode = restConnection.getResponseCode();

			out.StatusCode = String.valueOf(statusCode);
			out.StatusMessage = restConnection.getResponseMessage();

			// Only 200 counts as a successful result. Other 2xx codes take the error path.
			if (statusCode == 200) {
				out.ResultSuccessful = true;

				if (returnType != null) {
					BufferedInputStream istr = new BufferedInputStream(restConnection.getInputStream());
					String jsonString = getTextFromInputStream(istr);
					// A read failure here becomes an IOException and so yields the
					// communication-problem message.
					if (jsonString != null) {
						Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
						out.ReturnObject = gson.fromJson(jsonString, returnType);
					}
					else throw new IOException();
				}
			}
			else {
				out.ResultSuccessful = false;
				// Can be null, for example when the server sent no error body.
				InputStream errorStream = restConnection.getErrorStream();
				if (errorStream != null) {
					InputStream istr = new BufferedInputStream(errorStream);
					out.ErrorMessage = getTextFromInputStream(istr);
				}
				else out.ErrorMessage = "";
			}

			// Means the server answered at all. ResultSuccessful tells whether the status was 200.
			out.CallSuccessful = true;
		}
		catch(MalformedURLException ex) {
			out.CallSuccessful = false;
			out.ResultSuccessful = false;
			out.ErrorMessage = "The service URL is invalid.";
			if (ex.getMessage() != null) out.ErrorMessage += " (" + ex.getMessage() + ")";
		}
		catch(SocketTimeoutException ex) {
			// This catch comes before IOException, which it extends, so timeouts get their own
			// message. MalformedURLException is handled the same way.
			out.CallSuccessful = false;
			out.ResultSuccessful = false;
			out.ErrorMessage = "A time out occurred.";
			if (ex.getMessage() != null) out.ErrorMessage += " (" + ex.getMessage() + ")";
		}
		catch(IOException ex) {
			out.CallSuccessful = false;
			out.ResultSuccessful = false;
			out.ErrorMessage = "A communication problem occurred.";
			if (ex.getMessage() != null) out.ErrorMessage += " (" + ex.getMessage() + ")";
		}
		catch(Exception ex) {
			// Also catches runtime failures, such as Gson failing to parse the body into
			// returnType.
			out.CallSuccessful = false;
			out.ResultSuccessful = false;
			out.ErrorMessage = "An error occurred.";
			if (ex.getMessage() != null) out.ErrorMessage += " (" + ex.getMessage() + ")";
		}
		finally {
			if (restConnection != null)
				restConnection.disconnect();
		}

		return out;
	}

	private String getTextFromInputStream(InputStream istr) {
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(istr));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			// The lines are joined without separators, so newlines in the body are lost.
			while ((line = bufferedReader.readLine()) != null) {
				sb.append(line);
			}
			bufferedReader.close();
		} catch (IOException ex) { return null; }
		return sb.toString();
	}
}
