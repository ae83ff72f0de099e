/*
 * Stand-in for the helper of the outside library that a host app ships beside this one.
 */
package com.umeng.commonsdk.statistics.common;

import java.io.PrintWriter;
import java.io.StringWriter;

public class DataHelper {

	/**
	 * the whole stack trace as text, causes included
	 * @param throwable
	 * @return String
	 */
	public static String convertExceptionToString(Throwable throwable) {
		StringWriter writer = new StringWriter();
		throwable.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

}
