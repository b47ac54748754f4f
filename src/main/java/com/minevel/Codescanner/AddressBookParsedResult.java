package com.minevel.Codescanner;

/**
 * A contact card (vCard, MECARD, BIZCARD and similar). Fields the card does not have are null.
 */
public final class AddressBookParsedResult extends ParsedResult
{
    private final String[] names;
    private final String[] phoneNumbers;
    private final String[] emails;
    private final String note;
    private final String[] addresses;
    private final String org;
    private final String title;
    private final String[] urls;
    private final String birthday;

    public AddressBookParsedResult(String[] names, String[] phoneNumbers, String[] emails, String note,
                                   String[] addresses, String org, String title, String[] urls, String birthday)
    {
        super(ParsedResultType.ADDRESSBOOK);
        this.names = names;
        this.phoneNumbers = phoneNumbers;
        this.emails = emails;
        this.note = note;
        this.addresses = addresses;
        this.org = org;
        this.title = title;
        this.urls = urls;
        this.birthday = birthday;
    }

    public String[] getNames()
    {
        return names;
    }

    public String[] getPhoneNumbers()
    {
        return phoneNumbers;
    }

    public String[] getEmails()
    {
        return emails;
    }

    public String getNote()
    {
        return note;
    }

    public String[] getAddresses()
    {
        return addresses;
    }

    public String getOrg()
    {
        return org;
    }

    public String getTitle()
    {
        return title;
    }

    /**
     * The card's first web address, or null.
     */
    public String getURL()
    {
        return (urls == null || urls.length == 0) ? null : urls[0];
    }

    public String[] getURLs()
    {
        return urls;
    }

    /**
     * The birthday as the card wrote it (vCards usually as yyyyMMdd or yyyy-MM-dd), or null.
     */
    public String getBirthday()
    {
        return birthday;
    }

    @Override
    public String getDisplayResult()
    {
        StringBuilder result = new StringBuilder();
        ResultParser.appendLines(names, result);
        ResultParser.appendLine(title, result);
        ResultParser.appendLine(org, result);
        ResultParser.appendLines(addresses, result);
        ResultParser.appendLines(phoneNumbers, result);
        ResultParser.appendLines(emails, result);
        ResultParser.appendLines(urls, result);
        ResultParser.appendLine(birthday, result);
        ResultParser.appendLine(note, result);
        return result.toString();
    }
}
