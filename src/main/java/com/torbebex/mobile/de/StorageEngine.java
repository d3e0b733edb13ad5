/*
 * Reads, writes and deletes whole files by path, and retries a failed read or write once after
 * DE.initUserDir().
 */
package com.torbebex.mobile.de;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Scanner;

public class StorageEngine {
	public static boolean createPath(String path) {
		File new_path = new File(path);
		// mkdir creates only the last path component and returns false if it already exists.
		return new_path.mkdir();
	}
	public static String readFile(String path) {
		String result = null;
		try (Scanner scanner = new java.util.Scanner(new File(path), "UTF-8")) {
			// The \\A delimiter makes next() return the whole file; an empty or missing file
			// throws, and if the retry fails too the result is null.
			result = scanner.useDelimiter("\\A").next();
		} catch (Exception e) {
			// Try recovery
			DE.initUserDir();
			try (Scanner scanner = new java.util.Scanner(new File(path), "UTF-8")) {
				result = scanner.useDelimiter("\\A").next();
			} catch (Exception e2) {
				result = null;
			}
		}
		return result;
	}
	public static boolean writeFile(String path, String content) {
		// Overwrites any existing file; returns false only when the retry after initUserDir also
		// fails.
		try (PrintStream printStream = new PrintStream(new FileOutputStream(path))) {
			printStream.print(content);
		} catch (Exception e) {
			// Try recovery
			DE.initUserDir();
			try (PrintStream printStream = new PrintStream(new FileOutputStream(path))) {
				printStream.print(content);
			} catch(Exception e2) {
				return false;
			}
		}
		return true;
	}
	public static boolean writeFile(String path, byte[] content) {
		try (FileOutputStream fos = new FileOutputStream(path)) {
			fos.write(content);
		} catch (Exception e) {
			// Try recovery
			DE.initUserDir();
			try (FileOutputStream fos = new FileOutputStream(path)) {
				fos.write(content);
			} catch(Exception e2) {
				return false;
			}
		}
		return true;
	}
	public static boolean removeFile(String cache_path) {
		File file = new File(cache_path);
		// Returns false when nothing was deleted, for example when the file does not exist.
		return file.delete();
	}
}
