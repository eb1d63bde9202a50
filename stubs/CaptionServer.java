/*
 * A stand-in for the captioning server, not the real one. It keeps sessions in memory and serves
 * the three calls that AudioCaptureService makes: POST /api/sessions/{id}/chunk takes a multipart
 * form (startMs, durationMs, audio capture.wav), GET /api/sessions/{id} answers the session as
 * JSON, and PATCH /api/sessions/{id} records its status. Speech recognition and translation are
 * not rebuilt: each segment's text is worked out from the audio received, its time span, how long
 * it holds sound and how loud that is, in Chinese with an English translation. It prints each
 * request it serves. Run it with `java stubs/CaptionServer.java [port]` (8765 by default).
 */
package com.fentebex.subtitleflow.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CaptionServer {
  private static final Pattern PATH = Pattern.compile("/api/sessions/([^/]+)(/chunk)?");
  private static final Pattern STATUS = Pattern.compile("\"status\"\\s*:\\s*\"([^\"]*)\"");
  /** A 20 ms frame whose RMS reaches this level counts as sound. */
  private static final double SOUND_RMS = 500;

  /** One uploaded chunk and the text worked out from it. */
  public static final class Segment {
    public final long startMs;
    public final long durationMs;
    public final String text;
    public final String translation;

    Segment(long startMs, long durationMs, String text, String translation) {
      this.startMs = startMs;
      this.durationMs = durationMs;
      this.text = text;
      this.translation = translation;
    }
  }

  /** A session's chunks in the order they arrived, and the status last PATCHed. */
  public static final class Session {
    public final List<Segment> segments = new ArrayList<>();
    public volatile String status = "recording";
  }

  private final Map<String, Session> sessions = new ConcurrentHashMap<>();
  private final HttpServer server;

  private CaptionServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/api/sessions/", this::handle);
    server.start();
  }

  public static CaptionServer start(int port) throws IOException {
    return new CaptionServer(port);
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
    start(port);
    System.out.println("字幕服务替身已启动：http://127.0.0.1:" + port);
  }

  public void stop() {
    server.stop(0);
  }

  public Session session(String id) {
    return sessions.computeIfAbsent(id, key -> new Session());
  }

  private void handle(HttpExchange exchange) throws IOException {
    String method = exchange.getRequestMethod();
    String path = exchange.getRequestURI().getPath();
    byte[] body = exchange.getRequestBody().readAllBytes();
    Matcher match = PATH.matcher(path);
    String cookie = exchange.getRequestHeaders().getFirst("Cookie");
    String csrf = exchange.getRequestHeaders().getFirst("X-CSRF-Token");
    boolean found = match.matches();
    boolean chunk = found && match.group(2) != null;
    boolean needsCsrf = !"GET".equals(method);
    int status;
    String answer;
    if (!found || chunk != "POST".equals(method)
      || !chunk && !"GET".equals(method) && !"PATCH".equals(method)) {
      status = 404;
      answer = error("没有这个接口");
    } else if (isBlank(cookie) || needsCsrf && isBlank(csrf)) {
      status = 403;
      answer = error("缺少会话 Cookie 或 CSRF 令牌");
    } else {
      Session session = session(match.group(1));
      String[] result = chunk ? chunk(session, exchange, body)
        : "PATCH".equals(method) ? patch(session, body)
        : new String[] {"200", json(session)};
      status = Integer.parseInt(result[0]);
      answer = result[1];
    }
    System.out.println(method + " " + path + " -> " + status + " " + answer);
    byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream output = exchange.getResponseBody()) {
      output.write(bytes);
    }
  }

  private static String[] patch(Session session, byte[] body) {
    Matcher status = STATUS.matcher(new String(body, StandardCharsets.UTF_8));
    if (!status.find()) return new String[] {"400", error("缺少 status")};
    session.status = status.group(1);
    return new String[] {"200", json(session)};
  }

  /** Reads the multipart form of a session still recording, checks the WAV and appends the segment worked out from it. */
  private static String[] chunk(Session session, HttpExchange exchange, byte[] body) {
    if (!"recording".equals(session.status)) return new String[] {"409", error("会话已结束")};
    String type = exchange.getRequestHeaders().getFirst("Content-Type");
    int at = type == null ? -1 : type.indexOf("boundary=");
    if (at < 0) return new String[] {"400", error("不是 multipart 表单")};
    // ISO-8859-1 maps each byte to one char, so the audio bytes come back unchanged.
    String form = new String(body, StandardCharsets.ISO_8859_1);
    String startMs = null;
    String durationMs = null;
    byte[] wav = null;
    for (String part : form.split("--" + type.substring(at + 9))) {
      int split = part.indexOf("\r\n\r\n");
      if (split < 0 || !part.endsWith("\r\n")) continue;
      String headers = part.substring(0, split);
      String value = part.substring(split + 4, part.length() - 2);
      if (headers.contains("name=\"startMs\"")) startMs = value;
      if (headers.contains("name=\"durationMs\"")) durationMs = value;
      if (headers.contains("name=\"audio\"") && headers.contains("filename=\"capture.wav\"")) {
        wav = value.getBytes(StandardCharsets.ISO_8859_1);
      }
    }
    if (startMs == null || durationMs == null || wav == null) {
      return new String[] {"400", error("表单缺少 startMs、durationMs 或 audio")};
    }
    ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
    boolean valid = wav.length >= 44
      && "RIFF".equals(new String(wav, 0, 4, StandardCharsets.ISO_8859_1))
      && "WAVEfmt ".equals(new String(wav, 8, 8, StandardCharsets.ISO_8859_1))
      && header.getShort(20) == 1 && header.getShort(22) == 1 && header.getInt(24) == 16_000
      && header.getShort(34) == 16
      && "data".equals(new String(wav, 36, 4, StandardCharsets.ISO_8859_1))
      && header.getInt(40) == wav.length - 44;
    if (!valid) return new String[] {"400", error("音频必须是 16 kHz 单声道 16 位 WAV")};
    long start = Long.parseLong(startMs.trim());
    long duration = Long.parseLong(durationMs.trim());
    if (duration != (wav.length - 44) * 1000L / 32_000) {
      return new String[] {"400", error("durationMs 与音频长度不符")};
    }
    Segment segment = describe(start, duration, header);
    synchronized (session) {
      session.segments.add(segment);
    }
    return new String[] {"200", segment(segment)};
  }

  /** Counts the 20 ms frames that hold sound and measures their loudness in dB below full scale. */
  private static Segment describe(long startMs, long durationMs, ByteBuffer wav) {
    int samples = (wav.capacity() - 44) / 2;
    int soundFrames = 0;
    double soundEnergy = 0;
    for (int frame = 0; frame + 320 <= samples; frame += 320) {
      double energy = 0;
      for (int index = frame; index < frame + 320; index++) {
        double sample = wav.getShort(44 + index * 2);
        energy += sample * sample;
      }
      if (Math.sqrt(energy / 320) >= SOUND_RMS) {
        soundFrames++;
        soundEnergy += energy;
      }
    }
    String span = String.format("%.1f–%.1f", startMs / 1000.0, (startMs + durationMs) / 1000.0);
    if (soundFrames == 0) {
      return new Segment(startMs, durationMs, "［" + span + " 秒］（静音）", "[" + span + " s] (silence)");
    }
    double seconds = soundFrames * 0.02;
    long level = Math.round(20 * Math.log10(Math.sqrt(soundEnergy / (soundFrames * 320.0)) / 32_768));
    return new Segment(
      startMs,
      durationMs,
      String.format("［%s 秒］有声 %.1f 秒，响度 %d dB", span, seconds, level),
      String.format("[%s s] sound for %.1f s at %d dB", span, seconds, level)
    );
  }

  private static String json(Session session) {
    StringBuilder transcript = new StringBuilder();
    StringBuilder translation = new StringBuilder();
    StringBuilder segments = new StringBuilder();
    synchronized (session) {
      for (Segment segment : session.segments) {
        String gap = segments.length() == 0 ? "" : " ";
        transcript.append(gap).append(segment.text);
        translation.append(gap).append(segment.translation);
        segments.append(segments.length() == 0 ? "" : ",").append(segment(segment));
      }
    }
    return "{\"status\":" + quote(session.status) + ",\"transcript\":" + quote(transcript.toString())
      + ",\"translation\":" + quote(translation.toString()) + ",\"segments\":[" + segments + "]}";
  }

  private static String segment(Segment segment) {
    return "{\"startMs\":" + segment.startMs + ",\"durationMs\":" + segment.durationMs
      + ",\"text\":" + quote(segment.text) + ",\"translation\":" + quote(segment.translation) + "}";
  }

  private static String error(String message) {
    return "{\"error\":" + quote(message) + "}";
  }

  private static String quote(String value) {
    return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  private static boolean isBlank(String value) {
    return value == null || value.isBlank();
  }
}
