/*
 * Adapts java.util.zip.CRC32 to the MessageDigest API, so standard digest calls produce a
 * four-byte CRC32. Every update feeds the checksum field, engineDigest reads its current value,
 * and engineReset clears it.
 */
package app.analytics;

import java.security.MessageDigest;
import java.util.zip.CRC32;

public final class Crc32Digest extends MessageDigest {
  public CRC32 checksum = new CRC32();
  
  public Crc32Digest() {
    super("CRC");
  }
  
  // Returns the CRC32 value as four big-endian bytes.
  @Override
  public final byte[] engineDigest() {
    long value = this.checksum.getValue();
    // Each byte is masked and shifted down, most significant first: a value of 0x12345678 gives
    // 0x12, 0x34, 0x56, 0x78.
    return new byte[] { (byte)(int)((value & 0xFF000000) >> 24), (byte)(int)((value & 0xFF0000) >> 16), (byte)(int)((value & 0xFF00) >> 8), (byte)(int)((value & 0xFF) >> 0) };
  }
  
  @Override
  public final void engineReset() {
    this.checksum.reset();
  }
  
  @Override
  public final void engineUpdate(byte input) {
    this.checksum.update(input);
  }
  
  @Override
  public final void engineUpdate(byte[] bytes, int offset, int length) {
    this.checksum.update(bytes, offset, length);
  }
}
