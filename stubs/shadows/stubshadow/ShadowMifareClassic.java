/*
 * Stand-in for a MIFARE Classic 1K tag (Robolectric has no shadow for
 * android.nfc.tech.MifareClassic, and no tag can be held to a test): 16 sectors of 4 blocks of
 * 16 bytes, kept per tag id, so the code reads and writes them as on a card. A sector opens with
 * KEY_DEFAULT only. A test gives its class @Config(shadows = ShadowMifareClassic.class), makes
 * a tag with Tag.createMockTag and reads or seeds its blocks with blocks(tag).
 */
package stubshadow;

import android.nfc.Tag;
import android.nfc.tech.MifareClassic;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBasicTagTechnology;

@Implements(MifareClassic.class)
public class ShadowMifareClassic extends ShadowBasicTagTechnology {
    private static final Map<String, byte[][]> TAGS = new HashMap<>();
    private byte[][] blocks;
    private boolean connected;
    private int sector = -1;

    /** The 64 blocks of this tag (the same array the app reads and writes). */
    public static synchronized byte[][] blocks(Tag tag) {
        return TAGS.computeIfAbsent(Arrays.toString(tag.getId()), k -> new byte[64][16]);
    }

    @Resetter
    public static synchronized void reset() {
        TAGS.clear();
    }

    @Implementation
    protected void __constructor__(Tag tag) {
        blocks = blocks(tag);
    }

    @Implementation
    protected int getType() {
        return MifareClassic.TYPE_CLASSIC;
    }

    @Implementation
    protected int getSize() {
        return MifareClassic.SIZE_1K;
    }

    @Implementation
    protected int getSectorCount() {
        return 16;
    }

    @Implementation
    protected int getBlockCount() {
        return 64;
    }

    @Implementation
    protected void connect() {
        connected = true;
    }

    @Implementation
    protected void close() {
        connected = false;
        sector = -1;
    }

    @Implementation
    protected boolean isConnected() {
        return connected;
    }

    @Implementation
    protected boolean authenticateSectorWithKeyA(int s, byte[] key) throws IOException {
        check(s * 4);
        // Only KEY_DEFAULT opens a sector here, whatever the sector trailer holds, unlike a real
        // card, which checks the key stored in that sector's trailer block.
        sector = Arrays.equals(key, MifareClassic.KEY_DEFAULT) ? s : -1;
        return sector == s;
    }

    @Implementation
    protected byte[] readBlock(int block) throws IOException {
        open(block);
        return blocks[block].clone();
    }

    @Implementation
    protected void writeBlock(int block, byte[] data) throws IOException {
        open(block);
        if (data.length != 16) {
            throw new IllegalArgumentException("must write 16-bytes");
        }
        // A written sector trailer is kept as plain bytes and changes no key here, unlike a real
        // card, where writing it sets the sector's keys and access bits.
        blocks[block] = data.clone();
    }

    private void check(int block) throws IOException {
        if (!connected) {
            throw new IllegalStateException("Call connect() first!");
        }
        if (block < 0 || block >= 64) {
            throw new IndexOutOfBoundsException("block out of bounds: " + block);
        }
    }

    private void open(int block) throws IOException {
        check(block);
        if (block / 4 != sector) {
            throw new IOException("Transceive failed");
        }
    }
}
