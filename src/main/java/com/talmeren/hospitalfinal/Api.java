/*
 * Sends named server actions over HTTP and reports each result to one shared listener. Every
 * public request method builds an ApiRequest holding the action name and its form parameters, then
 * starts it on a new thread. On that thread the parameters are URL-encoded into the request body,
 * the response text is read, and onApiDone or onApiError is called while the Api instance is
 * locked. The cookie manager installed in the constructor carries cookies from earlier responses
 * into later requests.
 */
package com.talmeren.hospitalfinal;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class Api {
    /**
     * Holds cookies for all requests made through HttpURLConnection in the process, because the
     * constructor installs it as the default handler.
     */
    private CookieManager cookieManager = new CookieManager();

    private ApiListener listener;

    public Api() {
        // Accepting every cookie means cookies the server sets, for example on login, are stored
        // and sent on later calls. Constructing a second Api would replace this default handler
        // with its own manager.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookieManager);
    }

    public ApiListener getListener() {
        return listener;
    }

    public void setListener(ApiListener listener) {
        this.listener = listener;
    }

    public void login(String username, String password) {
        ApiRequest ar = new ApiRequest("login");
        ar.addParam("username", username);
        ar.addParam("password", password);
        executeApiRequest(ar);
    }

    public void history() {
        ApiRequest ar = new ApiRequest("history");
        executeApiRequest(ar);
    }

    public void remove(int index) {
        ApiRequest ar = new ApiRequest("remove");
        // The int is sent as its decimal text, so 7 goes out as "7".
        ar.addParam("index", "" + index);
        executeApiRequest(ar);
    }

    public void referencedDepartments() {
        ApiRequest ar = new ApiRequest("referencedDepartments");
        executeApiRequest(ar);
    }

    /**
     * The three levels use different parameter names: depIndex for doctors, docIndex for dates and
     * docDateIndex for register. This matches how AdmitActivity passes the tapped item's value at
     * each step.
     */
    public void referencedDoctors(int index) {
        ApiRequest ar = new ApiRequest("referencedDoctors");
        ar.addParam("depIndex", "" + index);
        executeApiRequest(ar);
    }

    public void referencedDates(int index) {
        ApiRequest ar = new ApiRequest("referencedDates");
        ar.addParam("docIndex", "" + index);
        executeApiRequest(ar);
    }

    public void referencedRegister(int index) {
        ApiRequest ar = new ApiRequest("referencedRegister");
        ar.addParam("docDateIndex", "" + index);
        executeApiRequest(ar);
    }

    public void dentistDepartments() {
        ApiRequest ar = new ApiRequest("dentistDepartments");
        executeApiRequest(ar);
    }

    public void dentistDoctors(int index) {
        ApiRequest ar = new ApiRequest("dentistDoctors");
        ar.addParam("depIndex", "" + index);
        executeApiRequest(ar);
    }

    public void dentistDates(int index) {
        ApiRequest ar = new ApiRequest("dentistDates");
        ar.addParam("docIndex", "" + index);
        executeApiRequest(ar);
    }

    public void dentistRegister(int index) {
        ApiRequest ar = new ApiRequest("dentistRegister");
        ar.addParam("docDateIndex", "" + index);
        executeApiRequest(ar);
    }

    public void transportDepartments() {
        ApiRequest ar = new ApiRequest("transportDepartments");
        executeApiRequest(ar);
    }

    public void transportDoctors(int index) {
        ApiRequest ar = new ApiRequest("transportDoctors");
        ar.addParam("depIndex", "" + index);
        executeApiRequest(ar);
    }

    public void transportDates(int index) {
        ApiRequest ar = new ApiRequest("transportDates");
        ar.addParam("docIndex", "" + index);
        executeApiRequest(ar);
    }

    public void transportRegister(int index) {
        ApiRequest ar = new ApiRequest("transportRegister");
        ar.addParam("docDateIndex", "" + index);
        executeApiRequest(ar);
    }

    private void executeApiRequest(ApiRequest r) {
        // Each request gets its own thread, so two requests in flight can finish in either order.
        new Thread(r).start();
    }

    /**
     * Both callbacks run on the request's worker thread, not the UI thread. The action argument is
     * the request name passed to ApiRequest, such as "dentistDates".
     */
    public interface ApiListener {
        void onApiError(String action, String message);

        void onApiDone(String action, String response);
    }

    private class ApiRequest implements Runnable {
        private HashMap<String, String> postDataParams = new HashMap<>();
        private String api = "";

        public ApiRequest(String api) {
            this.api = api;
        }

        public void addParam(String key, String value) {
            postDataParams.put(key, value);
        }

        @Override
        public void run() {
            try {
                // The action name goes in the query string and the parameters go in the body. The
                // base address comes from the hospitalfinal.server system property, with a
                // built-in default when it is unset.
                String result = performPostCall(System.getProperty("hospitalfinal.server", "http://203.0.113.10") + "/api.aspx?api=" + api, postDataParams);
                // Locking on the outer Api means callbacks from concurrent requests never overlap.
                // The listener is read at callback time, so the one set most recently receives the
                // result.
                synchronized (Api.this) {
                    listener.onApiDone(api, result);
                }
            } catch (IOException e) {
                // Only IOException, which includes malformed-URL and timeout errors, becomes
                // onApiError. The message passed to the listener is always this fixed text.
                synchronized (Api.this) {
                    listener.onApiError(api, "ارتباط با سرور امکان پذیر نمی باشد");
                }
            }
        }

        private String performPostCall(String requestURL, HashMap<String, String> postDataParams) throws IOException {
            String response = "";

            URL url;
            url = new URL(requestURL);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Both the connect wait and the read wait are limited to 15 seconds. Exceeding either
            // throws an IOException, which run() reports through onApiError.
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(getPostDataString(postDataParams));

            writer.flush();
            writer.close();
            os.close();
            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                // Lines are joined without separators, so line breaks in the response body are
                // dropped.
                while ((line = br.readLine()) != null) {
                    response += line;
                }
            } else {
                // A non-200 status is not reported as an error here; the caller receives an empty
                // string instead.
                response = "";

            }
            return response;
        }

        /**
         * Example: {depIndex=5} becomes "depIndex=5". With several entries they are joined by "&"
         * in HashMap iteration order, not the order addParam was called. An empty map gives an
         * empty body.
         */
        private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
            StringBuilder result = new StringBuilder();
            boolean first = true;
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (first)
                    first = false;
                else
                    result.append("&");

                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }

            return result.toString();
        }
    }
}
