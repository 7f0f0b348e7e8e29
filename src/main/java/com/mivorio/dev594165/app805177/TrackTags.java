package com.mivorio.dev594165.app805177;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Artist, album, genre and year read from an ID3v2.3 or ID3v2.4 tag block (frames TPE1, TALB,
 * TCON, TYER or TDRC). A field is null when its frame is absent.
 */
final class TrackTags {

    String artist;

    String album;

    String genre;

    String year;

    /**
     * Reads a tag block that starts with its 10-byte "ID3" header.
     */
    TrackTags(byte[] block) {
        if (block == null || block.length < 10 || block[0] != 'I' || block[1] != 'D' || block[2] != '3') {
            return;
        }
        int version = block[3];
        if (version != 3 && version != 4) {
            return;
        }
        int end = Math.min(block.length, 10 + syncsafe(block, 6));
        int pos = 10;
        if ((block[5] & 0x40) != 0 && end >= 14) {
            // Extended header: its 2.3 size leaves out the size field itself, its 2.4 size does not.
            pos += version == 3 ? 4 + plain(block, 10) : syncsafe(block, 10);
        }
        while (pos + 10 <= end && block[pos] != 0) {
            String id = new String(block, pos, 4, StandardCharsets.ISO_8859_1);
            int size = version == 3 ? plain(block, pos + 4) : syncsafe(block, pos + 4);
            int start = pos + 10;
            if (size < 0 || size > end - start) {
                break;
            }
            // Frames that are compressed, encrypted, grouped or (2.4) unsynchronised or with a data
            // length indicator are skipped.
            boolean plainFrame = (block[pos + 9] & (version == 3 ? 0xE0 : 0x4F)) == 0;
            if (plainFrame && size > 0) {
                String text = text(block, start, size);
                if ("TPE1".equals(id)) {
                    artist = text;
                } else if ("TALB".equals(id)) {
                    album = text;
                } else if ("TCON".equals(id)) {
                    genre = text;
                } else if ("TYER".equals(id) || ("TDRC".equals(id) && year == null)) {
                    year = text;
                }
            }
            pos = start + size;
        }
    }

    static int syncsafe(byte[] b, int off) {
        return (b[off] & 0x7F) << 21 | (b[off + 1] & 0x7F) << 14 | (b[off + 2] & 0x7F) << 7 | (b[off + 3] & 0x7F);
    }

    private static int plain(byte[] b, int off) {
        return (b[off] & 0xFF) << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | (b[off + 3] & 0xFF);
    }

    /**
     * Decodes a text frame's body: an encoding byte, then the text up to its first terminator.
     */
    private static String text(byte[] b, int off, int size) {
        Charset charset;
        switch (b[off]) {
        case 1:
            charset = StandardCharsets.UTF_16;
            break;
        case 2:
            charset = StandardCharsets.UTF_16BE;
            break;
        case 3:
            charset = StandardCharsets.UTF_8;
            break;
        default:
            charset = StandardCharsets.ISO_8859_1;
            break;
        }
        String text = new String(b, off + 1, size - 1, charset);
        int nul = text.indexOf('\u0000');
        return nul < 0 ? text : text.substring(0, nul);
    }
}
