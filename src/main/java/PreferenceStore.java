/*
 * Keeps one shared instance per key. Each instance loads a Hashtable of values stored under that
 * key through RecordStoreStorage and writes the whole table back on every put. Reads return a
 * caller-supplied default when a name is absent.
 */
import java.io.IOException;
import java.util.Hashtable;

public final class PreferenceStore
{
  private static final Hashtable cache = new Hashtable();
  private RecordStoreStorage keyStore;
  private String key;
  private Hashtable values;
  
  private PreferenceStore(String key)
  {
    this.key = key;
    // keyStore is always null at this point in the constructor, so this block always runs.
    if (this.keyStore == null) {
      try
      {
        this.keyStore = new RecordStoreStorage();
        this.values = ((Hashtable)this.keyStore.loadObject(key));
      }
      catch (IOException ex)
      {
        this.values = new Hashtable();
      }
    }
  }
  
  public static PreferenceStore getInstance(String key)
  {
    if (cache.get(key) == null) {
      cache.put(key, new PreferenceStore(key));
    }
    return (PreferenceStore)cache.get(key);
  }
  
  public final Object getValue(String key, Object value)
  {
    // Hashtable holds no null values, so a null result means the name is absent.
    Object loaded = this.values.get(key);
    if (loaded == null) {
      loaded = value;
    }
    return loaded;
  }
  
  public final void putValue(String key, Object value)
  {
    try
    {
      this.values.put(key, value);
      // The full table is saved on each put. On IOException the new value stays in memory but is
      // not stored.
      this.keyStore.saveObject(this.values, this.key);
    }
    catch (IOException ex) {}
  }
}
