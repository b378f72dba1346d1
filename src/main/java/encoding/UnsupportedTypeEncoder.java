/*
 * Fallback encoder that always throws an EncodingException naming the value's canonical class
 * name, so no output is ever written; a null value throws NullPointerException instead.
 */
package encoding;

import com.google.firebase.encoders.EncodingException;

public final class UnsupportedTypeEncoder implements l9.d_2 {
    public static final UnsupportedTypeEncoder INSTANCE = new UnsupportedTypeEncoder();

    @Override
    public final void a(Object value, Object context) {
        l9.e_2 encoderContext = (l9.e_2) context;
        n9.e_2.a_2 encoderConfig = n9.e_2.e;
        throw new EncodingException("Couldn't find encoder for type " + value.getClass().getCanonicalName());
    }
}
