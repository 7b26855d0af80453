/*
 * Sends GET and POST requests through Apache HttpClient and returns each response body as a
 * string. Every public request method builds an HttpGet or HttpPost and hands it to entrance. The
 * request may carry a form or JSON body, or query parameters appended to the URL. entrance applies
 * the stored content type and headers, runs the request on a new client and decodes the body with
 * the charset named in its Content-Type. Headers and content type are instance state, set through
 * the chaining setters and reused by every later request on that instance. The static upper-case
 * methods use a fresh instance, so they send neither.
 */
package cn.evnoto.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

/**
 * <p>定义一个简单的基于Apache HTTP 封装类 "NSimpleHttp"</p>
 */

@SuppressWarnings("unused")
public class NSimpleHttp {
    /**
     * Extra headers added to every request; the list only grows, and duplicates are sent as given.
     */
    private List<Header> headers = new ArrayList<>();
    /**
     * When non-null, set as the request's Content-Type header before the stored headers are added.
     */
    private String contentType;

    public String post (String url) throws NSimpleHttpException {
        return entrance(new HttpPost(url));
    }

    public String post (String url, Map<String, String> params) throws NSimpleHttpException {
        HttpPost post = new HttpPost(url);
        post.setEntity(urlEncodedFormEntity(params));
        return entrance(post);
    }

    /**
     * The JSON string is sent as is with the application/json content type; it is not parsed or
     * checked.
     */
    public String post (String url, String json) throws NSimpleHttpException {
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        return entrance(post);
    }

    public String get (String url) throws NSimpleHttpException {
        return entrance(new HttpGet(url));
    }
    public String get (String url, Map<String, String> params) throws NSimpleHttpException {
        return get(joinUrlParams(url, params));
    }

    private @NotNull @Contract("_ -> new") UrlEncodedFormEntity urlEncodedFormEntity (@NotNull Map<String, String> params) throws NSimpleHttpException {
        UrlEncodedFormEntity entity;
        try {
            List<NameValuePair> pairs = new ArrayList<>();
            // Pairs follow the map's iteration order, which sets the field order in the encoded
            // body.
            params.forEach((k, v) -> pairs.add(new BasicNameValuePair(k, v)));

            // An unsupported charset name surfaces here and is wrapped as NSimpleHttpException.
            entity = new UrlEncodedFormEntity(pairs, "utf-8");

            // Replaces the content type the entity built, so the header carries no charset
            // parameter.
            entity.setContentType("application/x-www-form-urlencoded");
            return entity;
        } catch (UnsupportedEncodingException e) {
            throw new NSimpleHttpException(e);
        }
    }

    private @NotNull String joinUrlParams (String url, @NotNull Map<String, String> params) {
        StringBuilder builder = new StringBuilder(url);
        // Picks '&' if the URL already has a query, otherwise '?'.
        builder.append(url.contains("?") ? "&" : "?");
        params.forEach((k, v) -> {
            builder.append(URLEncodedUtils.format(Collections.singletonList(new BasicNameValuePair(k, v)), "utf-8")).append("&");
        });
        return builder.toString();
    }

    private @NotNull String entrance (HttpUriRequest request) throws NSimpleHttpException {
        // A Content-Type header in the stored list is added next to this one, not in its place.
        if (contentType != null)
            request.setHeader("Content-Type", contentType);
        headers.forEach(request::addHeader);

        String res;
        try {
            // A new client is built for each request and closed after the body is read.
            CloseableHttpClient client = HttpClientBuilder.create().build();
            // Only the entity is kept, so the status code is not checked and any body is returned.
            HttpEntity entity = client.execute(request).getEntity();
            // A response with no body yields an empty string.
            if (entity == null) entity = new StringEntity("");
            String charset = analyzeCharset(entity.getContentType());
            InputStream in = entity.getContent();

            res = content(in, charset);

            in.close();
            client.close();
        } catch (Exception e) {
            throw new NSimpleHttpException(e);
        }

        return res;
    }

    private @NotNull String content (InputStream in, String charset) throws IOException {
        InputStreamReader reader = new InputStreamReader(in, charset);
        char[] data = new char[128];
        StringBuilder builder = new StringBuilder();
        int len = 0;
        // Reads 128-character chunks until read returns -1.
        while (0 < (len = reader.read(data))) {
            builder.append(data, 0, len);
        }
        reader.close();
        return builder.toString();
    }

    /**
     * Chainable; the header goes on all later requests from this instance.
     */
    public NSimpleHttp addHeader (Header header){
        headers.add(header);
        return this;
    }
    public NSimpleHttp addHeaders (List<Header> header){
        headers.addAll(header);
        return this;
    }
    /**
     * Chainable; null stops entrance from setting a Content-Type header.
     */
    public NSimpleHttp setContentType (String contentType){
        this.contentType = contentType;
        return this;
    }

    /**
     * Takes the charset parameter from a Content-Type value: "text/html; charset=GBK" gives "GBK",
     * while a missing header or no match gives utf-8.
     */
    private @NotNull String analyzeCharset(Header header) {
        if (header == null) return "utf-8";
        String contentType = header.getValue();
        // The captured name allows only word characters and hyphens, so a quoted value such as
        // charset="x" does not match.
        Pattern pattern = Pattern.compile("^.*charset=([\\w-]+)\"?.*$");
        Matcher matcher = pattern.matcher(contentType);
        String charSetStr = "utf-8";
        if (matcher.matches()) {
            charSetStr = matcher.group(1);
        }
        return charSetStr;
    }

    /**
     * Static shortcuts each create a new instance, so no headers or content type can be set.
     */
    public static String POST (String url) throws NSimpleHttpException {
        return new NSimpleHttp().post(url);
    }
    public static String POST (String url, Map<String, String> params) throws NSimpleHttpException {
        return new NSimpleHttp().post(url, params);
    }
    public static String POST (String url, String json) throws NSimpleHttpException {
        return new NSimpleHttp().post(url, json);
    }
    public static String GET (String url) throws NSimpleHttpException {
        return new NSimpleHttp().get(url);
    }
    public static String GET (String url, Map<String, String> params) throws NSimpleHttpException {
        return new NSimpleHttp().get(url, params);
    }
}
