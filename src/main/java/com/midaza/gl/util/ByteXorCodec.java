/*
 * XORs a byte array against a fixed text key whose start point is rotated by the data length, so
 * inputs of equal length always use the same key order; decode hands the bytes to xorWithKey,
 * which builds the key through rotatedKey.
 */
package com.midaza.gl.util;

/**
 * 异或编码、解码；
 */

public class ByteXorCodec {

    private static byte[] rotatedKey(int dataLen) {
        String uuidStr = "MDbGUVkWecymbrveAkwXwRVhAYRUDParAPuSftqdmaeNmNcansDOyeVpnMSOSwTC";
        // The key is rotated left by dataLen modulo the key length: a 70-byte input with this
        // 64-character key starts reading at index 6 and wraps to the front.
        int splitIdx = dataLen % uuidStr.length();

        StringBuilder rotatedKeyBuilder = new StringBuilder();
        int i = splitIdx;

        while (i < uuidStr.length()) {
            rotatedKeyBuilder.append(uuidStr.charAt(i));
            ++i;
        }
        i = 0;

        while (i < splitIdx) {
            rotatedKeyBuilder.append(uuidStr.charAt(i));
            ++i;
        }

        return rotatedKeyBuilder.toString().getBytes();
    }

    public static byte[] decode(byte[] bytes) {
        return xorWithKey(bytes);
    }

    private static byte[] xorWithKey(byte[] input) {

        if (input == null) {
            return null;
        }

        final int dataLen = input.length;
        final byte[] key = rotatedKey(dataLen);
        final int keyLen = key.length;

        byte[] output = new byte[dataLen];
        int i = 0;

        while (i < dataLen) {
            // The key repeats when the data is longer than it. XORing twice with the same key
            // restores the input, so decode also encodes.
            output[i] = (byte) (input[i] ^ key[i % keyLen]);
            ++i;
        }

        return output;
    }

}
