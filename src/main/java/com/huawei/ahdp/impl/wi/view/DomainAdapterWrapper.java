package com.huawei.ahdp.impl.wi.view;

import android.content.Context;

import java.util.List;

/**
 * Wrapper for DomainAdapter whose overrides are not supported and always throw.
 */
public class DomainAdapterWrapper extends DomainAdapter
{
    public DomainAdapterWrapper(Context context, List<?> objects)
    {
        super(context, objects);
    }

    @Override
    public final int getCount()
    {
        // throw null raises a NullPointerException.
        throw null;
    }

    @Override
    public final Object getItem(int position)
    {
        throw null;
    }
}
