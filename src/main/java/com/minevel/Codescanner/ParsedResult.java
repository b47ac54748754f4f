package com.minevel.Codescanner;

/**
 * Meaning of a scanned code's text, as worked out by ResultParser. Subclasses hold the fields of
 * one kind of content; getType() tells which kind.
 */
public abstract class ParsedResult
{
    private final ParsedResultType type;

    protected ParsedResult(ParsedResultType type)
    {
        this.type = type;
    }

    public final ParsedResultType getType()
    {
        return type;
    }

    /**
     * The content as readable text, one field per line.
     */
    public abstract String getDisplayResult();

    @Override
    public final String toString()
    {
        return getDisplayResult();
    }
}
