// Stand-in for the codec library's Base64Encoder (not served here): hands on to the platform's Base64.
package lib.codec.core.util.binary;

import android.util.Base64;

public class Base64Encoder {

    public static byte[] encode(byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }
}
