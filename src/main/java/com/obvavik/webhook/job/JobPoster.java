package com.obvavik.webhook.job;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.db.model.Webhook;
import com.obvavik.webhook.event.Event;
import com.obvavik.webhook.manager.WebhookManager;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Base64;
import java.util.Collection;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Post a job to the webhook
 */
public final class JobPoster {

  private static final Logger LOGGER = LoggerFactory.getLogger(JobPoster.class);

  private static final SecureRandom SECURE_RANDOM = new SecureRandom();

  /**
   * Header used for ping secret.
   */
  private static final String PING_HEADER = "X-PS-Secret";

  /**
   * Header used for body signature.
   */
  private static final String SIGNATURE_HEADER = "X-PS-Signature";

  /**
   * Algorithm used to generate an HMAC signature.
   */
  private static final String SIGNATURE_ALGORITHM = "HmacSHA256";

  /**
   * Timeout in seconds for POST requests.
   */
  private static final int REQUEST_TIMEOUT_SECONDS = 30;

  /**
   * Timeout in seconds for server connection.
   */
  private static final int CONNECTION_TIMEOUT_SECONDS = 10;

  /**
   * The HTTP client for secure requests.
   */
  private static @Nullable HttpClient secureHttpClient = null;

  /**
   * The HTTP client for insecure requests.
   */
  private static @Nullable HttpClient insecureHttpClient = null;

  /**
   * Error message when posting the job.
   */
  private @Nullable String errorMessage = null;

  /**
   * Creates a new JobPoster.
   */
  public JobPoster() {}

  /**
   * @return the error message
   */
  public @Nullable String getErrorMessage() {
    return this.errorMessage;
  }

  /**
   * Post the events to the webhook.
   *
   * @param webhook The webhook
   * @param events The events to send
   *
   * @return whether the request has been processed successfully.
   */
  public boolean post(Webhook webhook, Collection<Event> events) {
    this.errorMessage = null;
    try {
      HttpClient client = webhook.allowsInsecureSSL() ? getInsecureHttpClient() : getSecureHttpClient();

      // Is it a ping event? If so handle things differently
      boolean isPing = events.stream().anyMatch(Event::isPing);

      byte[] bodyBytes;
      try (ByteArrayOutputStream output = new ByteArrayOutputStream();) {
        writeEvents(webhook, events, output);
        bodyBytes = output.toByteArray();
      }

      // Create the HTTP request
      HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
          .uri(URI.create(webhook.getURL()))
          .timeout(Duration.ofSeconds(REQUEST_TIMEOUT_SECONDS))
          .header("Content-Type", webhook.getFormat().mediatype() + "; charset=UTF-8")
          .POST(HttpRequest.BodyPublishers.ofByteArray(bodyBytes));

      // Add ping secret if required
      String pingSecret = null;
      if (isPing) {
        byte[] randomBytes = new byte[5];
        SECURE_RANDOM.nextBytes(randomBytes);
        pingSecret = HexFormat.of().formatHex(randomBytes);
        requestBuilder.header(PING_HEADER, pingSecret);
      }

      // Sign the body if the client has a webhook secret
      String secret = webhook.getClient().getWebhookSecret();
      if (secret != null && !secret.isEmpty()) {
        byte[] signature = generateSignature(secret, bodyBytes);
        if (signature != null) {
          requestBuilder.header(SIGNATURE_HEADER, Base64.getEncoder().encodeToString(signature));
        }
      }

      HttpRequest request = requestBuilder.build();
      HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

      return handlePostResponse(webhook, response, pingSecret);
    } catch (IOException | InterruptedException ex) {
      if (ex instanceof InterruptedException) {
        Thread.currentThread().interrupt();
      }
      LOGGER.warn("Error \"{}\" when posting job to webhook {} on URL {}", ex.getMessage(), webhook.getId(), webhook.getURL());
      this.errorMessage = "Failed to post to webhook (" + (ex.getMessage() == null ? "unknown error" : ex.getMessage()) + ")";
    }
    return false;
  }

  /**
   * Handle the response from the webhook.
   *
   * @param webhook The webhook
   * @param response The response
   * @param pingSecret The ping secret, or {@code null} if not a ping.
   *
   * @return whether the request has been handled successfully.
   */
  private boolean handlePostResponse(Webhook webhook, HttpResponse<String> response, @Nullable String pingSecret) {
    int code = response.statusCode();
    if (code >= 200 && code < 300) {
      // 2xx are all 'success'
      handleSuccessfulResponse(webhook, response, pingSecret);
      return true;

    } else if ((code >= 300 && code < 400) || code == 410) {
      // 3xx are considered to be redirects
      // Update the status but do not retry
      // 410 is used to tell us that the webhook is gone. It's basically equivalent to a redirect
      // to nowhere.
      this.errorMessage = "Failed to post to webhook (HTTP code is " + code + ")";
      webhook.setStatus(Webhook.Status.UNREACHABLE);
      LOGGER.warn("Error {} when posting job to webhook {} on URL {}", code, webhook.getId(), webhook.getURL());
      return true;

    } else {
      // else this is considered a failure, we will try again later
      LOGGER.warn("Error {} when posting job to webhook {} on URL {}", code, webhook.getId(), webhook.getURL());
      this.errorMessage = "Failed to post to webhook (HTTP code is " + code + ")";
    }
    return false;
  }

  /**
   * Handle successful response from the webhook.
   *
   * @param webhook The webhook
   * @param response The response
   * @param pingSecret The ping secret, or {@code null} if not a ping.
   */
  private void handleSuccessfulResponse(Webhook webhook, HttpResponse<String> response, @Nullable String pingSecret) {

    // If we have a ping secret, we should compare it with the header we got back
    if (pingSecret != null) {
      String pingResponse = response.headers().firstValue(PING_HEADER).orElse(null);
      if (pingSecret.equals(pingResponse)) {
        webhook.setStatus(Webhook.Status.ACTIVE);
        WebhookManager.getInstance().addEventFilters(webhook);
      } else {
        this.errorMessage = pingResponse == null ? "Missing ping header" : "Invalid ping header";
        LOGGER.warn("Got wrong response from ping to webhook {} on URL {}: header was {} instead of {}",
            webhook.getId(), webhook.getURL(), pingResponse, pingSecret);
      }
    }

    // Reset status in case it was in warning status
    if (webhook.getStatus().equals(Webhook.Status.WARNING)) {
      webhook.setStatus(Webhook.Status.ACTIVE);
      WebhookManager.getInstance().addEventFilters(webhook);
    }
  }

  /**
   * Creates a secure HTTP client.
   *
   * @return the HTTP client
   */
  private static synchronized HttpClient getSecureHttpClient() {
    if (secureHttpClient == null) {
      secureHttpClient = HttpClient.newBuilder()
          .version(HttpClient.Version.HTTP_1_1) // Force HTTP/1.1
          .followRedirects(HttpClient.Redirect.NORMAL)
          .connectTimeout(Duration.ofSeconds(CONNECTION_TIMEOUT_SECONDS))
          .build();
    }
    return secureHttpClient;
  }

  /**
   * Creates an insecure HTTP client.
   *
   * @return the HTTP client
   */
  private static synchronized HttpClient getInsecureHttpClient() {
    if (insecureHttpClient == null) {
      try {
        // Create a trust manager that accepts everything
        TrustManager[] trustAllCerts = new TrustManager[] {
          new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {}

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {}

            @Override
            public X509Certificate[] getAcceptedIssuers() {
              return new X509Certificate[0];
            }
          }
        };

        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        sslContext.init(null, trustAllCerts, new SecureRandom());

        insecureHttpClient = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1) // Force HTTP/1.1
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(CONNECTION_TIMEOUT_SECONDS))
            .sslContext(sslContext)
            .build();
      } catch (KeyManagementException | NoSuchAlgorithmException ex) {
        LOGGER.error("Failed to create insecure HTTP client", ex);
        return getSecureHttpClient(); // Fallback to secure client
      }
    }

    return insecureHttpClient;
  }

  /**
   * Write the events to the output stream in the specified format
   *
   * @param webhook Reference to the webhook
   * @param events Collection of events to write
   * @param output Target output stream
   */
  private void writeEvents(Webhook webhook, Collection<Event> events, OutputStream output) {
    try (UniversalPrinter out = asUniversalPrinter(output, webhook.getFormat())) {
      String name = webhook.getName();
      out.startObject("webevents");
      out.startObject("webhook");
      out.field("id", webhook.getId().longValue());
      if (name != null) {
        out.field("name", name);
      }
      out.endObject();
      out.startCollection("webevents", OutputPrinter.CollectionOption.JSON_ONLY);
      for (Event event : events) {
        event.print(out, webhook);
      }
      out.endCollection();
      out.endObject();
      out.flush();
    };
  }

  /**
   * Converts an OutputStream into a UniversalPrinter.
   */
  private static UniversalPrinter asUniversalPrinter(OutputStream output, Webhook.Format format) {
    OutputType type = format == Webhook.Format.XML ? OutputType.XML : OutputType.JSON;
    return UniversalPrinter.newWriter(new BufferedWriter(new OutputStreamWriter(output, StandardCharsets.UTF_8)), type);
  }

  /**
   * Generate a signature for the request.
   *
   * <p>If we cannot generate a signature, no header is added
   *
   * @param secret The secret
   * @param content The content to generate the signature from
   *
   * @return The bytes for the signature, or {@code null} if there is an error generating the signature
   */
  private byte @Nullable [] generateSignature(String secret, byte[] content) {
    SecretKeySpec key = new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "AES");
    byte[] signed = null;

    try {
      Mac mac = Mac.getInstance(SIGNATURE_ALGORITHM);
      mac.init(key);
      signed = mac.doFinal(content);

    } catch (NoSuchAlgorithmException ex) {
      LOGGER.error("Invalid algorithm {}", SIGNATURE_ALGORITHM, ex);
    } catch (InvalidKeyException ex) {
      LOGGER.error("Invalid secret key", ex);
    }

    return signed;
  }

  /**
   * Shutdown the HTTP clients.
   */
  public static synchronized void shutdown() {
    secureHttpClient = null;
    insecureHttpClient = null;
  }

}
