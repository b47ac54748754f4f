package com.minevel.Codescanner;

/**
 * Plain text. ResultParser also returns it, with type TEXT and the code's raw text, for the kinds
 * of content that have no class of their own here (product, ISBN, geo, calendar, Wi-Fi, VIN).
 */
public final class TextParsedResult extends ParsedResult
{
    private final String text;
    private final String language;

    public TextParsedResult(String text, String language)
    {
        super(ParsedResultType.TEXT);
        this.text = text;
        this.language = language;
    }

    public String getText()
    {
        return text;
    }

    public String getLanguage()
    {
        return language;
    }

    @Override
    public String getDisplayResult()
    {
        return text;
    }
}
