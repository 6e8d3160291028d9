/*
 * Boolean setting stored in SafeDB.defaultDB() under its key; read at construction replaces the
 * given value, and each set or setValue writes back through save.
 */
package com.android.dev.data;

import com.android.dev.SafeDB;

public class SBoolean extends SDataType<Boolean>
{

    public SBoolean(String key, boolean value)
    {
        super(key, value);
    }

    @Override
    protected void save()
    {
        SafeDB.defaultDB().putBool(key, value);
    }

    @Override
    protected void read()
    {
        value = SafeDB.defaultDB().getBool(key, value);
    }

    public boolean yes()
    {
        return value;
    }

    public boolean no()
    {
        return !value;
    }
}
