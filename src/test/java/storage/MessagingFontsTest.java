/*
 * Checks MultiTask in several roles: a codec channel over a Writer, engine logging, a
 * SpannableString built from accessibility attributes, the native library path, and emoji metadata
 * parsed into a char table and a codepoint tree. Host dispatches each send synchronously, so
 * listener effects and replies are visible as soon as writeValue returns. metadata() hand-builds
 * the binary tables that the font constructor reads, so each test can choose its codepoint lists.
 */
package storage;

import static org.junit.Assert.*;

import adapters.ListenerAdapter;
import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.LocaleSpan;
import android.text.style.TtsSpan;
import android.text.style.URLSpan;
import async.CallbackAdapter;
import fonts.FontBuffer;
import glyphs.CodepointMap;
import glyphs.GlyphRef;
import io.flutter.view.AccessibilityBridge.LocaleStringAttribute;
import io.flutter.view.AccessibilityBridge.StringAttribute;
import io.flutter.view.AccessibilityBridge.StringAttributeType;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import messaging.Codec;
import messaging.WriteCallback;
import messaging.Writer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import queues.MetaGate;

@RunWith(RobolectricTestRunner.class)
public class MessagingFontsTest {
   // A host messenger that hands each sent message to the handler under its name.
   static class Host implements Writer {
      /**
       * A null listener is stored as a null value rather than removed from the map; errorPaths
       * checks exactly that.
       */
      final Map<String, ListenerAdapter> handlers = new HashMap<>();
      MetaGate gate;
      WriteCallback sent;

      public void send(String name, ByteBuffer message, WriteCallback callback) {
         sent = callback;
         // A name with no handler, or one cleared to null, throws NullPointerException here;
         // callback is dereferenced only when the handler replies, so a null callback works with
         // listeners that never answer.
         handlers.get(name).onMessage(message, r -> callback.reply((ByteBuffer) r));
      }

      public void setHandler(String name, ListenerAdapter handler) {
         handlers.put(name, handler);
      }

      public void setHandlerOnQueue(String name, ListenerAdapter handler, MetaGate gate) {
         this.gate = gate;
         handlers.put(name, handler);
      }
   }

   // Root table: field 1 lists entry tables; an entry has field 0 (id, its first codepoint) and field 6 (codepoints).
   static FontBuffer metadata(int[]... entries) {
      // Absolute puts past 512 bytes throw IndexOutOfBoundsException; the three-entry test data
      // ends at byte 156.
      ByteBuffer b = ByteBuffer.allocate(512);
      // The root vtable at 0 puts field 1 at table offset 4, or 0 when entries is null; the table
      // at 8 holds 8, pointing back to it, and field 1 at 12 holds 4, reaching the vector at 16.
      b.putShort(0, (short) 8).putShort(6, (short) (entries == null ? 0 : 4)).putInt(8, 8).putInt(12, 4);
      int n = entries == null ? 0 : entries.length, p = 20 + 4 * n;
      b.putInt(16, n);
      for (int i = 0; i < n; i++) {
         int[] cps = entries[i];
         // Each slot holds an offset from itself: slot 20+4i plus p-4i lands on p+20, the entry
         // table just after its 20-byte vtable block; with three entries slot 20 holds 32,
         // pointing to 52.
         b.putInt(20 + 4 * i, p - 4 * i);
         b.putShort(p, (short) 18).putShort(p + 4, (short) 4).putShort(p + 16, (short) 8);
         // The entry table at p+20 points 20 back to its vtable, field 0 (vtable offset 4) holds
         // the id, and field 6 holds 4, leading to the length at p+32. An empty array writes id 0
         // and length 0.
         b.putInt(p + 20, 20).putInt(p + 24, cps.length > 0 ? cps[0] : 0).putInt(p + 28, 4).putInt(p + 32, cps.length);
         p += 36;
         for (int cp : cps) {
            b.putInt(p, cp);
            p += 4;
         }
      }
      return new FontBuffer(b, 8);
   }

   @Test
   public void messageChannelEncodesSendsAndAnswers() {
      Host host = new Host();
      MetaGate gate = new MetaGate();
      MultiTask channel = new MultiTask(host, "chan", new Codec(), gate);
      // The codec decodes the reply, so the callback gets the string rather than bytes.
      channel.setListener((message, reply) -> reply.reply("got " + message));
      Object[] result = new Object[1];
      channel.writeValue(new ArrayList<>(List.of(1, 2)), r -> result[0] = r);
      assertSame(gate, host.gate);
      assertEquals("got [1, 2]", result[0]);
   }

   @Test
   public void logFormattedGoesToTheEngineLog() {
      new MultiTask(null, null, null, new CallbackAdapter(new MultiTask(0)), 0).logFormatted("%s at %.1f%%", "load", 12.5);
      // %.1f gives 12.5 and %% a literal percent sign; the FlutterJNI stub logs under the tag
      // flutter, which ShadowLog captures.
      assertEquals("load at 12.5%", ShadowLog.getLogsForTag("flutter").get(0).msg);
   }

   @Test
   public void buildSpannableAddsAttributeUrlAndLanguageSpans() {
      List<StringAttribute> attributes = List.of(new StringAttribute(0, 5, StringAttributeType.SPELLOUT), new LocaleStringAttribute(6, 11, "de"));
      // Hello world has 11 chars: SPELLOUT 0..5 must become a verbatim TtsSpan, the de attribute a
      // LocaleSpan on 6..11, and fr a second LocaleSpan that ends at 11.
      SpannableString s = new MultiTask("Hello world", "fr", attributes, "http://localhost/", 0).buildSpannable();
      TtsSpan tts = s.getSpans(0, 11, TtsSpan.class)[0];
      assertEquals(TtsSpan.TYPE_VERBATIM, tts.getType());
      assertEquals(5, s.getSpanEnd(tts));
      LocaleSpan[] locales = s.getSpans(0, 11, LocaleSpan.class);
      assertEquals("de", locales[0].getLocale().toLanguageTag());
      assertEquals(6, s.getSpanStart(locales[0]));
      assertEquals("fr", locales[1].getLocale().toLanguageTag());
      assertEquals(11, s.getSpanEnd(locales[1]));
      assertEquals("http://localhost/", s.getSpans(0, 11, URLSpan.class)[0].getURL());
   }

   @Test
   public void nativeLibraryFileIsInThePrivateLibDirectory() {
      Context context = RuntimeEnvironment.getApplication();
      // Both sides call System.mapLibraryName, so the expected file name follows the host JVM's
      // platform and the comparison holds on any OS.
      assertEquals(new File(context.getDir("lib", 0), System.mapLibraryName("flutter")), new MultiTask().getNativeLibraryFile(context));
   }

   @Test
   public void emojiMetadataFillsCharTableAndCodepointMap() {
      MultiTask fonts = new MultiTask(Typeface.DEFAULT, metadata(new int[] {0x1F600}, new int[] {0x1F1FA, 0x1F1F8}, new int[] {0x2764}));
      // Ids are written as UTF-16 in entry order, two chars each for 0x1F600 and 0x1F1FA and one
      // for 0x2764, followed by a trailing NUL.
      assertEquals("\uD83D\uDE00\uD83C\uDDFA\u2764\0", new String((char[]) fonts.secondary));
      CodepointMap map = (CodepointMap) fonts.tertiary;
      assertEquals(0, map.children.get(0x1F600).glyph.index);
      // A sequence nests one node per codepoint; only the last node has the glyph, and its index
      // is the entry's position.
      assertEquals(1, map.children.get(0x1F1FA).children.get(0x1F1F8).glyph.index);
      assertNull(map.children.get(0x1F1FA).glyph);
      FontBuffer entry = new GlyphRef(fonts, 2).metadata();
      // fieldOffset takes a vtable byte offset, so 4 selects field 0, the id.
      assertEquals(0x2764, entry.buffer.getInt(entry.position + entry.fieldOffset(4)));
   }

   @Test
   public void errorPaths() {
      IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
         () -> new MultiTask(Typeface.DEFAULT, metadata(new int[] {0x1F600}, new int[0])));
      assertEquals("invalid metadata codepoint length", e.getMessage());
      MultiTask empty = new MultiTask(Typeface.DEFAULT, metadata((int[][]) null));
      assertEquals(0, ((char[]) empty.secondary).length);
      assertTrue(((CodepointMap) empty.tertiary).children.isEmpty());

      assertNull(new MultiTask((Object) null, "fr", null, null, 0).buildSpannable());
      new MultiTask(0).logFormatted("unsent");
      assertTrue(ShadowLog.getLogsForTag("flutter").isEmpty());

      Host host = new Host();
      MultiTask channel = new MultiTask(host, "chan", new Codec(), null);
      Object[] got = new Object[1];
      channel.setListener((message, reply) -> got[0] = message);
      channel.writeValue("plain", null);
      assertEquals("plain", got[0]);
      assertNull(host.sent);
      channel.setListener(null);
      assertTrue(host.handlers.containsKey("chan") && host.handlers.get("chan") == null);
      Host queued = new Host();
      new MultiTask(queued, "chan", new Codec(), new MetaGate()).setListener(null);
      assertTrue(queued.gate != null && queued.handlers.containsKey("chan"));
   }
}
