package com.mivorio.dev594165.app805177;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_16BE;
import static java.nio.charset.StandardCharsets.UTF_16LE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import org.junit.Test;

/**
 * TrackTags' parsing rules: frame sizes per version and the four text encodings.
 */
public class TrackTagsTest {

    static final String LONG = "An album title long enough that its frame needs more than 127 bytes, "
            + "so plain and syncsafe sizes differ";

    static byte[] size(int version, int n) {
        return version == 4
                ? new byte[] {(byte) (n >> 21 & 0x7F), (byte) (n >> 14 & 0x7F), (byte) (n >> 7 & 0x7F), (byte) (n & 0x7F)}
                : new byte[] {(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n};
    }

    static byte[] frame(int version, String id, int encoding, byte[] text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(id.getBytes(ISO_8859_1));
        out.writeBytes(size(version, text.length + 1));
        out.writeBytes(new byte[] {0, 0, (byte) encoding});
        out.writeBytes(text);
        return out.toByteArray();
    }

    /** A tag block of the given frames and some padding. */
    static byte[] tag(int version, byte[]... frames) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] frame : frames) {
            body.writeBytes(frame);
        }
        body.writeBytes(new byte[16]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {'I', 'D', '3', (byte) version, 0, 0});
        out.writeBytes(size(4, body.size()));
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }

    @Test
    public void v23PlainSizesIsoAndUtf16WithBom() {
        byte[] le = ("\uFEFF" + LONG + "\u0000").getBytes(UTF_16LE);
        TrackTags tags = new TrackTags(tag(3, frame(3, "TPE1", 0, "Mot\u00f6rhead".getBytes(ISO_8859_1)),
                frame(3, "TALB", 1, le), frame(3, "TCON", 0, "Rock".getBytes(ISO_8859_1)),
                frame(3, "TYER", 0, "1999".getBytes(ISO_8859_1))));
        assertEquals("Mot\u00f6rhead", tags.artist);
        assertEquals(LONG, tags.album);
        assertEquals("Rock", tags.genre);
        assertEquals("1999", tags.year);
    }

    @Test
    public void v24SyncsafeSizesUtf16BeAndUtf8() {
        TrackTags tags = new TrackTags(tag(4, frame(4, "TALB", 2, LONG.getBytes(UTF_16BE)),
                frame(4, "TPE1", 3, "Sigur R\u00f3s".getBytes(UTF_8)), frame(4, "TCON", 3, "Post-rock".getBytes(UTF_8)),
                frame(4, "TDRC", 3, "2005".getBytes(UTF_8))));
        assertEquals("Sigur R\u00f3s", tags.artist);
        assertEquals(LONG, tags.album);
        assertEquals("Post-rock", tags.genre);
        assertEquals("2005", tags.year);
    }

    @Test
    public void absentFramesAreNull() {
        TrackTags tags = new TrackTags(tag(3, frame(3, "TIT2", 0, "Only a title".getBytes(ISO_8859_1))));
        assertNull(tags.artist);
        assertNull(tags.album);
        assertNull(tags.genre);
        assertNull(tags.year);
    }
}
