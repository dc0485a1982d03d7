/**
 * Mutable pair of double coordinates, with public fields and no behaviour.
 */
public final class DoublePoint
{
  public double x;
  public double y;
}
