/*
 * Manages custom service checks and alert contact groups on a monitoring server over HTTP, sending
 * and receiving JSON through Gson. Each public operation builds a Path from a resource root plus
 * space, appliance and component values, and sometimes more. It then calls httpStatusResponse or
 * httpEntityResponse, which go through executeRequest, createRequest and getCsrfToken. CSRF tokens
 * are fetched with a HEAD request and cached per resource root in a map that all calls share; a
 * 403 with the token-required reason drops the cached token and retries once. Results come back as
 * MonitoringResponse objects carrying the HTTP status, an optional entity and an error message,
 * with status -1 for I/O or JSON failures.
 */
package com.sap.core.monitoring.web.client;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.sap.core.monitoring.web.common.CustomChecksInfo;
import com.sap.core.monitoring.web.common.CustomGroupInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.log4j.Logger;

public class MonitoringBasicAuthClient {

    private static final Logger LOG = Logger.getLogger(MonitoringBasicAuthClient.class);

    private static final String UTF_8 = "UTF-8";

    private static final String CSRF_TOKEN_HEADER_NAME = "X-CSRF-TOKEN";

    private static final String CSRF_TOKEN_HEADER_FETCH_VALUE = "Fetch";

    /**
     * The reason phrase of a 403 is compared with this whole string, "X-CSRF-TOKEN: Required", by
     * exact equality, so any other wording is not treated as a token rejection.
     */
    private static final String CSRF_TOKEN_REQUIRED = CSRF_TOKEN_HEADER_NAME + ":" + " Required";

    private static final int STATUS_OK = 200;

    private static final int STATUS_CREATED = 201;

    private static final int STATUS_FORBIDDEN = 403;

    /**
     * Used both for token fetches and for the real requests; close() shuts down its connection
     * manager and sets this field to null.
     */
    private HttpClient client;
    private final URL monitoringSei;

    /**
     * Resource roots are resolved against monitoringSei with java.net.URL relative resolution, so
     * a base URL without a trailing slash loses its last path segment.
     */
    private String customServicePath = "monitoring/service";
    private String customContactPath = "alerting/contact";

    /**
     * Keyed by resource root rather than by full request path, so every request under
     * customServicePath shares one token. An entry is removed only when the server rejects the
     * token.
     */
    private final Map<String, String> csrfTokens = new HashMap<String, String>();

    /**
     * Constructs a service client for accessing the monitoring web-services with basic authentication.
     * 
     * @param httpClient
     *            the http client to be used.
     * @param seiUrl
     *            the target server URL.
     */
    public MonitoringBasicAuthClient(HttpClient httpClient, URL seiUrl) {
        this.client = httpClient;
        this.monitoringSei = seiUrl;
    }

    /**
     * Changing a root changes the cache key for later requests; a token cached under the old root
     * stays in the map.
     */
    public void setCustomServicePath(String resourcePath) {
        customServicePath = resourcePath;
    }

    public void setCustomContactPath(String resourcePath) {
        customContactPath = resourcePath;
    }

    /**
     * PUT with checkInfo serialized to JSON; with the default root and space "s", appliance "a",
     * component "c", the path is "monitoring/service/s/a/c/".
     */
    public MonitoringResponse<?> addCustomServiceConfiguration(CustomChecksInfo checkInfo) {
        String space = checkInfo.getSpace();
        String appliance = checkInfo.getAppliance();
        String component = checkInfo.getComponent();
        Path path = new Path(customServicePath, space, appliance, component);
        return httpStatusResponse(path, RequestMethod.PUT, checkInfo);
    }

    /**
     * Same path as the add call, but sent as POST.
     */
    public MonitoringResponse<?> updateCustomServiceConfiguration(CustomChecksInfo checkInfo) {
        String space = checkInfo.getSpace();
        String appliance = checkInfo.getAppliance();
        String component = checkInfo.getComponent();
        Path path = new Path(customServicePath, space, appliance, component);
        return httpStatusResponse(path, RequestMethod.POST, checkInfo);
    }

    /**
     * The path also carries service template and service name, each becoming "_null" when unset.
     * The server's array is returned unfiltered.
     */
    public MonitoringResponse<CustomChecksInfo[]> listCustomServiceConfigurationRecursively(CustomChecksInfo checkInfo) {
        String space = checkInfo.getSpace();
        String appliance = checkInfo.getAppliance();
        String component = checkInfo.getComponent();
        String serviceTemplate = checkInfo.getServiceTemplate();
        String serviceName = checkInfo.getServiceName();
        Path path = new Path(customServicePath, space, appliance, component, serviceTemplate, serviceName);
        return httpEntityResponse(path, RequestMethod.GET, CustomChecksInfo[].class);
    }

    /**
     * Filtering happens only on status 200, so a 201 or an error passes through unchanged. Only
     * space, appliance and component are compared; template and name are not.
     */
    public MonitoringResponse<CustomChecksInfo[]> listCustomServiceConfiguration(CustomChecksInfo checkInfo) {
        MonitoringResponse<CustomChecksInfo[]> response = listCustomServiceConfigurationRecursively(checkInfo);
        if (response.getStatus() == STATUS_OK) {
            CustomChecksInfo[] customChecks = response.getEntity();
            CustomChecksInfo[] filteredChecks = filterCustomChecks(customChecks, checkInfo);
            response.setEntity(filteredChecks);
        }
        return response;
    }

    /**
     * DELETE sends no body; the five path values identify the single check to remove.
     */
    public MonitoringResponse<?> deleteCustomServiceConfiguration(CustomChecksInfo checkInfo) {
        String space = checkInfo.getSpace();
        String appliance = checkInfo.getAppliance();
        String component = checkInfo.getComponent();
        String template = checkInfo.getServiceTemplate();
        String serviceName = checkInfo.getServiceName();
        Path path = new Path(customServicePath, space, appliance, component, template, serviceName);
        return httpStatusResponse(path, RequestMethod.DELETE);
    }

    public MonitoringResponse<?> addContactConfiguration(CustomGroupInfo groupInfo) {
        String space = groupInfo.getSpace();
        String appliance = groupInfo.getAppliance();
        String component = groupInfo.getComponent();
        Path path = new Path(customContactPath, space, appliance, component);
        return httpStatusResponse(path, RequestMethod.PUT, groupInfo);
    }

    public MonitoringResponse<?> updateContactConfiguration(CustomGroupInfo groupInfo) {
        String space = groupInfo.getSpace();
        String appliance = groupInfo.getAppliance();
        String component = groupInfo.getComponent();
        Path path = new Path(customContactPath, space, appliance, component);
        return httpStatusResponse(path, RequestMethod.POST, groupInfo);
    }

    /**
     * Unlike the service listing, the path stops at component; the contact group is not part of
     * it.
     */
    public MonitoringResponse<CustomGroupInfo[]> listContactConfigurationRecursively(CustomGroupInfo groupInfo) {
        String space = groupInfo.getSpace();
        String appliance = groupInfo.getAppliance();
        String component = groupInfo.getComponent();
        Path path = new Path(customContactPath, space, appliance, component);
        return httpEntityResponse(path, RequestMethod.GET, CustomGroupInfo[].class);
    }

    /**
     * As with service checks, results are narrowed to exact space, appliance and component matches
     * only when the status is 200.
     */
    public MonitoringResponse<CustomGroupInfo[]> listContactConfiguration(CustomGroupInfo groupInfo) {
        MonitoringResponse<CustomGroupInfo[]> response = listContactConfigurationRecursively(groupInfo);
        if (response.getStatus() == STATUS_OK) {
            CustomGroupInfo[] contacts = response.getEntity();
            CustomGroupInfo[] filteredContacts = filterContactConfigurations(contacts, groupInfo);
            response.setEntity(filteredContacts);
        }
        return response;
    }

    /**
     * The contact group is appended as a fourth segment after component to address a single group.
     */
    public MonitoringResponse<?> deleteContactConfiguration(CustomGroupInfo groupInfo) {
        String space = groupInfo.getSpace();
        String appliance = groupInfo.getAppliance();
        String component = groupInfo.getComponent();
        String contact = groupInfo.getContactGroup();
        Path path = new Path(customContactPath, space, appliance, component, contact);
        return httpStatusResponse(path, RequestMethod.DELETE);
    }

    /*
     * Basic HTTP request methods
     */

    public HttpUriRequest createRequest(Path path, RequestMethod method, Object... body) throws IOException {
        // A body is serialized only when exactly one argument is passed; GET and DELETE callers
        // pass none, giving an empty varargs array and no entity.
        StringEntity entity = null;
        if (body != null && body.length == 1) {
            Gson gson = new Gson();
            String json = gson.toJson(body[0]);
            entity = new StringEntity(json, UTF_8);
            entity.setContentType("application/json");
        }

        // Relative resolution against the base URL; getPath already URL-encodes each element.
        URL requestUrl = new URL(monitoringSei, path.getPath());

        HttpUriRequest uriRequest = null;
        switch (method) {
        case POST:
            HttpPost httpPost = new HttpPost(requestUrl.toString());
            if (entity != null) {
                httpPost.setEntity(entity);
            }
            uriRequest = httpPost;
            break;
        case PUT:
            HttpPut httpPut = new HttpPut(requestUrl.toString());
            if (entity != null) {
                httpPut.setEntity(entity);
            }
            uriRequest = httpPut;
            break;
        case GET:
            uriRequest = new HttpGet(requestUrl.toString());
            break;
        case DELETE:
            uriRequest = new HttpDelete(requestUrl.toString());
            break;
        default:
            // do nothing
            break;
        }

        // The token lookup may send a HEAD request first. When the server supplies no token,
        // getCsrfToken returns null and that value is passed to addHeader unchanged.
        if (uriRequest != null) {
            String csrfToken = getCsrfToken(path.getServiceEndpoint(), client);
            uriRequest.addHeader(CSRF_TOKEN_HEADER_NAME, csrfToken);
        }

        return uriRequest;
    }

    /**
     * Executes an HTTP request with a request entity and discard the response entity.
     * 
     * @param path
     *            the web path.
     * @param method
     *            the HTTP method of the request.
     * @param body
     *            the request entity of the HTTP request.
     * @return the response of the HTTP request.
     */
    public MonitoringResponse<?> httpStatusResponse(Path path, RequestMethod method, Object... body) {
        // Any response body is discarded; getStatusResponse drains and closes it. An IOException
        // from building or sending the request becomes a status -1 response carrying the exception
        // message.
        try {
            HttpResponse response = executeRequest(path, method, body);
            return getStatusResponse(response);
        } catch (IOException e) {
            return getErrorResponse(e);
        }
    }

    /**
     * Executes an HTTP request with or without a request entity and return the response deserialized with GSON as an instance of the response
     * object class.
     * 
     * @param path
     *            the web path.
     * @param method
     *            the HTTP method of the request.
     * @param responseObjectClass
     *            the expected response entity class
     * @return the response of the HTTP request.
     */
    public <T> MonitoringResponse<T> httpEntityResponse(Path path, RequestMethod method, Class<T> responseObjectClass) {
        // Declared outside the try so the JSON error handler can still drain and close the
        // response.
        HttpResponse response = null;
        try {
            response = executeRequest(path, method);

            int statusCode = response.getStatusLine().getStatusCode();
            // Only 200 and 201 are parsed; any other status yields a response with that status,
            // the errorMessage header if present, and no entity.
            if (!(statusCode == STATUS_OK || statusCode == STATUS_CREATED)) {
                return getErrorResponse(response);
            }

            InputStream content = response.getEntity().getContent();

            Reader responseReader = new InputStreamReader(content, UTF_8);
            Gson gson = new Gson();
            // Gson reads directly from the stream. getEntityResponse then drains and closes
            // whatever is left; a body that is not valid JSON is drained and closed here.
            T jsonObject = gson.fromJson(responseReader, responseObjectClass);
            return getEntityResponse(response, jsonObject);
        } catch (JsonSyntaxException e) {
            readAndCloseResponse(response);
            return getErrorResponse(e);
        } catch (IOException e) {
            return getErrorResponse(e);
        }
    }

    private HttpResponse executeRequest(Path path, RequestMethod method, Object... body) throws IOException {
        HttpUriRequest request = createRequest(path, method, body);
        HttpResponse response = client.execute(request);

        StatusLine statusLine = response.getStatusLine();
        // A 403 whose reason phrase is exactly "X-CSRF-TOKEN: Required" means the cached token for
        // this endpoint is no longer accepted. The refused response is read and closed so that its
        // connection goes back to the pool, the token is dropped so createRequest fetches a fresh
        // one, and the request is sent once more. The second response is returned whatever its
        // status, so there is never a third attempt.
        if (statusLine.getStatusCode() == STATUS_FORBIDDEN && CSRF_TOKEN_REQUIRED.equals(statusLine.getReasonPhrase())) {
            readAndCloseResponse(response);
            csrfTokens.remove(path.getServiceEndpoint());
            request = createRequest(path, method, body);
            response = client.execute(request);
        }
        return response;
    }

    /**
     * The entity type is String, but no entity is ever set; only status and error message are
     * filled. The finally block drains the body even if reading the status line throws.
     */
    public MonitoringResponse<?> getStatusResponse(HttpResponse response) {
        try {
            MonitoringResponse<String> statusResponse = new MonitoringResponse<String>();
            statusResponse.setStatus(response.getStatusLine().getStatusCode());
            setErrorMessage(response, statusResponse);
            return statusResponse;
        } finally {
            readAndCloseResponse(response);
        }
    }

    /**
     * Same as getStatusResponse but generic, so httpEntityResponse can return it as
     * MonitoringResponse<T> for non-success statuses.
     */
    public <T> MonitoringResponse<T> getErrorResponse(HttpResponse response) {
        try {
            MonitoringResponse<T> statusResponse = new MonitoringResponse<T>();
            statusResponse.setStatus(response.getStatusLine().getStatusCode());
            setErrorMessage(response, statusResponse);
            return statusResponse;
        } finally {
            readAndCloseResponse(response);
        }
    }

    /**
     * Reads only the first header named "errorMessage"; when it is absent, the response's error
     * message is left as it was.
     */
    private void setErrorMessage(HttpResponse response, MonitoringResponse<?> statusResponse) {
        Header errorHeader = response.getFirstHeader("errorMessage");
        if (null != errorHeader) {
            statusResponse.setErrorMessage(errorHeader.getValue());
        }
    }

    /**
     * -1 is not an HTTP status, so callers can tell a transport or parse failure from a server
     * answer. Throwable.getMessage may be null.
     */
    public <T> MonitoringResponse<T> getErrorResponse(Throwable t) {
        MonitoringResponse<T> errorResponse = new MonitoringResponse<T>();
        errorResponse.setStatus(-1);
        errorResponse.setErrorMessage(t.getMessage());
        return errorResponse;
    }

    /**
     * Called after Gson has consumed what it needs; the finally block drains any bytes left and
     * closes the stream.
     */
    public <T> MonitoringResponse<T> getEntityResponse(HttpResponse response, T entityObject) {
        try {
            MonitoringResponse<T> statusResponse = new MonitoringResponse<T>();
            statusResponse.setStatus(response.getStatusLine().getStatusCode());
            statusResponse.setEntity(entityObject);
            setErrorMessage(response, statusResponse);
            return statusResponse;
        } finally {
            readAndCloseResponse(response);
        }
    }

    /**
     * Reading the body to the end before closing lets the HttpClient connection manager reuse the
     * connection. Read errors are swallowed, and close errors are only logged.
     */
    private void readAndCloseResponse(HttpResponse response) {
        if (response == null) {
            return;
        }
        HttpEntity entity = response.getEntity();
        if (entity != null) {
            InputStream instream = null;
            try {
                instream = entity.getContent();
                // The buffer contents are thrown away; only reaching end of stream matters.
                byte[] buff = new byte[4096];
                while (instream.read(buff) != -1/* read out entire response */) {
                    // not relevant
                }
            } catch (IOException e) {
                // not relevant
            } finally {
                try {
                    if (instream != null) {
                        instream.close();
                    }
                } catch (IOException e) {
                    LOG.warn("Failed to close stream", e);
                }
            }
        }
    }

    /**
     * Shuts down the connection manager of the HttpClient passed to the constructor, which affects
     * any other code using that client. A second call does nothing because the field is then null.
     */
    public void close() {
        if (client != null) {
            client.getConnectionManager().shutdown();
            client = null;
        }
    }

    /**
     * The argument is a resource root used as the cache key, not a full request path. A cache hit
     * returns the token without any network call.
     */
    private String getCsrfToken(String path, HttpClient httpClient) throws IOException {
        String csrfToken = csrfTokens.get(path);
        if (csrfToken != null) {
            return csrfToken;
        }
        String uri = new URL(monitoringSei, path).toString();
        HttpHead httpHead = new HttpHead(uri);
        // The "Fetch" header value asks the server to return a token in the X-CSRF-TOKEN response
        // header.
        httpHead.addHeader(CSRF_TOKEN_HEADER_NAME, CSRF_TOKEN_HEADER_FETCH_VALUE);
        HttpResponse response = null;
        try {
            response = httpClient.execute(httpHead);
            // When no token header comes back, a warning is logged, nothing is cached and null is
            // returned, so the next request tries the HEAD again.
            if (!response.containsHeader(CSRF_TOKEN_HEADER_NAME)) {
                LOG.warn("Could not obtain X-CSRF-TOKEN");
            } else {
                csrfToken = response.getFirstHeader(CSRF_TOKEN_HEADER_NAME).getValue();
                csrfTokens.put(path, csrfToken);
            }
        } finally {
            // If execute throws, response stays null and the IOException propagates to the caller
            // after this block.
            if (response != null) {
                readAndCloseResponse(response);
            }
        }
        return csrfToken;
    }

    /*
     * Building service paths
     */

    static class Path {
        private static final String UTF_8 = "UTF-8";

        private static final char PATH_SEPARATOR = '/';

        /**
         * Null elements become this placeholder, so the segment count and positions stay fixed.
         */
        private static final String MISSING_VALUE = "_null";

        private final String serviceEndpoint;
        /**
         * Positional segments after the endpoint; order matters, for example space, appliance,
         * component, template, name.
         */
        private final String[] elements;

        public Path(String serviceEndpoint, String... elements) {
            this.serviceEndpoint = serviceEndpoint;
            this.elements = elements;
        }

        public String getServiceEndpoint() {
            return serviceEndpoint;
        }

        /**
         * Example: Path("monitoring/service", "my space", null) gives
         * "monitoring/service/my+space/_null/". The result always ends with a slash, even with no
         * elements.
         */
        public String getPath() {
            StringBuilder pathBuilder = new StringBuilder(serviceEndpoint);
            pathBuilder.append(PATH_SEPARATOR);
            if (elements != null) {
                for (String element : elements) {
                    // URLEncoder applies form encoding, so a space becomes "+" and a "/" inside an
                    // element becomes "%2F" instead of splitting the segment.
                    element = (element == null) ? MISSING_VALUE : encode(element);
                    pathBuilder.append(element);
                    pathBuilder.append(PATH_SEPARATOR);
                }
            }
            return pathBuilder.toString();
        }

        /**
         * If the encoding is reported as unsupported, the input is returned unencoded after a
         * warning.
         */
        private String encode(String string) {
            try {
                string = URLEncoder.encode(string, UTF_8);
            } catch (UnsupportedEncodingException e) {
                LOG.warn("Could not encode string " + string + " using encoding " + UTF_8, e);
            }
            return string;
        }

    }

    private static enum RequestMethod {
        POST, PUT, GET, DELETE
    }

    /*
     * Response filtering
     */

    public static CustomChecksInfo[] filterCustomChecks(CustomChecksInfo[] customChecks, CustomChecksInfo filter) {
        List<CustomChecksInfo> filtered = new ArrayList<CustomChecksInfo>();
        if (customChecks != null && customChecks.length > 0) {
            for (CustomChecksInfo check : customChecks) {
                if (equalOrBothNull(check.getSpace(), filter.getSpace()) && equalOrBothNull(check.getAppliance(), filter.getAppliance())
                        && equalOrBothNull(check.getComponent(), filter.getComponent())) {
                    filtered.add(check);
                }
            }
        }
        return filtered.toArray(new CustomChecksInfo[0]);
    }

    /**
     * Null-aware equality: two nulls are equal, null against a non-null value is not, otherwise
     * String.equals decides.
     */
    public static boolean equalOrBothNull(String str1, String str2) {
        if (str1 == null && str2 == null) {
            return true;
        } else if (str1 == null) {
            return false;
        } else if (str2 == null) {
            return false;
        } else {
            return str1.equals(str2);
        }
    }

    /**
     * Same matching rule as for checks; the contact group field is not compared, so every group
     * under the matching component is kept.
     */
    public static CustomGroupInfo[] filterContactConfigurations(CustomGroupInfo[] contacts, CustomGroupInfo filter) {
        List<CustomGroupInfo> filtered = new ArrayList<CustomGroupInfo>();
        if (contacts != null && contacts.length > 0) {
            for (CustomGroupInfo contact : contacts) {
                if (equalOrBothNull(contact.getSpace(), filter.getSpace()) && equalOrBothNull(contact.getAppliance(), filter.getAppliance())
                        && equalOrBothNull(contact.getComponent(), filter.getComponent())) {
                    filtered.add(contact);
                }
            }
        }
        return filtered.toArray(new CustomGroupInfo[0]);
    }

}
