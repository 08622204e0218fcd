package unnamed;

import java.lang.reflect.Type;

public interface ValueSetter {
    /**
     * Implementations receive the value together with its reflective Type and an extra int.
     */
    void setValue(jt i, Object obj, Type type, int i2);
}
