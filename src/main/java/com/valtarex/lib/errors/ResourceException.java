package com.valtarex.lib.errors;

public class ResourceException extends Exception
{
	private static final String message = decode("".toCharArray());
	
	public ResourceException()
	{
		super(message);
	}

	// xor-decodes the message with a five-value key
	private static String decode(char[] chars)
	{
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0: key = 79; break;
				case 1: key = 72; break;
				case 2: key = 120; break;
				case 3: key = 104; break;
				default: key = 97; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
