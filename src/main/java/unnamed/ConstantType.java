/*
 * Classifies a type descriptor by its first character. For a method descriptor, it adds up
 * argument and return sizes in stack slots.
 */
package unnamed;

/**
 * A Java type given by its descriptor. sort is 0 to 8 for V Z C B S I F J D, 9 for an array and
 * 10 for an object type.
 */
public final class ConstantType {
    public final int sort;
    public final String descriptor;

    public ConstantType(String descriptor) {
        char c = descriptor.charAt(0);
        // A first character outside the list gives sort -1.
        sort = c == 'L' ? 10 : c == '[' ? 9 : "VZCBSIFJD".indexOf(c);
        this.descriptor = descriptor;
    }

    /** The internal name of an object type, e.g. java/lang/String; the descriptor otherwise. */
    public String getInternalName() {
        return sort == 10 ? descriptor.substring(1, descriptor.length() - 1) : descriptor;
    }

    public String getDescriptor() {
        return descriptor;
    }

    /**
     * Returns (argument size << 2) | return size for a method descriptor, the argument size
     * counting the implicit this and long/double as 2.
     */
    public static int getArgumentsAndReturnSizes(String desc) {
        // n starts at 1 for the implicit this; c starts past the opening parenthesis.
        int n = 1;
        int c = 1;
        while (true) {
            char car = desc.charAt(c++);
            if (car == ')') {
                car = desc.charAt(c);
                return n << 2 | (car == 'V' ? 0 : (car == 'D' || car == 'J' ? 2 : 1));
            } else if (car == 'L') {
                while (desc.charAt(c++) != ';') {
                }
                n += 1;
            } else if (car == '[') {
                while ((car = desc.charAt(c)) == '[') {
                    ++c;
                }
                if (car == 'D' || car == 'J') {
                    // An array takes one slot, so this offsets the 2 that the next pass adds for a
                    // D or J element.
                    n -= 1;
                }
            } else if (car == 'D' || car == 'J') {
                n += 2;
            } else {
                n += 1;
            }
        }
    }
}
