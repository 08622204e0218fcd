/*
 * A mutable, serializable boolean box whose text form is the bare value.
 */
package unnamed;

import java.io.Serializable;

public final class BooleanHolder implements Serializable {
    public boolean value;

    @Override // java.lang.Object
    public String toString() {
        return String.valueOf(value);
    }

}
