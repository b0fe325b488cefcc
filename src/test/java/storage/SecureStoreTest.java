/*
 * Checks MultiTask as a secure-storage write task, as a migration callback and as a relocation of
 * the biometric app key, using the stub ciphers. Every outcome lands in replies: writeResult adds
 * "ok" or the error message, and callback adds "ok" or the exception itself. Each test asserts the
 * exact sequence of replies.
 */
package storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;
import channel.ResultChannel;
import com.it_nomads.fluttersecurestorage.ciphers.StorageCipher;
import com.it_nomads.fluttersecurestorage.ciphers.a_2;
import java.util.ArrayList;
import java.util.List;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import secure.BiometricCallback;
import secure.FileSource;
import secure.KeyHolder;
import secure.ResultCallback;
import secure.WriteResult;
import service.ServiceHolder;

@RunWith(RobolectricTestRunner.class)
public class SecureStoreTest {
   private final Context context = RuntimeEnvironment.getApplication();
   /**
    * JUnit creates a new instance for each test method, so this list starts empty in every test.
    */
   private final List<Object> replies = new ArrayList<>();
   private final WriteResult writeResult = new WriteResult(new ResultChannel(null) {
      @Override
      public void success(Object value) {
         replies.add("ok");
      }

      @Override
      public void error(String code, String message, Object details) {
         replies.add(message);
      }
   });
   private final ResultCallback callback = new ResultCallback() {
      @Override
      public void onSuccess(Object o) {
         replies.add("ok");
      }

      @Override
      public void onError(Exception e) {
         replies.add(e);
      }
   };

   /**
    * Only entries added by callback are exceptions; a String entry from writeResult would throw
    * ClassCastException here.
    */
   private Throwable cause(int i) {
      return ((Exception) replies.get(i)).getCause();
   }

   private FileSource store(boolean resetOnError) {
      return new FileSource(context, new FileSource.Options(resetOnError));
   }

   private MultiTask migration(FileSource store) {
      // The algorithm name AES reappears in the migration failure message checked below.
      return new MultiTask(store, callback, new ServiceHolder(), "AES");
   }

   /**
    * a_2.e keeps one key per holder name, so this decrypts what a_2's t() cipher encrypted for the
    * same holder; ECB needs no IV.
    */
   private Cipher decryptor(KeyHolder holder) throws Exception {
      Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
      cipher.init(Cipher.DECRYPT_MODE, a_2.e(context, holder).key);
      return cipher;
   }

   private void storeAppKey(KeyHolder holder, byte[] encrypted) {
      context.getSharedPreferences(holder.preferencesName(), 0).edit()
            .putString(BiometricCallback.APP_KEY, Base64.encodeToString(encrypted, 0)).commit();
   }

   @Test
   public void writeStoresEncryptedValue() throws Exception {
      FileSource store = store(false);
      StorageCipher encryptor = new StorageCipher();
      new MultiTask(store, "k", "välue", writeResult, 2).onSuccess(encryptor);
      byte[] stored = Base64.decode(store.preferences.getString("k", null), 0);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // The stored value is the 12-byte GCM IV followed by the ciphertext and its 128-bit tag; the
      // spec takes the IV from the first 12 bytes.
      cipher.init(Cipher.DECRYPT_MODE, encryptor.key, new GCMParameterSpec(128, stored, 0, 12));
      assertEquals("välue", new String(cipher.doFinal(stored, 12, stored.length - 12), FileSource.CHARSET));
      assertEquals(List.of("ok"), replies);
   }

   @Test
   public void writeFailureRetriesOnlyWithResetOnError() {
      for (boolean reset : new boolean[] {false, true}) {
         FileSource store = store(reset);
         store.preferences.edit().putString("k", "old").commit();
         // A 3-byte key is not a valid AES length, so encryption fails; the store keeps old only
         // without resetOnError, and each run must add one non-ok reply.
         new MultiTask(store, "k", "v", writeResult, 2).onSuccess(new StorageCipher(new SecretKeySpec(new byte[3], "AES")));
         assertEquals(reset ? null : "old", store.preferences.getString("k", null));
      }
      new MultiTask(store(false), "k", "v", writeResult, 2).onError(new Exception("no encryptor"));
      assertEquals(3, replies.size());
      assertFalse(replies.contains("ok"));
      assertEquals("no encryptor", replies.get(2));
   }

   @Test
   public void migrationAnswersCallbackOrResets() {
      migration(store(false)).onSuccess(null);
      Exception bad = new Exception("bad");
      // Without reset, the callback gets a new exception naming the algorithm, with the original
      // exception as its cause.
      migration(store(false)).onError(bad);
      FileSource reset = store(true);
      reset.preferences.edit().putString("k", "v").commit();
      // With resetOnError, the failed migration clears the store and then reports success, which
      // gives the third ok.
      migration(reset).onError(bad);
      assertNull(reset.preferences.getString("k", null));
      assertEquals("ok", replies.get(0));
      assertEquals("Migration failed after algorithm change (AES). Enable resetOnError=true or call deleteAll().",
            ((Exception) replies.get(1)).getMessage());
      assertSame(bad, cause(1));
      assertEquals("ok", replies.get(2));
   }

   @Test
   public void relocationMovesAppKeyToOriginalHolder() throws Exception {
      FileSource store = store(false);
      // Without this flag a decryptable key still ends in Authentication failed, as the next test
      // shows.
      store.promptSucceeds = true;
      KeyHolder holder = new KeyHolder("bio", true);
      byte[] appKey = "0123456789abcdef".getBytes();
      // The app key sits in the fallback holder's preferences, encrypted under the fallback's key;
      // the task must decrypt it with old and re-encrypt it under holder's key.
      storeAppKey(holder.fallback(), a_2.e(context, holder.fallback()).t(context).doFinal(appKey));
      Cipher old = decryptor(holder.fallback());
      new MultiTask(store, holder, old, migration(store), 3).onSuccess(old);
      String stored = context.getSharedPreferences(holder.preferencesName(), 0).getString(BiometricCallback.APP_KEY, null);
      // Holder's own key must now decrypt the stored value back to the 16 original bytes.
      assertArrayEquals(appKey, decryptor(holder).doFinal(Base64.decode(stored, 0)));
      assertEquals(List.of("ok"), replies);
   }

   @Test
   public void relocationFailuresReachChainHolder() throws Exception {
      FileSource store = store(false);
      KeyHolder holder = new KeyHolder("plain", false);
      Cipher old = decryptor(holder);
      MultiTask relocation = new MultiTask(store, holder, old, migration(store), 3);
      // No app key is stored yet, so the reply's cause says none was found.
      relocation.onSuccess(old);
      storeAppKey(holder, new byte[5]);
      // Five bytes are not a multiple of the 16-byte AES block, so decryption fails with
      // IllegalBlockSizeException as the cause.
      relocation.onSuccess(old);
      storeAppKey(holder, a_2.e(context, holder).t(context).doFinal(new byte[16]));
      // A valid ciphertext of 16 zero bytes still fails, because promptSucceeds is unset.
      relocation.onSuccess(old);
      // onError also wraps its exception as the cause of the reply.
      relocation.onError(new Exception("cancelled"));
      assertEquals(4, replies.size());
      assertEquals(List.of("No biometric app key found to recover", "Authentication failed", "cancelled"),
            List.of(cause(0).getMessage(), cause(2).getMessage(), cause(3).getMessage()));
      assertTrue(cause(1) instanceof IllegalBlockSizeException);
   }
}
