/*
 * Performs one blocking HTTP request to the web service and turns the outcome into callback calls.
 * execute reads its arguments by position, signs the full URL with a JWT, writes either a JSON
 * string or a multipart JPEG body, and collects the response into a CallReturn instead of
 * throwing. handleResult must then be called with that result to log it and call onSuccess or
 * onError. URLs, streams, JSON objects and the cryptography helper are created through small
 * overridable methods.
 */
package com.melvarel.sdk;

import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

class WebServiceSyncCaller {

	private final SMCallback callback;
	String url;

	//region Factories
	URL toUrl(final String url) throws MalformedURLException {
		return new URL(url);
	}

	BufferedOutputStream wrapBuffered(final OutputStream outputStream) {
		return new BufferedOutputStream(outputStream);
	}

	DataOutputStream wrapData(final OutputStream outputStream) {
		return new DataOutputStream(outputStream);
	}

	JSONObject parseJson(final String jsonString) throws JSONException {
		return new JSONObject(jsonString);
	}

	CryptographyHelper createCryptographyHelper() {
		return new CryptographyHelper();
	}
	//endregion

	WebServiceSyncCaller(String url, SMCallback callback) {
		this.callback = callback;
		this.url = url;
	}

	/**
	 * params by position: 0 is the HTTP method, 1 the body (String or byte[]), 2 the origin name,
	 * 3 extraParams and 4 the ID segment. The JWT covers the same URL that openConnection builds,
	 * base + endpoint + ID segment + extraParams, together with the method, so both must join the
	 * parts in the same order.
	 */
	protected CallReturn execute(Object... params) {
		CallReturn returnedValues = new CallReturn();

		String method = (String) params[0];
		String extraParams = (String) params[3];
		String securityParams = (String) params[4];

		String jwtToken = createCryptographyHelper().createJwt(SMManager.privateKey, SMManager.clientId, SMManager.webServiceUrl + url + securityParams + extraParams, method);

		HttpURLConnection connection = null;
		try {
			connection = openConnection(extraParams, securityParams);

			//METHOD
			connection.setDoOutput(method.equals("POST"));
			connection.setRequestMethod(method);

			//HEADERS
			connection.setRequestProperty("x-melvarel-sdk-version", "2.1.0");
			connection.setRequestProperty("Authorization", "bearer " + jwtToken);
			connection.setRequestProperty("User-Agent", SMManager.userAgent);
			connection.setUseCaches(false);

			if (params[1] instanceof String) {
				connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

				//POST DATA
				String data = (String) params[1];
				if (!TextUtils.isEmpty(data)) {
					byte[] outputBytes = data.getBytes("UTF-8");

					int length = outputBytes.length;

					// The fixed length is the byte count, not the character count; a body with
					// multi-byte UTF-8 characters is longer in bytes than in chars.
					connection.setFixedLengthStreamingMode(length);

					OutputStream os = wrapBuffered(connection.getOutputStream());
					os.write(outputBytes);
					os.flush();
					os.close();
				}
			} else if (params[1] instanceof byte[]) {
				//Media (Image)
				connection.setChunkedStreamingMode(0);
				connection.setRequestProperty("ENCTYPE", "multipart/form-data");
				connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=-V2ymHxYz9876-");
				connection.setRequestProperty("uploaded_file", "UploadedFile.jpg");


				byte[] byteArr = (byte[]) params[1];

				if (byteArr != null) {
					DataOutputStream dos = wrapData(wrapBuffered(connection.getOutputStream()));
					// Each part opens with two dashes plus the boundary declared in Content-Type,
					// and the closing line adds two more dashes, as multipart/form-data requires.
					dos.writeBytes("---V2ymHxYz9876-\r\n");
					dos.writeBytes("Content-Disposition: form-data; name=\"uploaded_file\";filename=\"UploadedFile.jpg\"\r\n");
					dos.writeBytes("Content-type: image/jpeg\r\n");
					dos.writeBytes("\r\n");
					dos.write(byteArr, 0, byteArr.length);
					dos.writeBytes("\r\n");
					dos.writeBytes("---V2ymHxYz9876---\r\n");

					dos.flush();
					dos.close();
				}
			}

			//READ RESPONSE
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(connection.getInputStream())
			);

			StringBuilder out = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// Lines are joined without their line breaks.
				out.append(line);
			}

			reader.close();
			returnedValues.message = out.toString();
		} catch (Exception exception) {
			returnedValues.exception = exception;
		} finally {
			// This runs on success and failure alike. The response code is read here so failed
			// calls still report it; a failure to read it is only logged.
			returnedValues.origin = (String) params[2];
			if (connection != null) {
				try {
					returnedValues.responseCode = connection.getResponseCode();
				} catch (Exception exception2) {
					SMLog.e("SM_SDK", "Could not retrieve response code", exception2);
				}

				try {
					connection.disconnect();
				} catch (Exception exception2) {
					SMLog.e("SM_SDK", "Error while disconnecting", exception2);
				}
			}
		}

		return returnedValues;
	}

	HttpURLConnection openConnection(String extraParams, String securityParams) throws IOException {
		return (HttpURLConnection) toUrl(SMManager.webServiceUrl + url + securityParams + extraParams).openConnection();
	}

	/**
	 * Whether the callback gets onSuccess or onError depends only on result.exception; the status
	 * switch only builds the log text and chooses the body. For 204 the body passed to onSuccess
	 * is empty, while for an unlisted status such as 202 the message is both logged and returned.
	 */
	protected void handleResult(CallReturn result) {
		String debugMessage = "";
		String responseBody = "";

		// Received data is logged only for non-error statuses with a non-empty body.
		if ((result.message != null) && (!result.message.equals("")) && (result.responseCode < 400)) {
			debugMessage = "Data received (" + result.message + ")\n";
		}

		switch (result.responseCode) {
			case HttpURLConnection.HTTP_OK:
				responseBody = result.message;
				break;
			case HttpURLConnection.HTTP_CREATED:
				debugMessage += "Event inserted";
				responseBody = result.message;
				break;
			case HttpURLConnection.HTTP_NO_CONTENT:
				debugMessage += "No content";
				break;
			case HttpURLConnection.HTTP_NOT_FOUND:
			case HttpURLConnection.HTTP_BAD_REQUEST:
				debugMessage += parseErrorDescription(result.message);
				break;
			case HttpURLConnection.HTTP_UNAUTHORIZED:
				debugMessage += "Security problem";
				break;
			case HttpURLConnection.HTTP_INTERNAL_ERROR:
				if (!TextUtils.isEmpty(result.message)) {
					debugMessage += parseErrorDescription(result.message);
				} else {
					debugMessage += "Internal error";
				}
				break;
			case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
				debugMessage += "Wrong API version";
				break;
			default:
				debugMessage += result.message;
				responseBody = result.message;
				break;
		}
		if (result.exception != null) {
			SMLog.e("SM_SDK", String.format(Locale.ENGLISH, "Web service call (%s) error %d: %s", result.origin, result.responseCode, debugMessage), result.exception);
			if (callback != null) {
				callback.onError(result.responseCode, result.exception);
			}
		} else {
			SMLog.d("SM_SDK", String.format("%s: %s", result.origin, debugMessage));

			if (callback != null) {
				callback.onSuccess(responseBody);
			}
		}
	}

	/**
	 * Returns the description field of a JSON error body, or an empty string when the body is
	 * empty, is not JSON or has no such field.
	 */
	String parseErrorDescription(String jsonData) {
		String errorMessage = "";

		if (!TextUtils.isEmpty(jsonData)) {
			try {
				//Try to get description field
				JSONObject jsonObject = parseJson(jsonData);
				if (jsonObject.has("description")) {
					errorMessage = jsonObject.getString("description");
				}
			} catch (Exception exception) {
				SMLog.e("SM_SDK", "Error parsing JSON", exception);
			}
		}

		return errorMessage;
	}
}
