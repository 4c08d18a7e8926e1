package com.huawei.ahdp.impl.wi.view;

/**
 * Wrapper for DomainAdapter whose overrides are not supported and always throw.
 */
public class DomainAdapterWrapper extends DomainAdapter
{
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
