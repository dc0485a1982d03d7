/*
 * Combines element hash codes with the multiplier 31, so order matters. A null vector gives 31, an
 * empty one gives 1, and a null element throws NullPointerException.
 */
import java.util.Vector;

public final class VectorHash
{
  public static int hashVector(Vector v)
  {
    if (v == null) {
      return 31;
    }
    int result = 1;
    for (int i = 0; i < v.size(); i++) {
      result = 31 * result + v.elementAt(i).hashCode();
    }
    return result;
  }
}
