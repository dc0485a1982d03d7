/**
 * Maps style and size names, ignoring case, to the MIDP Font constants (italic 2, bold 1,
 * underlined 4; large 16, medium 0, small 8). Unknown names fall back to plain style or small
 * size, and a null name throws NullPointerException.
 */
public final class FontAttributes
{
  public static int fontStyleFromName(String raw)
  {
    if (raw.equalsIgnoreCase("italic")) {
      return 2;
    }
    if (raw.equalsIgnoreCase("bold")) {
      return 1;
    }
    if (raw.equalsIgnoreCase("underlined")) {
      return 4;
    }
    return 0;
  }
  
  public static int fontSizeFromName(String name)
  {
    if (name.equalsIgnoreCase("large")) {
      return 16;
    }
    if (name.equalsIgnoreCase("medium")) {
      return 0;
    }
    if (name.equalsIgnoreCase("small")) {
      return 8;
    }
    return 8;
  }
}
