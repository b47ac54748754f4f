package com.minevel.Codescanner;

/**
 * A web address (with its scheme, http:// added when the code had none) and an optional title.
 */
public final class URIParsedResult extends ParsedResult
{
    private final String uri;
    private final String title;

    public URIParsedResult(String uri, String title)
    {
        super(ParsedResultType.URI);
        this.uri = uri;
        this.title = title;
    }

    public String getURI()
    {
        return uri;
    }

    public String getTitle()
    {
        return title;
    }

    @Override
    public String getDisplayResult()
    {
        StringBuilder result = new StringBuilder();
        ResultParser.appendLine(title, result);
        ResultParser.appendLine(uri, result);
        return result.toString();
    }
}
