/*
 * Holds display style settings (margins, paddings, spacing, layout, color, font, background and
 * border) plus a small table of extra properties keyed by short ids. The typed getters scan the
 * key array in order and return null when the table is absent or the key is not found. read and
 * write handle every field except label in one fixed order, so the two methods must be changed
 * together.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;

public final class PropertyTable implements Persistable {
   public static final Boolean TRUE_VALUE = Boolean.TRUE;
   public static final Boolean FALSE_VALUE = Boolean.FALSE;
   /**
    * Transient and skipped by both read and write, so it is never restored from a stream.
    */
   public transient String label;
   public Drawable background;
   public Primitive border;
   public Font font;
   /**
    * Plain color, used by getColor only while colorSource is null.
    */
   private int color;
   public ColorSource colorSource;
   public int paddingLeft;
   public int paddingTop;
   public int paddingRight;
   public int paddingBottom;
   public int padY;
   public int spacing;
   public int marginLeft;
   public int marginTop;
   public int marginRight;
   public int marginBottom;
   public int layout;
   // keys and values are parallel arrays: values[n] belongs to keys[n]
   private short[] keys;
   private Object[] values;

   public PropertyTable() {
      // Defaults: the four paddings, padY and spacing are 1, layout is 20, color is 0, and there
      // are no properties.
      this(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 20, 0, (ColorSource)null, (Font)null, (Drawable)null, (Primitive)null, (short[])null, (Object[])null);
   }

   /**
    * Margins and then paddings are taken left, right, top, bottom, which differs from the field
    * declaration order. The keys and values array references are stored as given, so later changes
    * to those arrays show through here.
    */
   public PropertyTable(int marginLeft, int marginRight, int marginTop, int marginBottom, int paddingLeft, int paddingRight, int paddingTop, int paddingBottom, int padY, int spacing, int layout, int color, ColorSource colorSource, Font font, Drawable background, Primitive border, short[] keys, Object[] values) {
      this.marginLeft = marginLeft;
      this.marginRight = marginRight;
      this.marginTop = marginTop;
      this.marginBottom = marginBottom;
      this.paddingLeft = paddingLeft;
      this.paddingRight = paddingRight;
      this.paddingTop = paddingTop;
      this.paddingBottom = paddingBottom;
      this.padY = padY;
      this.spacing = spacing;
      this.layout = layout;
      this.color = color;
      this.colorSource = colorSource;
      this.font = font;
      this.background = background;
      this.border = border;
      this.values = values;
      this.keys = keys;
   }

   /**
    * Returns the toString of the value at the first matching key; a null value and a missing key
    * both give null, so callers cannot tell them apart.
    */
   public final String getString(int key) {
      if (this.keys == null) {
         return null;
      } else {
         // The loop runs over keys, so values must be at least as long as keys; with duplicate
         // keys the first index wins.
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

   /**
    * A value under the key must be an Integer or a ColorSource; any other type makes the cast
    * below throw ClassCastException.
    */
   public final Integer getInteger(int key) {
      if (this.keys == null) {
         return null;
      } else {
         for(int index = 0; index < this.keys.length; ++index) {
            if (this.keys[index] == key) {
               Object value;
               if ((value = this.values[index]) instanceof ColorSource) {
                  // computed values are cached on the source after the first lookup
                  ColorSource source;
                  // Only the first lookup calls compute. If compute would later return a different
                  // number, this getter keeps returning the cached Integer until cachedValue is
                  // set back to null.
                  if ((source = (ColorSource)value).cachedValue == null) {
                     source.cachedValue = new Integer(source.compute());
                  }

                  return source.cachedValue;
               }

               return (Integer)value;
            }
         }

         return null;
      }
   }

   /**
    * Same scan as getValue; a value that is not a Boolean makes the cast throw ClassCastException.
    */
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

   /**
    * Only the background is told to update; border, font and colorSource are left as they are.
    */
   public final void refresh() {
      if (this.background != null) {
         this.background.update();
      }

   }

   /**
    * A colorSource overrides color and is computed on every call, unlike the cached values in
    * getInteger.
    */
   public final int getColor() {
      if (this.colorSource != null) {
         return this.colorSource.compute();
      } else {
         return this.color;
      }
   }

   /**
    * Fields are read in exactly the order write emits them: objects through Serializer, ints as
    * four-byte big-endian values. label keeps whatever value it had before.
    */
   public final void read(DataInputStream stream) throws IOException {
      this.background = (Drawable)Serializer.readObject(stream);
      this.border = (Primitive)Serializer.readObject(stream);
      this.font = (Font)Serializer.readObject(stream);
      this.color = stream.readInt();
      this.colorSource = (ColorSource)Serializer.readObject(stream);
      this.paddingLeft = stream.readInt();
      this.paddingRight = stream.readInt();
      this.paddingTop = stream.readInt();
      this.paddingBottom = stream.readInt();
      this.padY = stream.readInt();
      this.spacing = stream.readInt();
      this.marginLeft = stream.readInt();
      this.marginRight = stream.readInt();
      this.marginTop = stream.readInt();
      this.marginBottom = stream.readInt();
      this.layout = stream.readInt();
      // keys and values arrive as separate objects, so nothing here checks that their lengths
      // match.
      this.keys = (short[])Serializer.readObject(stream);
      this.values = (Object[])Serializer.readObject(stream);
   }

   /**
    * Any field added here needs a matching read at the same position in read, or every later field
    * is read out of alignment.
    */
   public final void write(DataOutputStream stream) throws IOException {
      Serializer.writeObject(this.background, stream);
      Serializer.writeObject(this.border, stream);
      Serializer.writeObject(this.font, stream);
      stream.writeInt(this.color);
      Serializer.writeObject(this.colorSource, stream);
      stream.writeInt(this.paddingLeft);
      stream.writeInt(this.paddingRight);
      stream.writeInt(this.paddingTop);
      stream.writeInt(this.paddingBottom);
      stream.writeInt(this.padY);
      stream.writeInt(this.spacing);
      stream.writeInt(this.marginLeft);
      stream.writeInt(this.marginRight);
      stream.writeInt(this.marginTop);
      stream.writeInt(this.marginBottom);
      stream.writeInt(this.layout);
      Serializer.writeObject(this.keys, stream);
      Serializer.writeObject(this.values, stream);
   }
}
