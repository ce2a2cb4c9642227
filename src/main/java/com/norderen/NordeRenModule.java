/*
 * Runs a messenger between peers on the local network. Start binds the shared UDP discovery port
 * and a TCP server on a free port, each served on its own thread. Every presence heard is recorded
 * in peers and answered over TCP, so both sides learn of each other. Texts, file offers, status
 * changes and file requests each go as one JSON line on a fresh TCP connection to the ip and port
 * recorded for a peer id, and serve dispatches on the line's type. Files move as base64 chunks,
 * each acknowledged by a line back, while transfers holds the socket so a cancel can close it.
 */
package com.norderen;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.os.Build;
import android.util.Base64;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Peers on the local network: presences by UDP on one discovery port, and all that is addressed to
 * one peer as JSON lines over TCP to its port.
 */
public class NordeRenModule extends NativeNordeRenSpec {
  /**
   * Every instance binds this same port with address reuse, so several modules on one host can all
   * hear broadcasts.
   */
  static final int DISCOVERY_PORT = 47474;
  /** System property naming the broadcast address. */
  static final String BROADCAST_ADDRESS = "norderen.broadcastAddress";
  /**
   * In milliseconds; used both as the connect timeout and as the read timeout of every socket, so
   * a silent peer fails a call after ten seconds.
   */
  private static final int TIMEOUT = 10_000;
  /**
   * Fresh for each module instance; record compares against it to drop this module's own
   * broadcasts.
   */
  private final String id = UUID.randomUUID().toString();
  private volatile String name = Build.MODEL;
  private volatile boolean online = true;
  private volatile DatagramSocket udp;
  private volatile ServerSocket tcp;
  /**
   * Peer id to its last record (id, name, ip, port, online), filled by record; connect looks
   * addresses up here, so a peer must have been heard from before anything can be sent to it.
   */
  private final Map<String, JSONObject> peers = new ConcurrentHashMap<>();
  private final Set<String> candidates = ConcurrentHashMap.newKeySet();
  /** Each text's or file offer's id, sent or received, to the id of the other peer. */
  private final Map<String, String> messagePeers = new ConcurrentHashMap<>();
  /** Each file offer's id to the path it serves. */
  private final Map<String, String> offers = new ConcurrentHashMap<>();
  /** Each running transfer's file id to its connection; a cancel takes it out. */
  private final Map<String, Socket> transfers = new ConcurrentHashMap<>();

  /**
   * Lets background take lambdas that throw checked exceptions; whatever escapes becomes an
   * OnError event.
   */
  private interface Task {
    void run() throws Exception;
  }

  public NordeRenModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public void Start() {
    try {
      // The socket is created unbound because address reuse only takes effect if set before bind;
      // the fields are assigned before the serving threads start.
      DatagramSocket udp = this.udp = new DatagramSocket(null);
      udp.setReuseAddress(true);
      udp.setBroadcast(true);
      udp.bind(new InetSocketAddress(DISCOVERY_PORT));
      // Port 0 lets the system pick a free port; peers learn it from the port field of this
      // module's presence.
      ServerSocket tcp = this.tcp = new ServerSocket(0);
      background(() -> serveUdp(udp));
      background(() -> serveTcp(tcp));
    } catch (IOException e) {
      emitError(null, e.toString());
    }
  }

  @Override
  public void Stop() {
    // Closing makes the blocked receive and accept throw, which ends both serving loops.
    close(udp);
    close(tcp);
  }

  @Override
  public WritableMap GetPeerSelf() {
    // Before Start the port reads as 0, since tcp is still null.
    return toMap(self());
  }

  @Override
  public void SetName(String userName) {
    name = userName;
    // announce reaches only peers already in peers, over TCP; others see the new name in the next
    // presence they receive.
    announce();
  }

  @Override
  public void SetOnline(boolean isOnline) {
    online = isOnline;
    announce();
  }

  @Override
  public void Broadcast() {
    background(() -> {
      // The system property can override the target; otherwise the limited broadcast address is
      // used.
      send(System.getProperty(BROADCAST_ADDRESS, "255.255.255.255"));
      for (String ip : candidates) {
        send(ip);
      }
    });
  }

  @Override
  public void AddCandidate(String ip) {
    // Kept so every later Broadcast unicasts to it too, and probed once right away.
    candidates.add(ip);
    background(() -> send(ip));
  }

  @Override
  public void RefreshPeerStatus(ReadableMap peerID) {
    // A known peer supplies its recorded ip and port; otherwise the map passed in must carry both,
    // or getString throws outside the try and background reports it as OnError.
    JSONObject known = peerID.hasKey("id") ? peers.get(peerID.getString("id")) : null;
    JSONObject peer = known != null ? known : new JSONObject(peerID.toHashMap());
    background(() -> {
      String ip = peer.getString("ip");
      // reply asks the peer to write its own presence back on this connection; a refused
      // connection, timeout or bad answer sets online to false on this record, which for a known
      // peer is the same object held in peers, and emits an update.
      try (Socket socket = connect(ip, peer.getInt("port"), presence().put("reply", true))) {
        record(read(reader(socket)), ip);
      } catch (IOException | JSONException e) {
        emitOnPeerUpdate(toMap(peer.put("online", false)));
      }
    });
  }

  @Override
  public WritableArray GetNICs() {
    WritableArray nics = Arguments.createArray();
    try {
      for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        for (InetAddress address : Collections.list(nic.getInetAddresses())) {
          // Only interfaces that are up and only IPv4 addresses are listed, one entry per address.
          if (nic.isUp() && address instanceof Inet4Address) {
            nics.pushMap(toMap(json("name", nic.getName(), "ip", address.getHostAddress())));
          }
        }
      }
    } catch (IOException e) {
      emitError(null, e.toString());
    }
    return nics;
  }

  @Override
  public WritableMap SendText(String to, String content) {
    // The returned map is the message without a status; the status comes later through OnSendText.
    return deliver("text", json("id", UUID.randomUUID().toString(), "from", id, "to", to, "content", content,
        "time", System.currentTimeMillis()), this::emitOnSendText);
  }

  @Override
  public WritableMap SendFileInfo(String to, String file) {
    String offerId = UUID.randomUUID().toString();
    // The offer id maps to the path so a later fileRequest for it can be served; serveFile reads
    // the length again at request time.
    offers.put(offerId, file);
    File offered = new File(file);
    return deliver("fileInfo", json("id", offerId, "from", id, "to", to, "name", offered.getName(),
        "size", offered.length(), "time", System.currentTimeMillis()), this::emitOnSendFileInfo);
  }

  @Override
  public void SendFileRequest(String to, String file, ReadableMap options) {
    String path = options.getString("path");
    background(() -> {
      try (Socket socket = connect(to, json("type", "fileRequest", "id", file)); BufferedReader in = reader(socket)) {
        JSONObject head = read(in);
        // The sender answers with either an error line or a size line before any data.
        if (head.has("error")) {
          throw new IOException(head.getString("error"));
        }
        // Replying "{}" after each chunk is what the sender waits for before reading the next, so
        // one chunk is in flight at a time.
        PrintWriter out = writer(socket);
        try (FileOutputStream target = new FileOutputStream(path)) {
          transfer(file, socket, head.getLong("size"), this::emitOnReceiveProgressFile, () -> {
            // Only decoded bytes count toward size; e.g. a 200,000-byte file read in full
            // 65,536-byte chunks arrives as 65,536 three times, then 3,392.
            byte[] data = Base64.decode(read(in).getString("data"), Base64.NO_WRAP);
            target.write(data);
            out.println("{}");
            return data.length;
          });
        }
      } catch (Exception e) {
        // Failures before the first chunk land here, such as an unknown peer, an error line or an
        // unwritable path; failures during the chunks are reported by transfer itself.
        emitError(file, e.toString());
      }
    });
  }

  @Override
  public void CancelFileTransfer(String id) {
    // Removing the entry first is what lets transfer tell a cancel from a fault; closing then
    // breaks the blocked read or write here, and the other side sees its connection drop. An
    // unknown id closes nothing.
    close(transfers.remove(id));
  }

  @Override
  public void UpdateMessageStatus(String messageID, ReadableMap status) {
    // Only ids this module has sent or received have a peer to tell.
    String to = messagePeers.get(messageID);
    if (to == null) {
      emitError(messageID, "unknown message " + messageID);
      return;
    }
    // The connection closes as soon as the line is written; the other side emits the status map
    // with the message id added.
    background(() -> connect(to, json("type", "status", "id", messageID, "status", status.toHashMap())).close());
  }

  private JSONObject self() {
    return json("id", id, "name", name, "online", online, "port", tcp == null ? 0 : tcp.getLocalPort());
  }

  private JSONObject presence() throws JSONException {
    return self().put("type", "presence");
  }

  private void announce() {
    // One connection per known peer, each on its own thread; connect resolves the peer id to ip
    // and port.
    for (String peer : peers.keySet()) {
      background(() -> connect(peer, presence()).close());
    }
  }

  /** Sends this module's presence by UDP to that address. */
  private void send(String ip) throws Exception {
    byte[] data = presence().toString().getBytes(UTF_8);
    udp.send(new DatagramPacket(data, data.length, InetAddress.getByName(ip), DISCOVERY_PORT));
  }

  /** Records another module's presence and tells JS; returns the peer, or null for its own. */
  private JSONObject record(JSONObject presence, String ip) throws JSONException {
    String peerId = presence.getString("id");
    // A broadcast also reaches this module's own socket, so its own presence is skipped.
    if (peerId.equals(id)) {
      return null;
    }
    JSONObject peer = json("id", peerId, "name", presence.getString("name"), "ip", ip,
        "port", presence.getInt("port"), "online", presence.getBoolean("online"));
    // put returning null means the peer is new, so JS gets OnPeerAdd once and OnPeerUpdate for
    // every later presence, even one that changes nothing.
    if (peers.put(peerId, peer) == null) {
      emitOnPeerAdd(toMap(peer));
    } else {
      emitOnPeerUpdate(toMap(peer));
    }
    return peer;
  }

  /** Records each presence that comes by UDP and answers it over TCP. */
  private void serveUdp(DatagramSocket socket) {
    // 65,536 bytes hold any UDP datagram, so a presence is never cut short; the same buffer is
    // reused and only packet.getLength bytes are parsed.
    byte[] buffer = new byte[65536];
    while (!socket.isClosed()) {
      DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
      try {
        socket.receive(packet);
        JSONObject peer = record(new JSONObject(new String(buffer, 0, packet.getLength(), UTF_8)),
            packet.getAddress().getHostAddress());
        if (peer != null) {
          // The answer goes over TCP to the port in the sender's presence, so the sender records
          // this module too; it carries no reply flag, so the exchange ends there.
          background(() -> connect(peer.getString("id"), presence()).close());
        }
      } catch (IOException | JSONException ignored) {
        // A closed socket ends the loop.
      }
    }
  }

  private void serveTcp(ServerSocket server) {
    try {
      while (true) {
        Socket socket = server.accept();
        // Each connection gets its own thread, so a long file transfer does not hold up other
        // messages.
        background(() -> serve(socket));
      }
    } catch (IOException closed) {
      // Stopped.
    }
  }

  private void serve(Socket socket) {
    // Each connection carries one request line and closes when its case is done; fileRequest
    // continues the exchange inside serveFile first, and an unknown type is ignored.
    try (socket; BufferedReader in = reader(socket); PrintWriter out = writer(socket)) {
      JSONObject message = read(in);
      switch (message.getString("type")) {
        case "presence":
          record(message, socket.getInetAddress().getHostAddress());
          // Only RefreshPeerStatus sets reply; announce and the UDP answer close without reading.
          if (message.optBoolean("reply")) {
            out.println(self());
          }
          break;
        case "text":
          emitOnReceiveText(received(message));
          break;
        case "fileInfo":
          emitOnReceiveFileInfo(received(message));
          break;
        case "status":
          WritableMap status = toMap(message.getJSONObject("status"));
          status.putString("id", message.getString("id"));
          emitOnChangeMessageStatus(status);
          break;
        case "fileRequest":
          serveFile(message.getString("id"), in, out, socket);
          break;
      }
    } catch (Exception ignored) {
      // The peer went away.
    }
  }

  private WritableMap received(JSONObject message) throws JSONException {
    // Texts and offers arrive wrapped as message; the sender's id is stored so UpdateMessageStatus
    // can answer it.
    JSONObject body = message.getJSONObject("message");
    messagePeers.put(body.getString("id"), body.getString("from"));
    return toMap(body);
  }

  private void serveFile(String fileId, BufferedReader in, PrintWriter out, Socket socket) throws IOException {
    // An unknown offer id, or a path that is no longer a regular file, gets an error line instead
    // of a size.
    File file = new File(offers.getOrDefault(fileId, ""));
    if (!file.isFile()) {
      out.println(json("error", "no offered file " + fileId));
      return;
    }
    long size = file.length();
    // The size goes first so the receiver knows when to stop.
    out.println(json("size", size));
    byte[] buffer = new byte[65536];
    try (FileInputStream source = new FileInputStream(file)) {
      transfer(fileId, socket, size, this::emitOnSendProgressFile, () -> {
        int length = source.read(buffer);
        out.println(json("data", Base64.encodeToString(buffer, 0, length, Base64.NO_WRAP)));
        // Waits for the receiver's acknowledgement; if the receiver cancels, its connection closes
        // and this read fails, which transfer reports as an error on the sending side.
        read(in);
        return length;
      });
    }
  }

  /** Moves a file chunk by chunk, each answered by the receiver, emitting progress once a chunk. */
  private void transfer(String fileId, Socket socket, long size, Consumer<ReadableMap> emit, Callable<Integer> chunk) {
    // Registered for the whole loop so CancelFileTransfer with this id can close the socket.
    transfers.put(fileId, socket);
    long transferred = 0;
    try {
      while (transferred < size) {
        // With size 0 the loop never runs and no progress event is emitted.
        transferred += chunk.call();
        // For 200,000 bytes in 65,536-byte chunks the events read progress at 65,536, 131,072 and
        // 196,608, then done at 200,000.
        emit.accept(progress(fileId, transferred, size, transferred == size ? "done" : "progress"));
      }
      transfers.remove(fileId);
    } catch (Exception e) {
      // A missing entry means CancelFileTransfer already took it out, so the failure is the
      // cancel's and is reported as cancelled progress; otherwise it is reported as an error.
      if (transfers.remove(fileId) == null) {
        emit.accept(progress(fileId, transferred, size, "cancelled"));
      } else {
        emitError(fileId, e.toString());
      }
    }
  }

  private static WritableMap progress(String fileId, long transferred, long size, String status) {
    return toMap(json("id", fileId, "transferred", transferred, "size", size, "status", status));
  }

  /** Sends a text or file offer, then tells JS whether it was sent. */
  private WritableMap deliver(String type, JSONObject message, Consumer<ReadableMap> emit) {
    String to = message.optString("to");
    // Recorded even if sending fails, so the id is known to UpdateMessageStatus as soon as it is
    // returned.
    messagePeers.put(message.optString("id"), to);
    // Converted before the background thread adds status, so the caller's result never has one.
    WritableMap result = toMap(message);
    background(() -> {
      String status = "sent";
      try {
        // The message is nested under message, which received unwraps on the other side; an
        // unknown peer throws here and the status becomes failed.
        connect(to, json("type", type, "message", message)).close();
      } catch (Exception e) {
        status = "failed";
      }
      emit.accept(toMap(message.put("status", status)));
    });
    return result;
  }

  private Socket connect(String to, JSONObject message) throws IOException, JSONException {
    JSONObject peer = peers.get(to);
    if (peer == null) {
      // A plain address cannot be used here; the peer must first have been recorded from a
      // presence.
      throw new IOException("unknown peer " + to);
    }
    return connect(peer.getString("ip"), peer.getInt("port"), message);
  }

  /** Connects and writes one JSON line; the socket stays open for an answer. */
  private static Socket connect(String ip, int port, JSONObject message) throws IOException {
    Socket socket = new Socket();
    // TIMEOUT bounds both the connect and every later read on this socket.
    socket.connect(new InetSocketAddress(ip, port), TIMEOUT);
    socket.setSoTimeout(TIMEOUT);
    // The writer flushes on println, so the line is sent before the caller reads or closes.
    writer(socket).println(message);
    return socket;
  }

  private static BufferedReader reader(Socket socket) throws IOException {
    return new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
  }

  private static PrintWriter writer(Socket socket) throws IOException {
    return new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), UTF_8), true);
  }

  private static JSONObject read(BufferedReader in) throws IOException, JSONException {
    // One line is one JSON message; end of stream before a line means the peer closed.
    String line = in.readLine();
    if (line == null) {
      throw new IOException("connection ended early");
    }
    return new JSONObject(line);
  }

  private static void close(Closeable closeable) {
    try {
      if (closeable != null) {
        closeable.close();
      }
    } catch (IOException ignored) {
      // Already closed.
    }
  }

  private void background(Task task) {
    // A new thread per task; any exception a task lets escape is reported as OnError with no
    // subject id.
    new Thread(() -> {
      try {
        task.run();
      } catch (Exception e) {
        emitError(null, e.toString());
      }
    }).start();
  }

  private void emitError(String subjectId, String message) {
    // toMap keeps only strings, booleans, numbers and objects, so a null subject id leaves the
    // event without an id key.
    emitOnError(toMap(json("id", subjectId, "message", message)));
  }

  /**
   * Takes alternating keys and values.
   */
  private static JSONObject json(Object... entries) {
    Map<String, Object> map = new HashMap<>();
    for (int i = 0; i < entries.length; i += 2) {
      map.put((String) entries[i], entries[i + 1]);
    }
    return new JSONObject(map);
  }

  private static WritableMap toMap(JSONObject json) {
    WritableMap map = Arguments.createMap();
    // keys() is wrapped as an Iterable so it fits the for loop; values of other types, such as
    // arrays, are left out.
    for (String key : (Iterable<String>) json::keys) {
      Object value = json.opt(key);
      if (value instanceof String) {
        map.putString(key, (String) value);
      } else if (value instanceof Boolean) {
        map.putBoolean(key, (Boolean) value);
      } else if (value instanceof Number) {
        // All numbers, ints and longs included, become doubles, so JS sees 200,000 as 200000.0.
        map.putDouble(key, ((Number) value).doubleValue());
      } else if (value instanceof JSONObject) {
        map.putMap(key, toMap((JSONObject) value));
      }
    }
    return map;
  }
}
