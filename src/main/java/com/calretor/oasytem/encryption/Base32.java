/*
 * Streams bytes through an int bit buffer and emits one alphabet character for each five bits,
 * then pads to a full group.
 */
package com.calretor.oasytem.encryption;

/**
 * BASE32编码（RFC 4648，字母表A-Z2-7，不足8字符的末组用'='补齐）.
 */
public class Base32
{
    private static final char[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".toCharArray();

    public static char[] encode(byte[] data)
    {
        // Every 5 bytes become 8 characters, rounded up: 6 bytes give (6 + 4) / 5 * 8 = 16 slots.
        char[] out = new char[(data.length + 4) / 5 * 8];
        int index = 0;
        int buffer = 0;
        int bits = 0;
        for (byte b : data)
        {
            buffer = (buffer << 8) | (b & 0xff);
            bits += 8;
            while (bits >= 5)
            {
                bits -= 5;
                out[index++] = alphabet[(buffer >> bits) & 0x1f];
            }
        }
        if (bits > 0)
        {
            // Leftover bits are shifted left and filled with zero bits to make one last character.
            out[index++] = alphabet[(buffer << (5 - bits)) & 0x1f];
        }
        while (index < out.length)
        {
            out[index++] = '=';
        }
        return out;
    }
}
