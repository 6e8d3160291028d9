/*
 * Base for a keyed value held in memory and synced with storage by subclasses: construction loads
 * it through read, and setValue or set store it through save.
 */
package com.android.dev.data;

public abstract class SDataType<T>
{

    protected T value;

    protected String key;

    public SDataType(String key, T value)
    {
        this.value = value;
        this.key = key;
        // Runs after both fields are assigned, because subclass read uses key and the starting
        // value.
        read();
    }

    public final T getValue()
    {
        return value;
    }

    public final String getKey()
    {
        return key;
    }

    public final String key()
    {
        return key;
    }

    public final void setValue(T value)
    {
        this.value = value;
        save();
    }

    public final T get()
    {
        return value;
    }

    public final void set(T value)
    {
        this.value = value;
        save();
    }


    public boolean is(T t)
    {
        return this.value == t;
    }

    public final T value()
    {
        return value;
    }

    protected abstract void save();

    protected abstract void read();
}
