/*
 * Keeps named styles in a fixed table of 17 buckets, each a singly linked chain of TEntry nodes.
 * InsertStyle pushes a new node onto the front of its bucket without looking for an existing name,
 * so a later style with the same name hides the earlier one from Style, which returns the first
 * match from the head of the chain. Name scans every bucket and compares style objects by
 * reference. Reset and FreeStylesheet unlink every node and empty all buckets.
 */
package com.fenlerel.asnView;

import com.fenlerel.debug.DebugUtils;

public class MSVStyleSheet
{
    public void FreeStylesheet()
    {
        Reset();
    }

    static final int hash_size=17;


    /**
     * Negative hash codes are flipped before the modulo, so the index falls in 0..16; for example
     * a hashCode of -34 becomes 34, and 34 % 17 gives bucket 0.
     */
    protected int Index(String szName)
    {
        DebugUtils.Assert(szName!=null);
        int hash=szName.hashCode();
        if(hash<0)
            hash=-hash;
        hash=hash%hash_size;
        return hash;
    }

    public boolean InsertStyle(String name,MSVStyle style)
    {
        MSVStyleSheet.TEntry pNewEntry=new MSVStyleSheet.TEntry();
        pNewEntry.style=style;
        pNewEntry.name=name;

        int nIndex=Index(pNewEntry.name);
        pNewEntry.pnext=m_hash[nIndex];
        m_hash[nIndex]=pNewEntry;

        // Always reports success, so callers that test the result never see a failure from here.
        return true;
    }

    public MSVStyle Style(String szName)
    {
        int hash=Index(szName);
        for(MSVStyleSheet.TEntry p=m_hash[hash];p!=null;p=p.pnext)
        {
            if(szName.equals(p.name))
                return p.style;
        }
        return null;
    }

    public String Name(MSVStyle pStyle)
    {
        if(pStyle!=null)
        {
            for(int h=0;h<hash_size;h++)
            {
                for(MSVStyleSheet.TEntry p=m_hash[h];p!=null;p=p.pnext)
                {
                    if(pStyle==p.style)
                        return p.name;
                }
            }
        }
        return null;
    }

    void Reset()
    {
        MSVStyleSheet.TEntry pTmp;
        for(int h=0;h<hash_size;h++)
        {
            for(MSVStyleSheet.TEntry p=m_hash[h];p!=null;)
            {
                p.name=null;
                pTmp=p;
                p=p.pnext;
                pTmp.pnext=null;
            }
            m_hash[h]=null;
        }
    }

    public MSVStyleSheet()
    {
        m_hash=new TEntry[hash_size];
    }
    static class TEntry
    {
        MSVStyle style;
        String name;
        MSVStyleSheet.TEntry pnext;
    }

    MSVStyleSheet.TEntry[] m_hash;

};
