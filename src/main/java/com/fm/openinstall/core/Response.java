/*
 * Carries the status code and message pair that HttpClient returns. It also gives static helpers
 * for the "FM_config" preferences, which hold the first-launch flag, the repeat counter and the
 * market id. readSigningBlock scans backwards from the end of the file for the End of Central
 * Directory record and takes the central directory offset from it. It checks the 24-byte footer
 * just before that offset, reads the whole block and splits it into ID-value pairs in a BlockList.
 * After the record is found, any mismatch returns ApkSigningInfo holding only the EOCD; only a
 * missing record returns null.
 */
package com.fm.openinstall.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.fm.openinstall.apk.ApkSigningInfo;
import com.fm.openinstall.apk.BlockList;
import com.fm.openinstall.apk.EndOfCentralDirectory;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Arrays;

/**
 *
 * 模型，类似于http的status code 和 text
 *
 */
public final class Response {
    /**
     * The same file that OpenInstall.isValidInstall opens directly, so both sides work on one
     * store.
     */
    static final String FLAGS_PREF_NAME = "FM_config";

    static final String PREF_MARKET = "FM_market";
    /**
     * InstallTask and WakeUpTask treat 0 as success. The no-argument constructor leaves code 0 and
     * message null.
     */
    private int code;
    private String message;

    public Response() {
    }

    public Response(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public final int getCode() {
        return code;
    }

    public final String getMessage() {
        return message;
    }

    public static void savePrefInt(Context context, String name, int flag) {
        SharedPreferences preferences = context.getSharedPreferences(FLAGS_PREF_NAME, Context.MODE_PRIVATE);
        // apply writes to disk asynchronously but updates the in-memory value at once, so a
        // following getPrefInt in the same process sees it.
        preferences.edit().putInt(name, flag).apply();
    }

    public static int getPrefInt(Context context, String name) {
        SharedPreferences preferences = context.getSharedPreferences(FLAGS_PREF_NAME, Context.MODE_PRIVATE);
        // A missing key reads as 0, so the first getInstall stores 1.
        return preferences.getInt(name, 0);
    }

    public static void clearPrefFlag(Context context, String name) {
        SharedPreferences preferences = context.getSharedPreferences(FLAGS_PREF_NAME, Context.MODE_PRIVATE);
        // Writes false rather than removing the key, because a removed key would fall back to the
        // true default in isValidInstall.
        preferences.edit().putBoolean(name, false).apply();
    }

    public static void savePrefString(Context context, String name, String data) {
        SharedPreferences preferences = context.getSharedPreferences(FLAGS_PREF_NAME, Context.MODE_PRIVATE);
        preferences.edit().putString(name, data).apply();
    }

    /**
     * Reads into buf from channel at the given position
     *
     * @return the number of bytes actually read, which might be smaller than readBytes
     * if the end of the channel is reached
     * @throws IOException
     */
    private static int readFully(final FileChannel channel, long pos, byte[] buf,
                                 int offset, int readBytes) throws IOException {
        // The wrap covers only buf[offset, offset + readBytes), so reads never write outside that
        // window.
        final ByteBuffer buffer = ByteBuffer.wrap(buf, offset, readBytes);
        int bufRead = 0;

        while (bufRead < readBytes) {
            // A positional read does not move the channel's own position. Short reads repeat at
            // the advanced position until the window is full or the file ends.
            final int read = channel.read(buffer, pos + bufRead);
            if (read == -1) {
                break;
            }
            bufRead += read;
        }

        return bufRead;
    }

    /**
     * Finds the ZIP End of Central Directory record (EOCD) and, if present, the APK Signing Block,
     * which immediately precedes the Central Directory.
     *
     * @return null if no EOCD record is found
     */
    public static ApkSigningInfo readSigningBlock(final FileChannel channel) throws IOException {
        EndOfCentralDirectory eocd = null;

        // Length of End of Central Directory record (EOCD) without comment
        final int MIN_eocdLen = 22;
        // A 128-byte window that steps back by 106 (128 − 22), so neighbouring windows share 22
        // bytes and every record start in range falls at some scanned index 0..106.
        final int chunkSize = 128;
        final byte[] rawBytes = new byte[chunkSize];

        final long size = channel.size();

        // Below 22 bytes no record fits, so eocd stays null and null is returned.
        if (size >= MIN_eocdLen) {
            // The comment is at most 65535 bytes, so the EOCD cannot start before size - 65557
            final long lastRead = (size > 65557 ? size - 65557 : 0) - (chunkSize - MIN_eocdLen);

            // Chunks overlap so that a record starting near a chunk's end is found in the next one
            search:
            for (long firstRead = size - chunkSize; firstRead >= lastRead; firstRead -= chunkSize - MIN_eocdLen) {
                // Example with size 1000: lastRead is −106, and windows start at 872, 766, …, 24
                // and then −82. The last one zero-fills 82 leading bytes and reads file bytes
                // 0..45, so offset 0 is still checked.
                int startZeroes = 0;
                if (firstRead < 0) {
                    startZeroes = (int) -firstRead;
                    Arrays.fill(rawBytes, 0, startZeroes, (byte) 0);
                }
                readFully(channel, firstRead < 0 ? 0 : firstRead, rawBytes, startZeroes, chunkSize - startZeroes);

                // Scan backwards for the EOCD signature "PK\5\6"
                for (int i = chunkSize - MIN_eocdLen; i >= 0; i--) {
                    // Starting i at 106 keeps i + 21 inside the 128-byte buffer. Scanning
                    // backwards tries the candidate nearest the file end first within each window.
                    if (rawBytes[i] == 80 && rawBytes[i + 1] == 75 && rawBytes[i + 2] == 5 && rawBytes[i + 3] == 6) {
                        // The comment length sits at record offset 20. It is masked to 0..65535
                        // because readShortAt returns a signed short.
                        int comment_length = readShortAt(rawBytes, i + 20, ByteOrder.LITTLE_ENDIAN) & 0xffff;

                        // The record is valid only if its comment ends exactly at the end of the file
                        long expectedLength = firstRead + i + MIN_eocdLen + comment_length;
                        // Example: a record at 978 with comment length 0 gives 978 + 22 + 0 =
                        // 1000, equal to size. A signature-like byte run inside a comment fails
                        // this test, and the scan continues.
                        if (expectedLength == size) {
                            eocd = new EndOfCentralDirectory();
                            eocd.position = firstRead + i;

                            // Disk numbers, record counts and central directory size are read but not kept
                            readShortAt(rawBytes, i + 4, ByteOrder.LITTLE_ENDIAN);
                            readShortAt(rawBytes, i + 6, ByteOrder.LITTLE_ENDIAN);
                            readShortAt(rawBytes, i + 8, ByteOrder.LITTLE_ENDIAN);
                            readShortAt(rawBytes, i + 10, ByteOrder.LITTLE_ENDIAN);
                            readIntAt(rawBytes, i + 12, ByteOrder.LITTLE_ENDIAN);

                            // Offset 16, masked to an unsigned 32-bit value so that offsets of 2
                            // GiB or more do not turn negative.
                            eocd.centralDirectoryOffset = readIntAt(rawBytes, i + 16, ByteOrder.LITTLE_ENDIAN) & 0xffffffffL;

                            if (comment_length > 0) {
                                eocd.comment = new byte[comment_length];
                                // The comment is read from the file rather than from the window,
                                // since it can run past the 128 bytes held there.
                                readFully(channel, eocd.position + MIN_eocdLen, eocd.comment, 0, comment_length);
                            }
                            break search;
                        }
                    }
                }
            }
        }
        if (eocd == null) {
            // 无法找到EOCD块
            return null;
        }
        // Below 32 there is no room for the smallest block of 8 + 24 bytes, and the footer read
        // would start before the file.
        if (eocd.centralDirectoryOffset < 32) {
            return new ApkSigningInfo(eocd);
        }

        final long cdStart = eocd.centralDirectoryOffset;

        // APK签名块紧挨在中央目录之前，最后24字节为块大小(8字节)和魔数"APK Sig Block 42"(16字节)
        final byte[] footerBytes = new byte[24];
        // These 24 bytes end exactly at cdStart.
        readFully(channel, cdStart - footerBytes.length, footerBytes, 0, footerBytes.length);

        final long sizeInFooter = readLongAt(footerBytes, 0, ByteOrder.LITTLE_ENDIAN);
        final long magicLow = readLongAt(footerBytes, 8, ByteOrder.LITTLE_ENDIAN);
        final long magicHi = readLongAt(footerBytes, 16, ByteOrder.LITTLE_ENDIAN);
        final boolean signatureMagicMatches = (magicLow == 2334950737559900225L)
                && (magicHi == 3617552046287187010L);

        int block_limit = 20 * 1048576;

        // Both footer longs must equal the fixed constants; otherwise there is no signing block,
        // and only the EOCD is returned.
        if (!signatureMagicMatches)
            return new ApkSigningInfo(eocd);

        // 20 × 1048576 = 20971520 bytes caps the size field. A negative value, from a top bit set,
        // is rejected as well.
        if (sizeInFooter < 0 || sizeInFooter > block_limit) {
            return new ApkSigningInfo(eocd);
        }

        // 块大小字段不包含其自身的8字节
        final int blockSize = (int)(sizeInFooter + 8);
        // Example: cdStart 5000 and a size field of 1000 give blockSize 1008 and blockStart 3992.
        final long blockStart = cdStart - blockSize;

        if (blockSize < 32) {
            return new ApkSigningInfo(eocd);
        }

        if (blockStart < 0) {
            return new ApkSigningInfo(eocd);
        }

        if (blockSize > block_limit) {
            // APK签名块太大
            return new ApkSigningInfo(eocd);
        }

        // 读取签名块，不含末尾的24字节
        final ByteBuffer blockBuffer = ByteBuffer.allocate(blockSize - 24);
        // Little-endian so that the getLong and getInt calls below read fields in file order.
        blockBuffer.order(ByteOrder.LITTLE_ENDIAN);
        long readStart = blockStart;
        int bytesRead = 0;
        int read;
        // The same loop as readFully. It stops at end of file and leaves the buffer short.
        while (blockBuffer.hasRemaining() && (read = channel.read(blockBuffer, readStart)) != -1) {
            readStart += read;
            bytesRead += read;
        }

        // A truncated file ends here with only the EOCD.
        if (bytesRead != blockBuffer.capacity()) {
            return new ApkSigningInfo(eocd);
        }

        final BlockList blockList = new BlockList();
        // flip sets the limit to the bytes read and the position to 0. The first 8 bytes are the
        // header copy of the size. With blockSize 1008, the buffer holds 984 bytes: 8 for the
        // header and 976 for pairs.
        final long sizeInHeader = ((ByteBuffer) blockBuffer.flip()).getLong();
        if (sizeInHeader != sizeInFooter) {
            // 签名块开头与结尾的大小不一致
            return new ApkSigningInfo(eocd);
        }

        // ID-Value 对：长度(8字节)、ID(4字节)、值
        while (blockBuffer.hasRemaining()) {
            // 12 is the 8-byte length plus the 4-byte ID. Fewer leftover bytes mean a malformed
            // tail, and every pair read so far is dropped.
            if (blockBuffer.remaining() < 12) {
                return new ApkSigningInfo(eocd);
            }
            final long pairLen = blockBuffer.getLong();
            // pairLen includes the 4-byte ID, so it must be at least 4 and fit in what remains.
            // For example, pairLen 10 gives the ID followed by 6 value bytes.
            if (pairLen < 4 || pairLen > blockBuffer.remaining()) {
                return new ApkSigningInfo(eocd);
            }
            final int pairId = blockBuffer.getInt();
            final byte[] pairVal = new byte[(int) (pairLen - 4)];
            blockBuffer.get(pairVal, 0, pairVal.length);
            blockList.add(pairId, pairVal);
        }

        // blockStart is the file offset of the block's leading size field.
        return new ApkSigningInfo(
            blockStart,
            blockList,
            eocd
        );
    }

    /**
     * 按大端顺序组合4个字节
     */
    private static int bytesToInt(final byte b0, final byte b1, final byte b2, final byte b3)
    {
        // Big-endian assembly. The little-endian readers pass the bytes in reverse order.
        return (b0 & 0xff) << 24 | (b1 & 0xff) << 16 | (b2 & 0xff) << 8 | b3 & 0xff;
    }

    private static short bytesToShort(final byte b0, final byte b1)
    {
        // b1 is masked so that its sign bit does not spread into the high byte. The cast to short
        // drops everything above 16 bits.
        return (short) (b0 << 8 | b1 & 0xff);
    }

    private static long bytesToLong(final byte b0, final byte b1, final byte b2, final byte b3, final byte b4, final byte b5, final byte b6, final byte b7)
    {
        return (long) bytesToInt(b0, b1, b2, b3) << 32 | bytesToInt(b4, b5, b6, b7);
    }

    private static int readIntAt(final byte[] buffer, final int i, final ByteOrder byteOrder)
    {
        if(byteOrder == ByteOrder.LITTLE_ENDIAN)
        {
            // Example: bytes 01 00 00 00 at i become bytesToInt(00, 00, 00, 01), which is 1.
            return bytesToInt(buffer[i + 3], buffer[i + 2], buffer[i + 1], buffer[i]);
        }
        else
        {
            return bytesToInt(buffer[i], buffer[i + 1], buffer[i + 2], buffer[i + 3]);
        }
    }

    private static short readShortAt(final byte[] buffer, final int i, final ByteOrder byteOrder)
    {
        if(byteOrder == ByteOrder.LITTLE_ENDIAN)
        {
            return bytesToShort(buffer[i + 1], buffer[i]);
        }
        else
        {
            return bytesToShort(buffer[i], buffer[i + 1]);
        }
    }

    private static long readLongAt(final byte[] buffer, final int i, final ByteOrder byteOrder)
    {
        if(byteOrder == ByteOrder.LITTLE_ENDIAN)
        {
            return bytesToLong(buffer[i + 7], buffer[i + 6], buffer[i + 5], buffer[i + 4], buffer[i + 3], buffer[i + 2], buffer[i + 1], buffer[i]);
        }
        else
        {
            return bytesToLong(buffer[i], buffer[i + 1], buffer[i + 2], buffer[i + 3], buffer[i + 4], buffer[i + 5], buffer[i + 6], buffer[i + 7]);
        }
    }
}
