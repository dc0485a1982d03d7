import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;

/**
 * Layout settings plus a small key-value property store. The label field is transient and is never
 * written by write.
 */
public final class PropertyTable implements Persistable {
   public static final Boolean TRUE_VALUE = Boolean.TRUE;
   public static final Boolean FALSE_VALUE = Boolean.FALSE;
   public transient String label;
   public Drawable owner;
   public Primitive handler;
   public Font font;
   private int count;
   public ColorSource counter;
   public int mode;
   public int align;
   public int anchor;
   public int padX;
   public int padY;
   public int spacing;
   public int x;
   public int width;
   public int y;
   public int height;
   public int rows;
   // keys and values are parallel arrays: values[n] belongs to keys[n]
   private short[] keys;
   private Object[] values;

   public PropertyTable() {
      // Defaults: mode, anchor, align, padX, padY and spacing are 1, rows is 20, count is 0, and
      // there are no properties.
      this(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 20, 0, (ColorSource)null, (Font)null, (Drawable)null, (Primitive)null, (short[])null, (Object[])null);
   }

   public PropertyTable(int x, int y, int width, int height, int mode, int anchor, int align, int padX, int padY, int spacing, int rows, int count, ColorSource counter, Font font, Drawable owner, Primitive handler, short[] keys, Object[] values) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      this.mode = mode;
      this.anchor = anchor;
      this.align = align;
      this.padX = padX;
      this.padY = padY;
      this.spacing = spacing;
      this.rows = rows;
      this.count = count;
      this.counter = counter;
      this.font = font;
      this.owner = owner;
      this.handler = handler;
      this.values = values;
      this.keys = keys;
   }

   /**
    * All getters scan keys linearly and return the value at the first match, so a later duplicate
    * key is never seen. A null keys array or no match gives null.
    */
   public final String getString(int key) {
      if (this.keys == null) {
         return null;
      } else {
         // values must be at least as long as keys, or a match past its end throws.
         for(int index = 0; index < this.keys.length; ++index) {
            if (this.keys[index] == key) {
               Object value;
               return (value = this.values[index]) == null ? null : value.toString();
            }
         }

         return null;
      }
   }

   public final Object getValue(int key) {
      if (this.keys == null) {
         return null;
      } else {
         for(int index = 0; index < this.keys.length; ++index) {
            if (this.keys[index] == key) {
               return this.values[index];
            }
         }

         return null;
      }
   }

   public final Integer getInteger(int key) {
      if (this.keys == null) {
         return null;
      } else {
         for(int index = 0; index < this.keys.length; ++index) {
            if (this.keys[index] == key) {
               Object value;
               // Only the first lookup calls compute. Later changes in the source are not seen
               // while its cachedValue stays set.
               if ((value = this.values[index]) instanceof ColorSource) {
                  // computed values are cached on the source after the first lookup
                  ColorSource source;
                  if ((source = (ColorSource)value).cachedValue == null) {
                     source.cachedValue = new Integer(source.compute());
                  }

                  return source.cachedValue;
               }

               // A stored value of any other non-null type throws ClassCastException here.
               return (Integer)value;
            }
         }

         return null;
      }
   }

   public final Boolean getBoolean(int key) {
      if (this.keys == null) {
         return null;
      } else {
         for(int index = 0; index < this.keys.length; ++index) {
            if (this.keys[index] == key) {
               return (Boolean)this.values[index];
            }
         }

         return null;
      }
   }

   public final void refresh() {
      if (this.owner != null) {
         this.owner.update();
      }

   }

   /**
    * A counter overrides count and is computed on every call, unlike the cached values in
    * getInteger.
    */
   public final int getCount() {
      if (this.counter != null) {
         return this.counter.compute();
      } else {
         return this.count;
      }
   }

   /**
    * Fields are read in exactly the order write emits them, which differs from the constructor's
    * parameter order. Change both methods together.
    */
   public final void read(DataInputStream stream) throws IOException {
      this.owner = (Drawable)Serializer.readObject(stream);
      this.handler = (Primitive)Serializer.readObject(stream);
      this.font = (Font)Serializer.readObject(stream);
      this.count = stream.readInt();
      this.counter = (ColorSource)Serializer.readObject(stream);
      this.mode = stream.readInt();
      this.anchor = stream.readInt();
      this.align = stream.readInt();
      this.padX = stream.readInt();
      this.padY = stream.readInt();
      this.spacing = stream.readInt();
      this.x = stream.readInt();
      this.y = stream.readInt();
      this.width = stream.readInt();
      this.height = stream.readInt();
      this.rows = stream.readInt();
      this.keys = (short[])((short[])Serializer.readObject(stream));
      this.values = (Object[])((Object[])Serializer.readObject(stream));
   }

   public final void write(DataOutputStream stream) throws IOException {
      Serializer.writeObject(this.owner, stream);
      Serializer.writeObject(this.handler, stream);
      Serializer.writeObject(this.font, stream);
      stream.writeInt(this.count);
      Serializer.writeObject(this.counter, stream);
      stream.writeInt(this.mode);
      stream.writeInt(this.anchor);
      stream.writeInt(this.align);
      stream.writeInt(this.padX);
      stream.writeInt(this.padY);
      stream.writeInt(this.spacing);
      stream.writeInt(this.x);
      stream.writeInt(this.y);
      stream.writeInt(this.width);
      stream.writeInt(this.height);
      stream.writeInt(this.rows);
      Serializer.writeObject(this.keys, stream);
      Serializer.writeObject(this.values, stream);
   }
}
