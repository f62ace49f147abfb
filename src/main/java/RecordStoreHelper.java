import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RecordStoreHelper {

   /**
    * Used to save an item in a RMS record store
    */
   public static void save(ByteBuffer source, String storeName) throws RecordStoreException {

      RecordStore s = null;
      try {
         s = RecordStore.openRecordStore(storeName, true);

         byte[] data = source.getData();
         int i = source.size();
         // A size of -1 marks an item never stored, so it is added and the new record id kept in
         // its size; any other value is taken as an existing record id and overwritten.
         if (i == -1) {
            i = s.addRecord(data, 0, data.length);
            source.setSize(i);

         } else {
            s.setRecord(i, data, 0, data.length);
         }

      } finally {
         // The store is closed even when a write throws, and a failure to close is dropped so it
         // never hides the original exception.
         if (s != null) {
            try {
               s.closeRecordStore();
            } catch (RecordStoreException ignore) {
            }
         }
      }
   }


   /**
    * Used to delete an item from a RMS record store
    */
   public static void delete(ByteBuffer source, String storeName) throws RecordStoreException {

      RecordStore s = null;
      try {
         s = RecordStore.openRecordStore(storeName, true);

         // The id comes from the size set by save or load; an item with size -1 was never stored
         // and has no record to delete.
         int i = source.size(); // to delete a record you must know it's id save(ByteBuffer, String) MUST have been used prior
         s.deleteRecord(i); // delete the record

      } finally {
         if (s != null) {
            try {
               s.closeRecordStore();
            } catch (RecordStoreException ignore) {
            }
         }
      }
   }


   /**
    * Used to load a list of items from a RMS record store
    */
   public static Vector load(String storeName, Class itemClass) throws RecordStoreException {

      // Load old data from record store
      RecordStore s = null;
      RecordEnumeration e = null;
      try {
         s = RecordStore.openRecordStore(storeName, true);
         Vector l = new Vector(s.getNumRecords());

         // No filter, no comparator and no tracking, so records come back in an order the store
         // chooses, not by id.
         e = s.enumerateRecords(null, null, false);
         while (e.hasNextElement()) {
            ByteBuffer item;
            try {
               // The class needs a public no-argument constructor and must be a ByteBuffer
               // subtype, or this throws.
               item = (ByteBuffer) itemClass.newInstance();
            } catch (IllegalAccessException ex) {
               throw new IllegalArgumentException(ex.getMessage());
            } catch (InstantiationException ex) {
               throw new IllegalArgumentException(ex.getMessage());
            }
            int id = e.nextRecordId();
            // Each loaded item keeps its record id in its size, so a later save overwrites that
            // record rather than adding a copy.
            item.setSize(id);
            item.setData(s.getRecord(id));
            l.addElement(item);
         }

         return l;
      } finally {
         // The enumeration is destroyed before the store is closed.
         if (e != null) {
            e.destroy();
         }
         if (s != null) {
            try {
               s.closeRecordStore();
            } catch (RecordStoreException ignore) {
            }
         }
      }
   }
}
