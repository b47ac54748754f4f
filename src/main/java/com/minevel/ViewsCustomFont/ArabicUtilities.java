package com.minevel.ViewsCustomFont;

public final class ArabicUtilities
{    
	/**
	 * If any UTF-8 byte equals -37, -38, -39, -40 or -41, the whole string is reversed;
	 * otherwise it is returned unchanged.
	 */
	public static String RTLFix(String eventString){
		byte[] strBytes;
		try {
			strBytes = eventString.getBytes("UTF8");
		} catch (Exception e) {
        	System.out.println("RTLFix other! "+e.getMessage());
        	// Falls back to the platform default charset.
        	strBytes = eventString.getBytes();
		}
		// Every offset is inspected.
		for(int i = 0; i<strBytes.length;i++){
			if(strBytes[i] == -37 || strBytes[i] == -38 || strBytes[i] == -39 || strBytes[i] == -40 || strBytes[i] == -41){
				eventString = Reverse(eventString);
				break;
			}
		}
		return eventString;
	}


	/**
	 * Reverses each run of Arabic characters, leaving other characters in place
	 * @param source - Source string
	 * @return string - Converted string
	 */
	public static String Convert(String source) 
	{
		char[] sourceArray = source.toCharArray();
		String arabicWord = "";
		StringBuilder sbDestination = new StringBuilder();

		// Example: "ab" + run XY + "c" yields "ab" + YX + "c"; non-Arabic characters keep their
		// order.
		for (int i = 0; i < sourceArray.length; i++) {
			if (IsArabic(sourceArray[i])) {
				arabicWord += sourceArray[i];
			} else {
				if (!arabicWord.equals(""))
					sbDestination.append(Reverse(arabicWord));

				sbDestination.append(sourceArray[i]);
				arabicWord = "";
			}   
		}

		if (!arabicWord.equals("")) 
			sbDestination.append(Reverse(arabicWord));    

  
		return (sbDestination.toString());
	}

	
	/**
	 * Checks character is Arabic or not
	 */
	private static boolean IsArabic(char character)
	{
	    return character >= 0x0600 && character <= 0x06FF
	        || character >= 0x0750 && character <= 0x077F
	        || character >= 0xFB50 && character <= 0xFC3F
	        || character >= 0xFE70 && character <= 0xFEFC;
	}

	/**
	 * Reverses the string
	 */
	private static String Reverse(String source)
	{
		return new StringBuilder(source).reverse().toString();
	}
}
