/*
 * A command-line tool that replaces every literal occurrence of one string with another in a file
 * and writes the result back as UTF-8.
 */
package com.beldevan.util;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

public class Replace {

	public static void main(String[] args) {
		if (args.length < 3) {
			System.out.println("Usage: [FILE] [SEARCH-STRING] [REPLACE-STRING]");
			System.exit(1);
		}
		try {
			final File f = new File(args[0]);
			final String name = f.getName();
			String s = Bytes.fileToString(f);
			// Backslashes in the replacement are doubled for .properties files, where a backslash
			// is an escape, so "C:\tmp" is written as "C:\\tmp".
			if (name.endsWith(".properties")) {
				args[2] = args[2].replace("\\", "\\\\");
			}
			s = s.replace(args[1], args[2]);
			final FileOutputStream fout = new FileOutputStream(f);
			fout.write(s.getBytes(StandardCharsets.UTF_8));
			fout.close();
		} catch (Throwable t) {
			System.out.println("com.beldevan.util.Replace command-line utility failed: " + t);
			// Exit code 2 marks any runtime failure, keeping it apart from the usage error's code
			// 1.
			System.exit(2);
		}
	}

}
