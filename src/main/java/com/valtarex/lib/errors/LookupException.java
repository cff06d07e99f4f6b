package com.valtarex.lib.errors;

public class LookupException extends Exception
{
	private static final String message = decode("".toCharArray());
	
	public LookupException()
	{
		super(message);
	}

	// xor-decodes the message with a five-value key
	private static String decode(char[] chars)
	{
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0: key = 86; break;
				case 1: key = 90; break;
				case 2: key = 111; break;
				case 3: key = 127; break;
				default: key = 13; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
