/*
 * Drives dispatch cases 26, 27 and 29 under Robolectric: 26 asks an XrayService for the core
 * binary's version, 27 registers ServiceListeners, and 29 serves one PeerSocket through a
 * LocalSocketServer. Each serve call adds the peer to the server's client set, runs the task, then
 * checks that the peer was closed and removed, and returns whatever the server wrote back.
 * Requests are framed as an optional command byte, a two-byte length and the body. DNS requests go
 * to a local DnsServer whose port is placed in NetworkPolicy.dnsPort, and DupShadow counts
 * duplicated descriptors so the test can see each one closed.
 */
package app.task;

import static org.junit.Assert.*;

import android.content.Context;
import android.net.*;
import android.os.ParcelFileDescriptor;
import channel.ResultChannel;
import holders.ServiceHolder;
import java.io.*;
import java.nio.file.Files;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import service.*;
import socket.*;
import storage.NetworkPolicy;
import xray.XrayService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CoreSocketTest.DupShadow.class)
public class CoreSocketTest {
   // The device's dup: Robolectric's gives the duplicate no file, and can't read or close an fd on Java 17.
   @Implements(ParcelFileDescriptor.class)
   public static class DupShadow extends ShadowParcelFileDescriptor {
      /**
       * Duplicates handed out minus duplicates closed. It is static and never reset, so it adds up
       * over every test in the JVM, and the handler test expects it to be back at 0.
       */
      static int open;

      @Implementation
      protected static ParcelFileDescriptor dup(FileDescriptor fd) throws IOException {
         open++;
         // The fd argument is ignored. Each duplicate is backed by a new empty temp file opened
         // read-only, so the returned ParcelFileDescriptor is a real one.
         return ParcelFileDescriptor.open(File.createTempFile("duplicate", null), ParcelFileDescriptor.MODE_READ_ONLY);
      }

      @Implementation
      protected int getFd() {
         // Every duplicate reports descriptor 9, which is why the handler test collects only 9s.
         return 9;
      }

      @Implementation
      protected void close() {
         // This only lowers the counter; no underlying file is closed here.
         open--;
      }
   }

   /**
    * Peers carrying this uid are served. The length test uses UID + 1 for a peer that is closed
    * before anything is read from it.
    */
   static final int UID = android.os.Process.myUid();
   final Context context = RuntimeEnvironment.getApplication();
   final ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

   @Test
   public void coreVersion() throws Exception {
      List<Object> replies = new ArrayList<>();
      ResultChannel channel = new ResultChannel(null) {
         @Override
         public void success(Object value) {
            replies.add(value);
         }
      };
      // Points nativeLibraryDir at an empty temp directory, so the first run finds no libxray.so
      // and replies "Xray not found".
      File dir = Files.createTempDirectory("lib").toFile();
      context.getApplicationInfo().nativeLibraryDir = dir.getPath();
      XrayService service = new XrayService(context);
      new TaskDispatcher(26, service, channel).run();
      File core = new File(dir, "libxray.so");
      // The script prints the version line and then a second line. While the file is not
      // executable the reply is "Version unavailable". After setExecutable, only the first printed
      // line comes back as the reply.
      Files.writeString(core.toPath(), "#!/bin/sh\necho Xray 1.8.24\necho more\n");
      new TaskDispatcher(26, service, channel).run();
      assertTrue(core.setExecutable(true));
      new TaskDispatcher(26, service, channel).run();
      // A service with a null context is expected to reply "Version unavailable", not "Xray not
      // found".
      new TaskDispatcher(26, new XrayService(null), channel).run();
      assertEquals(List.of("Xray not found", "Version unavailable", "Xray 1.8.24", "Version unavailable"), replies);
      // A core that stays up after printing its version is stopped once the line is read.
      Files.writeString(core.toPath(), "#!/bin/sh\necho $$\nexec sleep 30\n");
      new TaskDispatcher(26, service, channel).run();
      // Reply 4 is the pid echoed by the script, and exec keeps that pid for sleep. If no process
      // has the pid, the core has already exited. Otherwise onExit must complete within 5 seconds,
      // long before sleep 30 ends, or get throws a TimeoutException.
      ProcessHandle process = ProcessHandle.of(Long.parseLong((String)replies.get(4))).orElse(null);
      if (process != null) process.onExit().get(5, java.util.concurrent.TimeUnit.SECONDS);
   }

   @Test
   public void servicesRegistered() {
      ServiceListener first = new ServiceListener();
      ServiceListener second = new ServiceListener();
      new TaskDispatcher(27, new ServiceHolder(first), new ServiceHolder(second)).run();
      // ServiceRegistry.listeners is static and is not cleared here, so containsAll is used rather
      // than equality.
      assertTrue(ServiceRegistry.listeners.containsAll(List.of(first, second)));
   }

   @Test
   public void allowedQueryIsForwarded() throws Exception {
      LinkProperties properties = new LinkProperties();
      properties.addDnsServer(java.net.InetAddress.getLoopbackAddress());
      // The active network lists the loopback address as its DNS server, and the port comes from
      // dns.socket, so forwarded queries are expected to reach dns.
      Shadows.shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), properties);
      DnsServer dns = new DnsServer();
      NetworkPolicy.dnsPort = dns.socket.getLocalPort();
      LocalSocketServer server = new LocalSocketServer(Set.of("example.com"), connectivity, fd -> true);
      // While stopped is set, even an allowed name gets no reply. An unlisted name gets none
      // either, so the two reply lengths added together must be 0.
      server.stopped = true;
      byte[] stopped = serve(server, new PeerSocket(UID, query("example.com"), null));
      server.stopped = false;
      assertEquals(0, stopped.length + serve(server, new PeerSocket(UID, query("other.com"), null)).length);
      // Matching ignores case, so "Example.com" is answered. The reply has no command byte
      // (frame(-1, ...)): it is the two-byte length followed by dns.answer.
      byte[] reply = serve(server, new PeerSocket(UID, query("Example.com"), null));
      assertArrayEquals(frame(-1, dns.answer), reply);
   }

   @Test
   public void badLengthsAndOtherUidsAreClosedUnread() throws Exception {
      LocalSocketServer server = new LocalSocketServer(Set.of("example.com"), connectivity, fd -> true);
      // Three peers that must be closed without a reply: a body of 11 bytes, a body of 4097 bytes,
      // and an allowed query from another uid.
      for (PeerSocket peer : new PeerSocket[] {new PeerSocket(UID, frame('D', new byte[11]), null),
            new PeerSocket(UID, frame('D', new byte[4097]), null), new PeerSocket(UID + 1, query("example.com"), null)}) {
         // A same-uid peer should lose only the command byte and the two-byte length before it is
         // rejected. For example, the 11-byte body gives 14 bytes available and 11 left unread. A
         // foreign peer should lose nothing.
         int unread = peer.input.available() - (peer.getPeerCredentials().getUid() == UID ? 3 : 0);
         assertEquals(0, serve(server, peer).length);
         assertEquals(unread, peer.input.available());
      }
   }

   @Test
   public void oneDescriptorGoesToTheHandler() throws Exception {
      List<Integer> handled = new ArrayList<>();
      // add always returns true, so the handler accepts every descriptor except the second one,
      // when size becomes 2.
      LocalSocketServer server = new LocalSocketServer(Set.of(), connectivity, fd -> handled.add(fd) && handled.size() != 2);
      // A real descriptor from a temp file's stream. The dup shadow ignores it and returns its own
      // duplicate.
      FileDescriptor fd = new FileOutputStream(File.createTempFile("descriptor", null)).getFD();
      // Five sends carry descriptors, one of them two, yet only three descriptors reach the
      // handler. The concatenated replies record each exchange in order.
      String replies = send(server, 'P', fd) + send(server, 'H', fd) + send(server, 'H', fd, fd) + send(server, 'H');
      long count = server.readyLatch.getCount();
      server.stopped = true;
      replies += send(server, 'H', fd);
      server.stopped = false;
      // The stopped server writes nothing, shown as "[]", and the final send gets "[1]".
      assertEquals("[1][0][0][0][][1]", replies + send(server, 'H', fd));
      // readyLatch is still at 1 after the first four sends and reaches 0 only after the final
      // one.
      assertEquals(List.of(1L, 0L), List.of(count, server.readyLatch.getCount()));
      assertEquals(List.of(9, 9, 9), handled);
      // Back at 0 means every duplicate the server made was closed.
      assertEquals(0, DupShadow.open);
   }

   /**
    * Sends a single command byte with optional descriptors and returns the reply as shown by
    * Arrays.toString, such as "[1]", or "[]" when nothing was written.
    */
   private static String send(LocalSocketServer server, char command, FileDescriptor... descriptors) {
      return Arrays.toString(serve(server, new PeerSocket(UID, new byte[] {(byte)command}, descriptors)));
   }

   private static byte[] serve(LocalSocketServer server, PeerSocket peer) {
      // The peer is registered first so that the check below proves the server itself removed it.
      server.clients.add(peer);
      new TaskDispatcher(29, server, peer).run();
      assertTrue(peer.closed);
      assertFalse(server.clients.contains(peer));
      return peer.output.toByteArray();
   }

   /**
    * Builds a framed 'D' request from fixed header bytes, the name as length-prefixed labels, and
    * fixed trailing bytes. label.length() counts chars, so it matches the byte count only for
    * ASCII names.
    */
   private static byte[] query(String name) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      bytes.write(new byte[] {18, 52, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0});
      for (String label : name.split("\\.")) {
         bytes.write(label.length());
         bytes.write(label.getBytes());
      }
      bytes.write(new byte[] {0, 0, 1, 0, 1});
      return frame('D', bytes.toByteArray());
   }

   /**
    * A negative command leaves out the command byte, which gives the reply layout. writeShort
    * writes the length big-endian in two bytes, so frame('D', 11 bytes) is 14 bytes long.
    */
   private static byte[] frame(int command, byte[] body) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      if (command >= 0) {
         out.write(command);
      }
      out.writeShort(body.length);
      out.write(body);
      return bytes.toByteArray();
   }
}
