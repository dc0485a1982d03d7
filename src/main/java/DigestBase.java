/**
 * Feeds input to processWord in 4-byte words and counts every byte, padding included, for the
 * final length.
 */
public abstract class DigestBase
{
  private byte[] buffer;
  private int bufferLength;
  private long byteCount;
  
  protected DigestBase()
  {
    this.buffer = new byte[4];
    this.bufferLength = 0;
  }
  
  private void writeByte(byte value)
  {
    this.buffer[(this.bufferLength++)] = value;
    if (this.bufferLength == this.buffer.length)
    {
      processWord(this.buffer, 0);
      this.bufferLength = 0;
    }
    this.byteCount += 1L;
  }
  
  public final void update(byte[] data, int offset, int length)
  {
    // First tops up a partly filled buffer so later words start on a word boundary.
    while ((this.bufferLength != 0) && (length > 0))
    {
      writeByte(data[offset]);
      offset++;length--;
    }
    // Uses > rather than >=, so an exact last word goes through writeByte, which still processes
    // it.
    while (length > this.buffer.length)
    {
      processWord(data, offset);
      offset += this.buffer.length;
      length -= this.buffer.length;
      this.byteCount += this.buffer.length;
    }
    while (length > 0)
    {
      writeByte(data[offset]);
      offset++;length--;
    }
  }
  
  public final void finish()
  {
    // Padding: a single 0x80 byte, zeros up to the word boundary, then the length in bits
    long bitLength = this.byteCount << 3;
    // bitLength was taken before padding, because writeByte also counts the padding bytes. If 0x80
    // fills the word, the loop adds no zeros.
    writeByte(Byte.MIN_VALUE);
    while (this.bufferLength != 0) {
      writeByte((byte)0);
    }
    processLength(bitLength);
    transform();
  }
  
  public void reset()
  {
    this.byteCount = 0L;
    this.bufferLength = 0;
    for (int i = 0; i < this.buffer.length; i++) {
      this.buffer[i] = 0;
    }
  }
  
  protected abstract void processWord(byte[] data, int offset);
  
  protected abstract void processLength(long bitLength);
  
  protected abstract void transform();
}
