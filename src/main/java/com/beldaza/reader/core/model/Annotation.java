/*
 * Shared base for annotations that add a text string and an integer index to the record id and
 * date; reset clears the text and marks the index unset with -1.
 */
package com.beldaza.reader.core.model;

import java.util.Date;

public abstract class Annotation extends BaseRecord
{
    protected String text;
    protected int textIndex;

    public String getText()
    {
        return text;
    }

    public int getTextIndex()
    {
        return textIndex;
    }

    protected void setFields(int id, Date date, String text, int textIndex)
    {
        super.setIdAndDate(id, date);
        this.text = text;
        this.textIndex = textIndex;
    }

    @Override
    public void reset()
    {
        super.reset();
        text = null;
        textIndex = -1;
    }
}
