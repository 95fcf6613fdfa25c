package com.sg.welleza.api.crypto;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The SPI interface for handling file system interface
 */
public interface FileSPI {
	/**
	 * Provides the platform specific file separator.
	 *
	 * @return the system specific file separator
	 */
	public String getSeparator();

	/**
	 * Creates a input stream from the specified path.
	 *
	 * @param pathname file path to be opened
	 * @return a FileInputStream object
	 * @exception IOException error message
	 */
	public FileInputStream getInputStream(String pathname) throws IOException ;

	/**
	 * Creates a output stream from the specified path.
	 *
	 * @param pathname file path to be opened
	 * @return a FileOutputStream object
	 * @exception IOException error message
	 */
	public FileOutputStream getOutputStream(String pathname) throws IOException ;

	/**
	 * Checks whether the specified path exists or not
	 *
	 * @param pathname file path to be checked
	 * @return true if the specified path exists, else false
	 */
	public boolean exists(String pathname);

	/**
	 * Create the specified directory.
	 *
	 * @param pathname directory to be created
	 * @return true if the directory is successfully created, else false
	 */
	public boolean mkdir(String pathname);

	/**
	 * Create the specified parent directories.
	 *
	 * @param pathname parent directories to be created
	 * @return true if the parent directories are successfully created, else false
	 */
	public boolean mkdirs(String pathname);

	/**
	 * Delete the specified directory or file.
	 *
	 * @param pathname directory or file to be deleted
	 * @return true if deletion is successfully done, else false
	 */
	public boolean delete(String pathname);

	/**
	 * Check whether the specified path is directory.
	 *
	 * @param pathname path to be checked
	 * @return true if the specified path is directory, false otherwise
	 */
	public boolean isDirectory(String pathname);

	/**
	 * Check whether the specified path is file.
	 *
	 * @param pathname path to be checked
	 * @return true if the specified path is file, false otherwise
	 */
	public boolean isFile(String pathname);

	/**
	 * Length of the specified file.
	 *
	 * @param pathname file path
	 * @return length of file
	 */
	public long length(String pathname);

}
