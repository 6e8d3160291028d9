/*
 * String setting stored in SafeDB.defaultDB() under its key, loaded at construction and written
 * back on each set.
 */
package com.android.dev.data;

import com.android.dev.SafeDB;

public class SString  extends SDataType<String>
{
    public SString(String key, String value)
    {
        super(key, value);
    }

    @Override
    protected void save()
    {
        SafeDB.defaultDB().putString(key, value);
    }

    @Override
    protected void read()
    {
        value = SafeDB.defaultDB().getString(key, value);
    }

    @Override
    public final boolean is(String t)
    {
        // Compares by content, with two nulls equal: is(null) is true only while value is null,
        // and a non-null value never matches null.
        if (value == null)
            return t == null;
        else if (t == null)
            return false;
        return value.equals(t);
    }
}
