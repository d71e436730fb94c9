/*
 * Writes a new zip file containing every non-directory entry of the first archive, then of the
 * second, under the same names. Each entry is read as UTF-8 text line by line, with line breaks
 * dropped, and written back as bytes in the platform default charset. It logs the milliseconds
 * spent on the first archive, and the finally block closes all three files even on failure.
 */
package com.valrorio.rrtxt.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class OtherUtils1 {

	
	/**
	 * 合并zip包
	 * @param zipfile1
	 * @param zipfile2
	 * @param outFile
	 * @throws Exception
	 */
	public static void mergeZipFile(String zipfile1,
			String zipfile2,String outFile) throws Exception {
		long timezip1=System.currentTimeMillis();
		// Locks on the zipfile1 String object, so it serializes only callers that pass the same
		// String instance.
		synchronized (zipfile1) {
			 ZipFile zipFile1 = new ZipFile(zipfile1);
			 ZipFile zipFile2 = null;
			 ZipOutputStream outZip = null;
			 try {
			 zipFile2 = new ZipFile(zipfile2);
			 outZip = new ZipOutputStream(new FileOutputStream(outFile));
			 Enumeration<?> entries1 = zipFile1.entries();
			 while (entries1.hasMoreElements()) {
			        ZipEntry e = ((ZipEntry)entries1.nextElement());
			        if (! e.isDirectory()) {
			            // readLine strips line terminators, so an entry holding "a\nb" is stored
			            // as "ab".
			            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(zipFile1.getInputStream(e), "UTF-8"));
			            StringBuffer sb = new StringBuffer();
			            String line = bufferedReader.readLine();
			            for(; line != null; ) { 
			                sb.append(line);
			                line = bufferedReader.readLine();
			            }
			            String contents = sb.toString();
			            // If both archives contain the same entry name, ZipOutputStream throws a
			            // ZipException on the duplicate.
			            outZip.putNextEntry(new ZipEntry(e.getName()));
			            outZip.write(contents.getBytes());
			        }
			    }
			  // Elapsed time since entry to the method, covering the first archive only.
			  long timezip2=System.currentTimeMillis();
			  Log.v("timezip2-timezip1============",new StringBuilder(String.valueOf(timezip2-timezip1)).toString());
			 Enumeration<?> entries2 = zipFile2.entries();
			 while (entries2.hasMoreElements()) {
			        ZipEntry e = ((ZipEntry)entries2.nextElement());
			        if (! e.isDirectory()) {
			            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(zipFile2.getInputStream(e), "UTF-8"));
			            StringBuffer sb = new StringBuffer();
			            String line = bufferedReader.readLine();
			            for(; line != null; ) { 
			                sb.append(line);
			                line = bufferedReader.readLine();
			            }
			            String contents = sb.toString();
			            outZip.putNextEntry(new ZipEntry(e.getName()));
			            outZip.write(contents.getBytes());
			        }
			    }
			// putNextEntry closes the previous entry itself, so only the last entry needs an
			// explicit closeEntry.
			outZip.closeEntry();
			outZip.close();
			} finally {
				// Closing again after the normal close has no effect, and close errors are ignored
				// so they do not hide an earlier exception.
				if (outZip != null) {
					try { outZip.close(); } catch (IOException ex) { }
				}
				if (zipFile2 != null) {
					try { zipFile2.close(); } catch (IOException ex) { }
				}
				// zipFile1 is opened before the try block, so this close also runs when opening
				// zipfile2 or the output fails.
				try { zipFile1.close(); } catch (IOException ex) { }
			}
		}
	}
}
