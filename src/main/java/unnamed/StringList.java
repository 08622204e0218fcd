/*
 * A list of Strings given its own interface type, declaring no members of its own.
 */
package unnamed;

import java.util.List;

public interface StringList extends List<String> {
    
}
