package com.minevel.Codescanner;

/**
 * An e-mail to write: the addresses, and the subject and body when the code gave them (null
 * otherwise).
 */
public final class EmailAddressParsedResult extends ParsedResult
{
    private final String[] tos;
    private final String[] ccs;
    private final String[] bccs;
    private final String subject;
    private final String body;

    public EmailAddressParsedResult(String[] tos, String[] ccs, String[] bccs, String subject, String body)
    {
        super(ParsedResultType.EMAIL_ADDRESS);
        this.tos = tos;
        this.ccs = ccs;
        this.bccs = bccs;
        this.subject = subject;
        this.body = body;
    }

    /**
     * The first recipient, or null when there is none.
     */
    public String getEmailAddress()
    {
        return (tos == null || tos.length == 0) ? null : tos[0];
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
        ResultParser.appendLines(tos, result);
        ResultParser.appendLines(ccs, result);
        ResultParser.appendLines(bccs, result);
        ResultParser.appendLine(subject, result);
        ResultParser.appendLine(body, result);
        return result.toString();
    }
}
