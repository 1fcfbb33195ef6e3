package com.obvavik.ai.embedding;

import com.obvavik.common.UnforeseenException;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;
import java.util.UUID;

/**
 * Generate stable Ids for fragments
 *
 */
public final class StableIds {

  /** Namespace UUID for stable ids */
  private static final UUID NAMESPACE = UUID.fromString("d7b6f9aa-0686-448b-9fb7-633bb7bdb3f3");

  private StableIds() { /* no-op */ }

  /**
   * Generate a stable UUID for a chunk, based on a stable document identifier, fragment id, and chunk
   * sequence.
   *
   * @param path Document identifier
   * @param fragmentId Fragment identifier
   * @param sequence Sequence number of the chunk within the fragment
   *
   * @return Stable UUID v5
   */
  public static UUID toUUID(String path, String fragmentId, int sequence) {
    Objects.requireNonNull(path);
    Objects.requireNonNull(fragmentId);
    // The sequence is encoded in 10 bits (a low byte plus two high bits), hence the range 0..1023.
    if (sequence < 0 || sequence > 1023)
      throw new IllegalArgumentException("s must be in [0..1023]");

    byte[] nameBytes = canonicalNameBytes(path, fragmentId, sequence);
    return uuidV5(NAMESPACE, nameBytes);
  }

  /**
   * Generate a stable UUID for a chunk, based on group identifier, uri identifier, fragment id, and
   * chunk sequence.
   *
   * @param group Group identifier
   * @param uri URI identifier
   * @param fragmentId Fragment identifier
   * @param sequence Sequence number of the chunk within the fragment
   *
   * @return Stable UUID v5
   */
  public static UUID toUUID(long group, long uri, String fragmentId, int sequence) {
    Objects.requireNonNull(fragmentId);
    if (sequence < 0 || sequence > 1023)
      throw new IllegalArgumentException("s must be in [0..1023]");

    byte[] nameBytes = canonicalNameBytes(group, uri, fragmentId, sequence);
    return uuidV5(NAMESPACE, nameBytes);
  }

  /**
   * Example: path "/a", fragment "f", sequence 3 gives 4+2+1+4+1 = 12 bytes, with no high byte.
   */
  private static byte[] canonicalNameBytes(String path, String fragment, int s) {
    // length-prefix each string to avoid ambiguity between u/f boundaries
    byte[] pUtf8 = path.getBytes(StandardCharsets.UTF_8);
    byte[] fUtf8 = fragment.getBytes(StandardCharsets.UTF_8);

    // name = len(u)(4) + u + s(1) + len(f)(4) + f + optional high byte
    ByteArrayOutputStream out = new ByteArrayOutputStream(
        4 + pUtf8.length + 1 + 4 + fUtf8.length + 1);

    // [len(u):4]
    out.writeBytes(ByteBuffer.allocate(4).putInt(pUtf8.length).array());
    // [u] (raw bytes)
    out.writeBytes(pUtf8);
    // [s] (low byte)
    out.write(s & 0xFF);

    // [len(f):4]
    out.writeBytes(ByteBuffer.allocate(4).putInt(fUtf8.length).array());
    // [f] (raw bytes)
    out.writeBytes(fUtf8);

    // optional high byte (for s > 255)
    appendSequenceHighByte(out, s);

    return out.toByteArray();
  }

  /**
   * Group and uri are fixed 8-byte big-endian longs, so unlike the path variant they need no
   * length prefix.
   */
  private static byte[] canonicalNameBytes(long g, long u, String f, int s) {
    byte[] fUtf8 = f.getBytes(StandardCharsets.UTF_8);

    // name = g(8) + u(8) + s(1) + len(f)(4) + f + optional high byte
    ByteArrayOutputStream out = new ByteArrayOutputStream(8 + 8 + 1 + 4 + fUtf8.length + 1);

    // [g]
    out.writeBytes(ByteBuffer.allocate(8).putLong(g).array());
    // [u]
    out.writeBytes(ByteBuffer.allocate(8).putLong(u).array());
    // [s] (low byte)
    out.write(s & 0xFF);

    // [len(f):4]
    out.writeBytes(ByteBuffer.allocate(4).putInt(fUtf8.length).array());
    // [f] (raw bytes)
    out.writeBytes(fUtf8);

    // optional high byte (for s > 255)
    appendSequenceHighByte(out, s);

    return out.toByteArray();
  }

  private static void appendSequenceHighByte(ByteArrayOutputStream out, int s) {
    // The low byte is always written; if s > 255, the high byte (bits 8-9) follows:
    // - remaining == 0 => low byte only
    // - remaining == 1 => high byte follows
    if (s > 0xFF) {
      // Example: s = 700 (0x2BC) writes 0xBC as the low byte and 0x02 here. The fragment length
      // prefix fixes where the fragment ends, so this trailing byte cannot be confused with
      // fragment bytes.
      out.write((s >>> 8) & 0x03);
    }
  }

  /**
   * Generate a UUID 5 (name based) from a namespace UUID and a name byte array.
   *
   * @param namespace The namespace (must be a valid UUID)
   * @param name The name
   *
   * @return A UUID based on namespace and name
   */
  private static UUID uuidV5(UUID namespace, byte[] name) {
    try {
      // Generate the SHA-1 hash
      MessageDigest sha1 = MessageDigest.getInstance("SHA-1");

      // Add the namespace and name
      sha1.update(uuidToBytes(namespace));
      // Namespace bytes go first, then the name, as in the standard name-based UUID layout;
      // changing either changes every stored id.
      sha1.update(name);

      // Take the first 16 bytes
      byte[] hash = sha1.digest();

      // Turn into a UUID

      // Set version = 5 => in upper 4 bits of time_hi_and_version (byte 6)
      hash[6] = (byte) ((hash[6] & 0x0F) | 0x50);

      // Set variant = IETF => top two bits of clock_seq_hi_and_reserved (byte 8) = 10xxxxxx
      hash[8] = (byte) ((hash[8] & 0x3F) | 0x80);

      // SHA-1 yields 20 bytes; only the first 16 form the UUID.
      ByteBuffer bb = ByteBuffer.wrap(hash, 0, 16);
      // Read big-endian, matching the byte order written by uuidToBytes.
      return new UUID(bb.getLong(), bb.getLong());

    } catch(NoSuchAlgorithmException ex) {
      // Every Java platform must support SHA-1.
      throw new UnforeseenException(ex); // Should not happen
    }
  }

  /**
   * Returns the given UUID as a array of bytes
   *
   * @param uuid the UUID
   *
   * @return the array of bytes
   */
  private static byte[] uuidToBytes(UUID uuid) {
    // Big-endian, most significant half first, giving the UUID's canonical byte order.
    ByteBuffer bb = ByteBuffer.allocate(16);
    bb.putLong(uuid.getMostSignificantBits());
    bb.putLong(uuid.getLeastSignificantBits());
    return bb.array();
  }

}
