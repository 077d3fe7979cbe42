/*
 * Sends a JSON string by HTTP POST through one shared JDK HttpClient and returns the response body
 * text whatever the status code; I/O failures and interrupts come out as KDBizException.
 */
package kd.fi.arapcommon.business.piaozone.kingdee;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import kd.bos.exception.KDBizException;

/**
 * 发票云 HTTP 调用
 */
public class HttpServiceHelper {

    /**
     * One client is reused for every call, and its 10-second limit applies only to setting up the
     * connection.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    /**
     * 以 JSON 体 POST，返回原始响应体
     */
    public String doPost_returnOriginResponse(String url, String json) {
        // The 30-second request timeout bounds the wait for a response; when it runs out, the JDK
        // throws HttpTimeoutException, an IOException, which is caught below.
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30))
                .header("Content-Type", "application/json;charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8)).build();
        try {
            return CLIENT.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
        } catch (IOException e) {
            throw new KDBizException("invoice cloud request failed: " + e.getMessage());
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the exception is thrown, so code further up
            // can still see that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new KDBizException("invoice cloud request interrupted");
        }
    }
}
