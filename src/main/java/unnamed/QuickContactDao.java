/*
 * Contract for the QuickContact table: read all contacts, look one up by its key code, or swap in
 * a whole new set.
 */
package unnamed;

import com.solrerel.voice.projector.entity.QuickContact;

import java.util.List;

/**
 * Data access for the QuickContact table; QuickContactDao_Impl holds the SQL.
 */
public abstract class QuickContactDao {
    public abstract List<QuickContact> getAll();

    public abstract QuickContact getByNumber(int code);

    public abstract void replaceAll(List<QuickContact> contacts);
}
