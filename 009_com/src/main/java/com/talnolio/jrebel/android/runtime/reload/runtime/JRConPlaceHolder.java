package com.talnolio.jrebel.android.runtime.reload.runtime;

/**
 * Final class used to indicate a generated constructor
 */
public final class JRConPlaceHolder
{
    /**
     * The index is fixed at construction. The class is final, so its type alone marks a generated
     * constructor.
     */
    private final int index;

    
    /**
     * creates new JRConPlaceHolder instance
     * 
     * @param i index
     */
    public JRConPlaceHolder(int i)
    {
        index = i;
    }

    
    /**
     * Return the index value of this place holder
     * 
     * @return the index
     */
    public final int getIndex()
    {
        return index;
    }
}
