/*
 * Runs two NordeRenModule instances in one process over loopback and checks the events each side
 * emits. The broadcast property is set to loopback's broadcast address before either starts, both
 * bind the shared discovery port, and each step awaits events on the hosts instead of sleeping.
 * Most tests first join the two by a candidate address, then exchange texts, statuses and a file.
 */
package com.norderen;

import static com.norderen.host.ModuleHost.has;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.JavaOnlyMap;
import com.norderen.host.ModuleHost;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NordeRenModuleTest {
  private ModuleHost hostA;
  private ModuleHost hostB;
  private NordeRenModule a;
  private NordeRenModule b;
  private String idA;
  private String idB;

  @Before
  public void start() throws Exception {
    // Must be set before Broadcast, which reads the property on every call.
    System.setProperty(NordeRenModule.BROADCAST_ADDRESS, "127.255.255.255");
    hostA = new ModuleHost(NativeNordeRenSpec.NAME);
    hostB = new ModuleHost(NativeNordeRenSpec.NAME);
    a = (NordeRenModule) hostA.module;
    b = (NordeRenModule) hostB.module;
    // Ids are read before Start; GetPeerSelf needs no sockets.
    idA = a.GetPeerSelf().getString("id");
    idB = b.GetPeerSelf().getString("id");
    a.Start();
    b.Start();
  }

  @After
  public void stop() {
    a.Stop();
    b.Stop();
  }

  /** B is bound last, so A's unicast to 127.0.0.1 reaches B alone. */
  private void join() throws Exception {
    a.AddCandidate("127.0.0.1");
    hostB.await("OnPeerAdd", has("id", idA));
    hostA.await("OnPeerAdd", has("id", idB));
  }

  @Test
  public void findsPeersByBroadcastAndFollowsTheirPresence() throws Exception {
    a.Broadcast();
    // The loopback broadcast reaches both sockets; A skips its own presence and B answers A over
    // TCP, so each side adds the other.
    hostB.await("OnPeerAdd", has("id", idA).and(has("ip", "127.0.0.1")));
    hostA.await("OnPeerAdd", has("id", idB));
    a.SetName("Ada");
    // announce reaches B because A already holds B in peers from the exchange above.
    hostB.await("OnPeerUpdate", has("name", "Ada"));
    a.SetOnline(false);
    hostB.await("OnPeerUpdate", has("online", false));

    // With B stopped its TCP port refuses, so the refresh fails and A marks B offline.
    b.Stop();
    a.RefreshPeerStatus(JavaOnlyMap.of("id", idB));
    hostA.await("OnPeerUpdate", has("id", idB).and(has("online", false)));
  }

  @Test
  public void listsLoopbackAmongTheNetworkInterfaces() {
    // Each entry is compared as a whole map, so name and ip must both match.
    assertTrue(a.GetNICs().toArrayList().contains(JavaOnlyMap.of("name", "lo", "ip", "127.0.0.1")));
  }

  @Test
  public void exchangesTextsAndTheirStatus() throws Exception {
    join();
    String text = a.SendText(idB, "hello").getString("id");
    hostB.await("OnReceiveText", has("id", text).and(has("content", "hello")));
    hostA.await("OnSendText", has("id", text).and(has("status", "sent")));
    b.SendText(idA, "hi");
    hostA.await("OnReceiveText", has("from", idB).and(has("content", "hi")));
    // No peer has this id, so connect throws and the message is reported failed with the unknown
    // id still in to.
    a.SendText("nobody", "lost");
    hostA.await("OnSendText", has("to", "nobody").and(has("status", "failed")));

    // B can answer the status because received stored A as the sender of this message id.
    b.UpdateMessageStatus(text, JavaOnlyMap.of("status", "read"));
    hostA.await("OnChangeMessageStatus", has("id", text).and(has("status", "read")));
  }

  @Test
  public void transfersAnOfferedFileUntilTheReceiverCancels() throws Exception {
    join();
    // 200,000 bytes take four chunks of at most 65,536, so at least one progress event precedes
    // done; the fixed seed makes the content repeatable.
    byte[] content = new byte[200_000];
    new Random(7).nextBytes(content);
    File source = Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "source.bin").toPath(), content).toFile();
    String offer = a.SendFileInfo(idB, source.getPath()).getString("id");
    hostB.await("OnReceiveFileInfo", has("id", offer).and(has("size", 200_000.0)));

    b.SendFileRequest(idA, offer, JavaOnlyMap.of("path", source + ".copy"));
    hostB.await("OnReceiveProgressFile", has("status", "progress"));
    hostB.await("OnReceiveProgressFile", has("status", "done").and(has("transferred", 200_000.0)));
    hostA.await("OnSendProgressFile", has("status", "done"));
    assertArrayEquals(content, Files.readAllBytes(new File(source + ".copy").toPath()));

    // From here each event B emits cancels the offer, so the second transfer stops at its first
    // progress event; B reports cancelled while A, whose socket is still registered, reports an
    // error for the offer.
    hostB.listener = (name, event) -> b.CancelFileTransfer(offer);
    b.SendFileRequest(idA, offer, JavaOnlyMap.of("path", source + ".copy"));
    hostB.await("OnReceiveProgressFile", has("status", "cancelled"));
    hostA.await("OnError", has("id", offer));
  }
}
