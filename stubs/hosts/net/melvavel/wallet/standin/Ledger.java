/*
 * Stand-in for the app on a Ledger: its answer to an APDU is the APDU's data followed by the
 * status word 90 00 when the class byte is E0, and 6E 00 (class not supported) for any other.
 * The transports in LedgerUsb and LedgerBle carry APDUs to it and its answers back.
 */
package net.melvavel.wallet.standin;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Ledger {
    private static final int TAG = 0x05;

    private Ledger() {}

    public static byte[] answer(byte[] apdu) {
        if ((apdu[0] & 0xff) != 0xE0) return new byte[] {0x6E, 0x00};
        byte[] out = Arrays.copyOf(Arrays.copyOfRange(apdu, 5, apdu.length), apdu.length - 3);
        out[out.length - 2] = (byte) 0x90;
        return out;
    }

    /**
     * The device side of the APDU framing: tag 05, a sequence number, the length in the first
     * frame. [prefix] is the HID channel where there is one; HID reports are padded to [size].
     */
    static final class Framing {
        private final byte[] prefix;
        private final int size;
        private final boolean pad;
        private final ByteArrayOutputStream apdu = new ByteArrayOutputStream();
        private int seq = 0;
        private int length = -1;

        Framing(byte[] prefix, int size, boolean pad) {
            this.prefix = prefix;
            this.size = size;
            this.pad = pad;
        }

        /** Takes one frame from the app; returns the whole APDU once its last frame is in. */
        byte[] take(byte[] frame) {
            int at = prefix.length;
            if (frame.length < at + 3 || !Arrays.equals(Arrays.copyOf(frame, at), prefix) || frame[at] != TAG
                || (((frame[at + 1] & 0xff) << 8) | (frame[at + 2] & 0xff)) != seq) {
                return null;
            }
            at += 3;
            if (seq++ == 0) {
                length = ((frame[at] & 0xff) << 8) | (frame[at + 1] & 0xff);
                at += 2;
                apdu.reset();
            }
            apdu.write(frame, at, Math.min(frame.length - at, length - apdu.size()));
            if (apdu.size() < length) return null;
            seq = 0;
            return apdu.toByteArray();
        }

        /** Frames an answer for the app. */
        List<byte[]> frames(byte[] answer) {
            List<byte[]> out = new ArrayList<>();
            int offset = 0;
            for (int n = 0; n == 0 || offset < answer.length; n++) {
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                frame.writeBytes(prefix);
                frame.write(TAG);
                frame.write(n >> 8);
                frame.write(n);
                if (n == 0) {
                    frame.write(answer.length >> 8);
                    frame.write(answer.length);
                }
                int chunk = Math.min(size - frame.size(), answer.length - offset);
                frame.write(answer, offset, chunk);
                offset += chunk;
                out.add(pad ? Arrays.copyOf(frame.toByteArray(), size) : frame.toByteArray());
            }
            return out;
        }
    }
}
