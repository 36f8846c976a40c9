/*
 * Static helpers that perform one HTTP request and return the response body as text. Every
 * overload funnels into getStringResponse(URL, entity, username, password): String URLs are parsed
 * first, a null entity selects GET instead of POST, and null credentials mean no authentication. A
 * new client is built for each call and closed afterwards. The result is the body of a 2xx
 * response; other statuses and protocol or I/O errors are logged and yield null.
 */
package at.wellaza.homer.connector.ifttt.maker.util;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class HttpUtil {

    private final static Logger log = Logger.getLogger(HttpUtil.class);

    public static String getStringResponse(String url) {
        return getStringResponse(url, null, null, null);
    }

    public static String getStringResponse(String url, AbstractHttpEntity postEntity) {
        return getStringResponse(url, postEntity, null, null);
    }

    public static String getStringResponse(URL url) {
        return getStringResponse(url, null, null, null);
    }

    public static String getStringResponse(URL url, AbstractHttpEntity postEntity) {
        return getStringResponse(url, postEntity, null, null);
    }

    public static String getStringResponse(String url, String username, String password) {
        return getStringResponse(url, null, username, password);
    }

    /**
     * A malformed URL string is logged and yields null without sending any request.
     */
    public static String getStringResponse(String url, AbstractHttpEntity postEntity, String username, String password) {
        try {
            return getStringResponse(new URL(url), postEntity, username, password);
        }
        catch (MalformedURLException ex) {
            log.error("Error", ex);
        }
        return null;
    }

    public static String getStringResponse(URL url, String username, String password) {
        return getStringResponse(url, null, username, password);
    }

    public static String getStringResponse(URL url, AbstractHttpEntity postEntity, String username, String password) {

        // Scheme, host and port go into httpHost, and the request built below carries only the URL
        // path.
        HttpHost httpHost = new HttpHost(url.getHost(), url.getPort(), url.getProtocol());
        CloseableHttpClient httpclient;

        // Credentials apply only when username is non-empty and password is non-null. Both are
        // trimmed and scoped to this host and port for any realm.
        if (username != null && !username.isEmpty() && password != null) {
            // Use authentication if provided
            CredentialsProvider credsProvider = new BasicCredentialsProvider();
            credsProvider.setCredentials(new AuthScope(httpHost.getHostName(), httpHost.getPort(), AuthScope.ANY_REALM), new UsernamePasswordCredentials(
                    username.trim(), password.trim()));
            httpclient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider).build();
        }
        else {
            // Without authentication
            httpclient = HttpClients.createDefault();
        }

        String result = null;
        try {
            HttpRequest request;
            // No entity means GET; any entity, even an empty one, makes a POST with that body.
            if (postEntity == null) {
                request = new HttpGet(url.getPath());
            }
            else {
                HttpPost httpPost = new HttpPost(url.getPath());
                httpPost.setEntity(postEntity);
                request = httpPost;
            }
            ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
                @Override
                public String handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
                    int status = response.getStatusLine().getStatusCode();
                    // Only a 2xx status yields text, and even then null if the response has no
                    // entity. A 401 gets its own log line, every other status is logged with its
                    // reason phrase, and all of them return null.
                    if (status >= 200 && status < 300) {
                        HttpEntity entity = response.getEntity();
                        return entity != null ? EntityUtils.toString(entity) : null;
                    }
                    else {
                        if (status == 401) {
                            log.error("Server reported an authorization error (Code 401)");
                        }
                        else {
                            log.error("Invalid reponse status code: " + status + ", " + response.getStatusLine().getReasonPhrase());
                        }
                        return null;
                    }
                }
            };
            // If execute throws, result stays null and the matching catch below logs the error.
            result = httpclient.execute(httpHost, request, responseHandler);
        }
        catch (ClientProtocolException ex) {
            log.error("Error", ex);
        }
        catch (IOException ex) {
            log.error("Error", ex);
        }
        finally {
            // Closing always runs; a failure here is swallowed, so the result already obtained is
            // still returned.
            try {
                httpclient.close();
            }
            catch (IOException ex) {
            }
        }
        return result;
    }
}
