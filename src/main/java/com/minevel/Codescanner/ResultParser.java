package com.minevel.Codescanner;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

/**
 * Works out what the text of a scanned code means (contact card, web address, text message,
 * e-mail, telephone number or plain text). The parsing itself is ZXing's
 * (com.google.zxing.client.result); this class turns its answer into the result classes of this
 * package.
 */
public final class ResultParser
{
    private static final String APP_ACTION_SCHEME = "minevel-act";

    private ResultParser()
    {
    }

    /**
     * Parses the text of a QR code. A null text counts as empty. Text starting with "minevel-act"
     * (an app action link) and kinds of content without a class here come back as a
     * TextParsedResult holding the raw text.
     */
    public static ParsedResult parseResult(String text)
    {
        if (text == null)
        {
            text = "";
        }

        // The app's own action links are text to act on (CodescanViewController runs them from
        // its TEXT branch). ZXing's URI rule takes any "scheme:" text for a web address and would
        // send them to the browser.
        if (text.startsWith(APP_ACTION_SCHEME))
        {
            return new TextParsedResult(text, null);
        }

        com.google.zxing.client.result.ParsedResult parsed =
                com.google.zxing.client.result.ResultParser.parseResult(new Result(text, null, null, BarcodeFormat.QR_CODE));

        switch (parsed.getType())
        {
            case ADDRESSBOOK:
            {
                com.google.zxing.client.result.AddressBookParsedResult card = (com.google.zxing.client.result.AddressBookParsedResult) parsed;
                return new AddressBookParsedResult(card.getNames(), card.getPhoneNumbers(), card.getEmails(), card.getNote(),
                        card.getAddresses(), card.getOrg(), card.getTitle(), card.getURLs(), card.getBirthday());
            }
            case URI:
            {
                com.google.zxing.client.result.URIParsedResult uri = (com.google.zxing.client.result.URIParsedResult) parsed;
                return new URIParsedResult(uri.getURI(), uri.getTitle());
            }
            case SMS:
            {
                com.google.zxing.client.result.SMSParsedResult sms = (com.google.zxing.client.result.SMSParsedResult) parsed;
                return new SMSParsedResult(sms.getNumbers(), sms.getVias(), sms.getSubject(), sms.getBody());
            }
            case EMAIL_ADDRESS:
            {
                com.google.zxing.client.result.EmailAddressParsedResult email = (com.google.zxing.client.result.EmailAddressParsedResult) parsed;
                return new EmailAddressParsedResult(email.getTos(), email.getCCs(), email.getBCCs(), email.getSubject(), email.getBody());
            }
            case TEL:
            {
                com.google.zxing.client.result.TelParsedResult tel = (com.google.zxing.client.result.TelParsedResult) parsed;
                return new TelParsedResult(tel.getNumber(), tel.getTelURI(), tel.getTitle());
            }
            case TEXT:
            {
                com.google.zxing.client.result.TextParsedResult plain = (com.google.zxing.client.result.TextParsedResult) parsed;
                return new TextParsedResult(plain.getText(), plain.getLanguage());
            }
            default:
            {
                return new TextParsedResult(text, null);
            }
        }
    }

    static void appendLine(String value, StringBuilder result)
    {
        if (value != null && value.length() > 0)
        {
            if (result.length() > 0)
            {
                result.append('\n');
            }
            result.append(value);
        }
    }

    static void appendLines(String[] values, StringBuilder result)
    {
        if (values != null)
        {
            for (String value : values)
            {
                appendLine(value, result);
            }
        }
    }
}
