/*
 * A checked exception whose only state is the description, stored as its message.
 */
package com.norberia.business.util.xml;

public class XMLWrapperException extends Exception
	{

  public XMLWrapperException(String description)
	 {
	 super (description);
	 }

	}
