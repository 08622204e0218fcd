/*
 * Sets the given Person array on a shortcut builder and returns the builder for chaining.
 */
package unnamed;

import android.app.Person;
import android.content.pm.ShortcutInfo;

public final class ShortcutPersons {

    public static ShortcutInfo.Builder withPersons(ShortcutInfo.Builder builder, Person[] persons) {
        return builder.setPersons(persons);
    }

}
