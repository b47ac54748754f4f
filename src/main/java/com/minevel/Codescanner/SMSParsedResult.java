package com.minevel.Codescanner;

/**
 * A text message to send: one or more numbers, an optional subject and an optional body.
 */
public final class SMSParsedResult extends ParsedResult
{
    private final String[] numbers;
    private final String[] vias;
    private final String subject;
    private final String body;

    public SMSParsedResult(String[] numbers, String[] vias, String subject, String body)
    {
        super(ParsedResultType.SMS);
        this.numbers = (numbers != null) ? numbers : new String[0];
        this.vias = vias;
        this.subject = subject;
        this.body = body;
    }

    /**
     * Never null; empty when the code named no number.
     */
    public String[] getNumbers()
    {
        return numbers;
    }

    public String getSubject()
    {
        return subject;
    }

    public String getBody()
    {
        return body;
    }

    @Override
    public String getDisplayResult()
    {
        StringBuilder result = new StringBuilder();
        ResultParser.appendLines(numbers, result);
        ResultParser.appendLine(subject, result);
        ResultParser.appendLine(body, result);
        return result.toString();
    }
}
