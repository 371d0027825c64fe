package com.norberia.business.util.xml;

public class XMLUtils
{

	public XMLUtils()
	{
		super();
	}

	/**
	 * ToString Decorator
	 * 
     * @param sb the buffer to convert
     * @return the buffer's contents as a String
     */
	public static String convert(StringBuffer sb)
	{
		return sb.toString();
	}

}
