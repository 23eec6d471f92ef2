/*
 * Checks Response.readSigningBlock on tiny ZIP files built by apk, which OpenInstallTest also uses
 * for its install tests. The cases are one signing-block pair, only an EOCD comment, and no EOCD
 * at all.
 */
package com.fm.openinstall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fm.openinstall.apk.ApkSigningInfo;
import com.fm.openinstall.core.Response;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class ResponseTest {

    /**
     * Writes a zip with no entries: an APK Signing Block that holds value under id (or 64 bytes
     * of no block when value is null), then an End of Central Directory record with comment.
     */
    static File apk(int id, String value, String comment) throws IOException {
        byte[] v = value == null ? null : value.getBytes(StandardCharsets.UTF_8);
        byte[] c = comment.getBytes(StandardCharsets.UTF_8);
        // Block layout is an 8-byte size, one pair (8-byte length, 4-byte id, value), the 8-byte
        // size again and 16 magic bytes, hence 8 + 12 + v.length + 24. A value of "value" gives 49
        // bytes. Without a value, 64 zero bytes are left instead.
        int blockSize = v == null ? 64 : 8 + 12 + v.length + 24;
        // 22 is the fixed size of an EOCD record before its comment.
        ByteBuffer buffer = ByteBuffer.allocate(blockSize + 22 + c.length).order(ByteOrder.LITTLE_ENDIAN);
        if (v != null) {
            // Both size fields count everything after the first size field, hence blockSize - 8.
            // The pair length 4 + v.length covers the id and the value.
            buffer.putLong(blockSize - 8).putLong(4 + v.length).putInt(id).put(v).putLong(blockSize - 8)
                    .put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        }
        // The EOCD always starts at blockSize. With no block, the zeros before it stay and the
        // record still sits at 64.
        buffer.position(blockSize);
        // Writes the EOCD signature, then 8 zero bytes for disk numbers and entry counts and a
        // zero central directory size. Next comes the central directory offset, set to blockSize
        // for an empty central directory right after the block, then the comment length and the
        // comment.
        buffer.putInt(0x06054b50).putLong(0).putInt(0).putInt(blockSize).putShort((short) c.length).put(c);
        File file = File.createTempFile("channel", ".apk");
        file.deleteOnExit();
        // buffer.array() is the whole allocation, so every byte never put stays zero.
        Files.write(file.toPath(), buffer.array());
        return file;
    }

    private static ApkSigningInfo read(File file) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            return Response.readSigningBlock(in.getChannel());
        }
    }

    @Test
    public void readsPairsOfTheSigningBlock() throws IOException {
        ApkSigningInfo info = read(apk(7, "value", ""));
        assertArrayEquals("value".getBytes(StandardCharsets.UTF_8), info.getBlockList().get(7));
        // An empty comment reads back as null, not as an empty array.
        assertNull(info.getEndOfCentralDirectory().comment);
    }

    @Test
    public void zipWithoutSigningBlockGivesEocdWithComment() throws IOException {
        ApkSigningInfo info = read(apk(7, null, "note"));
        assertNull(info.getBlockList());
        // position is the EOCD's offset in the file, 64 here because the no-value case pads 64
        // bytes before it.
        assertEquals(64, info.getEndOfCentralDirectory().position);
        assertEquals("note", new String(info.getEndOfCentralDirectory().comment, StandardCharsets.UTF_8));
    }

    @Test
    public void fileWithoutEocdGivesNull() throws IOException {
        File file = File.createTempFile("plain", ".bin");
        file.deleteOnExit();
        // 300 zero bytes contain no EOCD signature, so the reader returns null rather than
        // throwing.
        Files.write(file.toPath(), new byte[300]);
        assertNull(read(file));
    }
}
