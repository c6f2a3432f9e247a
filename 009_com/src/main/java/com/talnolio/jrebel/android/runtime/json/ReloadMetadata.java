/*
 * Converts a SharedClassInfoHandler to and from a serializable snapshot, and streams that snapshot
 * with the FST serializer. from copies the handler's name, class-info wrappers, string indices and
 * constructor cache into a ReloadMetadataInfo, and flattens the signature map into a list of
 * key/value entries; getInfo rebuilds a new handler the other way. write and read move the whole
 * ReloadMetadata through one shared Android-default FSTConfiguration, so writer and reader depend
 * on the same registered classes. A null handler gives metadata whose info is null, and getInfo
 * then returns null.
 */
package com.talnolio.jrebel.android.runtime.json;

import com.talnolio.jrebel.android.runtime.classinfo.SharedClassInfoHandler;
import com.talnolio.jrebel.android.runtime.json.classinfo.ConstructorCacheEntry;
import com.talnolio.jrebel.android.runtime.json.classinfo.RuntimeClassInfoWrapper;
import com.talnolio.jrebel.android.runtime.json.classinfo.SignatureKey;
import com.talnolio.jrebel.android.runtime.json.reflection.ConstructorWrapper;
import com.talnolio.jrebel.android.runtime.json.reflection.FieldWrapper;
import com.talnolio.jrebel.android.runtime.json.reflection.MethodWrapper;
import com.talnolio.jrebel.android.runtime.json.reflection.ReflectionInfo;
import com.talnolio.jrebel.android.runtime.json.reflection.annotation.AnnotationClassInfo;
import com.talnolio.jrebel.android.runtime.json.reflection.annotation.AnnotationInfo;
import com.talnolio.jrebel.android.runtime.json.reflection.annotation.ArrayValue;
import com.talnolio.jrebel.android.runtime.json.reflection.annotation.EnumValue;
import com.talnolio.jrebel.android.runtime.json.reflection.annotation.PrimitiveArrayValue;
import com.talnolio.jrebel.android.runtime.json.reflection.annotation.PrimitiveType;
import com.talnolio.jrebel.android.runtime.json.reflection.annotation.PrimitiveValue;
import com.talnolio.jrebel.android.runtime.json.reflection.annotation.Value;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.nustaq.serialization.FSTConfiguration;
import org.nustaq.serialization.FSTObjectInput;
import org.nustaq.serialization.FSTObjectOutput;

public class ReloadMetadata implements Serializable {
   /**
    * Null when built from a null handler; all handler state lives in this one field.
    */
   private final ReloadMetadataInfo info;

   private static final FSTConfiguration
         configuration = FSTConfiguration.createAndroidDefaultConfiguration(); // create configuration
          static {  // register the serialized classes with the configuration
             // Registration lets FST write these classes as short ids instead of full names, so
             // writer and reader need the same list in the same order. Changing or reordering
             // entries breaks reading of streams written before the change. getClass on each
             // PrimitiveType constant registers its runtime class, which differs from
             // PrimitiveType.class when that constant has its own body.
             configuration.registerClass(
                   ReloadMetadata.class,
                   ReloadMetadataInfo.class,
                   RuntimeClassInfoWrapper.class,
                   ReflectionInfo.class,
                   MethodWrapper.class,
                   ConstructorWrapper.class,
                   FieldWrapper.class,
                   AnnotationInfo.class,
                   Value.class,
                   PrimitiveValue.class,
                   PrimitiveType.class,
                   PrimitiveType.B.getClass(),
                   PrimitiveType.C.getClass(),
                   PrimitiveType.D.getClass(),
                   PrimitiveType.F.getClass(),
                   PrimitiveType.I.getClass(),
                   PrimitiveType.J.getClass(),
                   PrimitiveType.L.getClass(),
                   PrimitiveType.S.getClass(),
                   PrimitiveType.T.getClass(),
                   PrimitiveType.Z.getClass(),
                   EnumValue.class,
                   PrimitiveArrayValue.class,
                   ArrayValue.class,
                   AnnotationClassInfo.class,
                   SignatureCacheEntry.class,
                   SignatureKey.class,
                   ConstructorCacheEntry.class);
          }

   /**
    * Private, so instances come only from from or from read.
    */
   private ReloadMetadata(ReloadMetadataInfo info) {
      this.info = info;
   }

   /**
    * The classInfos, stringCache and constructorCache fields are plain reference assignments, so
    * they share the handler's maps. Changes made to the handler before write show up in what is
    * written.
    */
   public static ReloadMetadata from(SharedClassInfoHandler info) {
      ReloadMetadataInfo metadata = null;
      if (info != null) {
         metadata = new ReloadMetadataInfo();
         metadata.versionId = info.name;
         metadata.classInfos = info.wrapperCache;
         metadata.stringCache = info.classIndices;
         // The only field that changes shape: a map such as {k1=3, k2=7} becomes two
         // SignatureCacheEntry objects with values 3 and 7, in the map's iteration order.
         metadata.signatureCache = read(info.signatureIndices);
         metadata.constructorCache = info.constructorCache;
      }
      return new ReloadMetadata(metadata);
   }

   /**
    * Builds a fresh handler on each call. wrapperCache is filled by putAll into the handler's own
    * map, while classIndices and constructorCache are assigned by reference and signatureIndices
    * gets a newly built map.
    */
   public SharedClassInfoHandler getInfo() {
      if (info == null) {
         return null;
      }
      SharedClassInfoHandler classInfoHandler = new SharedClassInfoHandler();
      classInfoHandler.name = info.versionId;
      classInfoHandler.wrapperCache.putAll(info.classInfos);
      classInfoHandler.classIndices = info.stringCache;
      classInfoHandler.signatureIndices = write(info.signatureCache);
      classInfoHandler.constructorCache = info.constructorCache;
      return classInfoHandler;
   }

   /**
    * Reads exactly one object with the shared configuration and casts it to ReloadMetadata. An
    * unknown class surfaces as IOException with the original cause, and any other stored type
    * fails the cast. The stream is left open for the caller to close.
    */
   public static ReloadMetadata read(InputStream is) throws IOException {

      FSTObjectInput in = new FSTObjectInput(is, configuration);

      try {
         final Object obj = in.readObject();

         return (ReloadMetadata) obj;

      } catch (ClassNotFoundException e) {
         throw new IOException("Could not find class", e);
      }

   }

   /**
    * Flushes but does not close the stream, so the caller owns it. An IOException still escapes,
    * unchecked, through sneakyThrow even though the signature declares none.
    */
   public void write(OutputStream os) {

      FSTObjectOutput out = new FSTObjectOutput(os, configuration);

      try {
         out.writeObject(this);
         out.flush();
      } catch(IOException e) {
         // sneakyThrow already throws; the throw keyword only tells the compiler that control ends
         // here.
         throw sneakyThrow(e);
      }
   }

   /**
    * Null passes through as null, so a handler with no signature indices comes back as null rather
    * than as an empty map.
    */
   private static List<SignatureCacheEntry> read(Map<SignatureKey, Integer> map) {
      if (map == null) {
         return null;
      }
      List<SignatureCacheEntry> result = new ArrayList<SignatureCacheEntry>();
      for (Map.Entry<SignatureKey, Integer> entry : map.entrySet()) {
         SignatureCacheEntry cacheEntry = new SignatureCacheEntry();
         cacheEntry.key = entry.getKey();
         cacheEntry.value = entry.getValue();
         result.add(cacheEntry);
      }
      return result;
   }

   /**
    * The inverse of read(Map). Null stays null; otherwise it rebuilds a HashMap, and if two
    * entries share a key the later one wins.
    */
   private static Map<SignatureKey, Integer> write(List<SignatureCacheEntry> list) {
      if (list == null) {
         return null;
      }
      Map<SignatureKey, Integer> result = new HashMap<SignatureKey, Integer>();
      for (SignatureCacheEntry entry : list) {
         result.put(entry.key, entry.value);
      }
      return result;
   }

   /**
    * The serialized payload. Its names differ from the handler's: versionId holds the handler's
    * name, stringCache its classIndices and signatureCache its signatureIndices.
    */
   static class ReloadMetadataInfo implements Serializable {
      public String versionId;
      public Map<String, RuntimeClassInfoWrapper> classInfos;
      public Map<String, Integer> stringCache;
      public List<SignatureCacheEntry> signatureCache;
      public Map<Integer, ConstructorCacheEntry> constructorCache;

      private ReloadMetadataInfo() {
      }
   }

   /**
    * One key/value pair of the signature map, stored as an object so that the map travels as a
    * list.
    */
   static class SignatureCacheEntry implements Serializable {
      public SignatureKey key;
      public int value;

      private SignatureCacheEntry() {
      }
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
      // T is erased at runtime, so this unchecked cast does nothing and the original exception is
      // thrown unchanged.
      throw (T) t;
   }
}
