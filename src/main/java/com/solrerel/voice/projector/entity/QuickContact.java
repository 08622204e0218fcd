/*
 * Room entity mapping a key code to a target in table QuickContact. code is the sole primary key,
 * so each code maps to at most one row holding one target type and target ID.
 */
package com.solrerel.voice.projector.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;

@Entity(primaryKeys = {"code"}, tableName = "QuickContact")
public class QuickContact {

    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS `QuickContact`(`code` INTEGER NOT NULL, `targetType` INTEGER NOT NULL, `targetId` INTEGER NOT NULL, PRIMARY KEY(`code`))";
    // The Java field names differ from the column names: keyCode is code, keyType is targetType
    // and keyId is targetId, matching CREATE_TABLE.
    @ColumnInfo(name = "code")
    private int keyCode;

    @ColumnInfo(name = "targetType")
    private int keyType;

    @ColumnInfo(name = "targetId")
    private long keyId;


    public void setKeyCode(int keyCode) {
        this.keyCode = keyCode;
    }

    public void setKeyId(long keyId) {
        this.keyId = keyId;
    }

    public void setKeyType(int keyType) {
        this.keyType = keyType;
    }

    public int getKeyCode() {
        return keyCode;
    }

    public long getKeyId() {
        return keyId;
    }

    public int getKeyType() {
        return keyType;
    }
}
