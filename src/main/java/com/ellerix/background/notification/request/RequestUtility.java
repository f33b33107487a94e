/*
 * Sends an HTTP or HTTPS POST with form-encoded parameters and wraps the status code and body in a
 * Response. sendPost builds the body from the map and opens a connection of the type that matches
 * the URL scheme. It then writes the body, reads the reply through streamtoByte, and stores the
 * bytes as the result on status 200 or as the error otherwise. When an IOException escapes, the
 * returned Response keeps code -1 and has neither result nor error. Response and ResponseData are
 * inner, non-static classes, so creating one needs an enclosing RequestUtility instance.
 */
package com.ellerix.background.notification.request;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

public class RequestUtility {

  private final String TAG = "Request";
  /**
   * Gates the parameter log line and the outer stack trace in sendPost; the stack trace from a
   * failed body write is printed regardless.
   */
  private final boolean ENABLE_LOG = true;

  public RequestUtility() { }

  public Response sendPost(String url_str) {
    // With no parameters the request is still a POST, with a zero-byte body.
    return sendPost(url_str, null);
  }

  public Response sendPost(String url_str, HashMap<String, String> params) {
    boolean useHTTPS = url_str.startsWith("https://");
    StringBuilder urlParameters = new StringBuilder();

    if (params != null) {
      boolean paramFirst = true;

      // Pairs are joined as key=value with & between, in HashMap iteration order, and keys and
      // values are form-encoded in UTF-8; for example {a=1, b=x&y} may become "a=1&b=x%26y" or
      // "b=x%26y&a=1".
      for (String key : params.keySet()) {
        if (!paramFirst) { urlParameters.append("&"); }
        try {
          urlParameters.append(URLEncoder.encode(key, "UTF-8"));
          urlParameters.append("=");
          // String.valueOf turns a null value into the text "null", so {a=null} sends "a=null".
          urlParameters.append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
          // UTF-8 is always supported, so this only converts a checked exception that is not
          // expected to occur.
          throw new IllegalStateException(e);
        }
        paramFirst = false;
      }
    }

    byte[] postData  = urlParameters.toString().getBytes(StandardCharsets.UTF_8);
    if (ENABLE_LOG) { Log.i(TAG, "Parameter: " + urlParameters.toString()); }

    Response response = new Response();
    URL url;
    HttpURLConnection conn = null;
    HttpsURLConnection connS = null;
    try {
      url = new URL(url_str);
      if (!useHTTPS) {
        conn = (HttpURLConnection) url.openConnection();
      } else {
        connS = (HttpsURLConnection) url.openConnection();
      }

      boolean isSuccess = false;
      byte[] result = null;
      if (!useHTTPS) {
        // setDoOutput must be set before getOutputStream is called, or the body cannot be written.
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");

        try {
          DataOutputStream ds = new DataOutputStream(conn.getOutputStream());
          ds.write(postData);
        } catch (IOException e) {
          e.printStackTrace();
        }

        int responseCode = conn.getResponseCode();
        // Only 200 counts as success; a 201 or 204 reply is stored through setError.
        if (responseCode == HttpURLConnection.HTTP_OK) {
          result = streamtoByte(conn.getInputStream());
          isSuccess = true;
        } else {
          // getErrorStream can return null, which streamtoByte turns into an empty array.
          result = streamtoByte(conn.getErrorStream());
        }

        response.setCode(responseCode);
      } else {
        connS.setDoOutput(true);
        connS.setRequestMethod("POST");

        try {
          DataOutputStream ds = new DataOutputStream(connS.getOutputStream());
          ds.write(postData);
        } catch (IOException e) {
          e.printStackTrace();
        }

        int responseCode = connS.getResponseCode();
        if (responseCode == HttpsURLConnection.HTTP_OK) {
          result = streamtoByte(connS.getInputStream());
          isSuccess = true;
        } else {
          result = streamtoByte(connS.getErrorStream());
        }

        response.setCode(responseCode);

      }

      // Exactly one of result and error is set once a status has been read.
      if (isSuccess) {
        response.setResult(result);
      } else {
        response.setError(result);
      }
    } catch (IOException e) {
      // setCode runs only after the body has been read, so a failure while reading still leaves
      // code -1.
      if (ENABLE_LOG) { e.printStackTrace(); }
    } finally {
      if (conn != null) { conn.disconnect(); }
      if (connS != null) { connS.disconnect(); }
    }

    return response;
  }

  /**
   * Reads until end of stream in 4096-byte chunks and returns all bytes read; an empty stream,
   * or none at all (an answer without a body), gives an empty array.
   */
  private byte[] streamtoByte(InputStream is) throws IOException {
    if (is == null) { return new byte[0]; }
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int length;

    while ((length = is.read(buffer, 0, buffer.length)) != -1) {
      byteArrayOutputStream.write(buffer, 0, length);
    }

    return byteArrayOutputStream.toByteArray();
  }

  public class Response {
    /**
     * -1 stays when no status line was read.
     */
    private int code = -1;

    private ResponseData result = null;
    private ResponseData error = null;

    public Response() {  }

    public void setCode(int code) { this.code = code; }
    public int getCode() { return this.code; }

    /**
     * ResponseData copies the array, so a later change to the caller's array does not reach the
     * stored bytes; the array must not be null.
     */
    public void setResult(byte[] data) { this.result = new ResponseData(data); }
    public ResponseData getResult() { return this.result; }

    public void setError(byte[] data) { this.error = new ResponseData(data); }
    public ResponseData getError() { return this.error; }
  }

  public class ResponseData {
    private byte[] result;

    public ResponseData(byte[] data) {
      this.result = data.clone();
    }

    public String getText() {
      return getText(StandardCharsets.UTF_8);
    }

    public String getText(Charset charset) {
      if (this.result == null) { return null; }
      return new String(this.result, charset);
    }

    public byte[] getByte() {
      if (this.result == null) { return null; }
      // Returns a copy, so callers cannot change the stored bytes.
      return this.result.clone();
    }
  }
}
