package com.minevel.Codescanner;

/**
 * Kind of content a scanned code holds. The values match ZXing's
 * com.google.zxing.client.result.ParsedResultType one for one.
 */
public enum ParsedResultType
{
    ADDRESSBOOK,
    EMAIL_ADDRESS,
    PRODUCT,
    URI,
    TEXT,
    GEO,
    TEL,
    SMS,
    CALENDAR,
    WIFI,
    ISBN,
    VIN
}
