package com.mitera.rui.sdk.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.mutable.MutableObject;

/**
 * Delimited-list string record parsing utility methods.
 */
public final class RecordUtil
{
	private RecordUtil()
	{
		// Private default-constructor to preclude utility class instantiation
	}

	/**
	 * Splits a data string into a list of strings based on a delimiter.
	 * 
	 * @param data is the unparsed data to split into strings.
	 * @param delimiter is the data delimiter.
	 * 
	 * @return a list containing sub-strings.
	 */
	public static List<String> split(final String data, final String delimiter)
	{
		ArrayList<String> rc = new ArrayList<>();
		
		// Every path returns a new ArrayList, so callers may trim or filter the result in place.
		if (data == null || data.isEmpty()) {
			return rc;
		} else if (delimiter == null || delimiter.isEmpty()) {
			// No delimiter to split with, so the original data pretty much is our parsed list of data
			rc.add(data);
			return rc;
		}
		
		// Perform actual split
		String[] strings = data.split(Pattern.quote(delimiter));
		
		// Pattern.quote above makes regex characters such as "." or "|" split literally. Data made
		// only of delimiters, such as ",,", splits to an empty array.
		if (strings == null || strings.length == 0) {
			return rc;
		}
		
		// Convenience to filter out empty strings, which avoid the caller from having to do so
		rc.ensureCapacity(strings.length);
		// Empty pieces are dropped: "a,,b," with "," gives [a, b].
		for (int i = 0; i < strings.length; i++) {
			if (!strings[i].isEmpty()) {
				rc.add(strings[i]);
			}
		}
		
		return rc;
	}
	
	/**
	 * Splits at the first occurrence only: "a=b=c" on '=' gives "a" and "b=c", and a leading
	 * delimiter gives "" as first. A null argument returns false with the outputs untouched; a
	 * missing delimiter returns false with both outputs set to "".
	 */
	public static boolean splitOnce(final String data, final char delimiter, final MutableObject<String> first, final MutableObject<String> second)
	{
		if (data == null || first == null || second == null) {
			return false;
		}
		
		// Initialize outputs in case of identifiable error conditions
		first.setValue("");
		second.setValue("");
		
		// Find position in input data of first instance of the delimiter
		final int pos = data.indexOf(delimiter);
		
		if (pos == -1) {
			// Delimiter was not found in the input data
			return false;
		} else if (pos == data.length() - 1) {
			// Delimiter was found, but it's the last character in the input data, so there is no second data
			first.setValue(data.substring(0, pos));
			second.setValue("");
		} else {
			// Split the input data at the delimiter
			first.setValue(data.substring(0, pos));
			second.setValue(data.substring(pos + 1));
		}
		
		return true;
	}
	
	/**
	 * Splits a data string into a first half and a second half based on a delimiter character. Returns the first half.
	 * 
	 * @param data is the unparsed data to split into halves.
	 * @param delimiter is the data delimiter to split at.
	 * 
	 * @return the first half, or an empty string if the string could not be split at the delimiter.
	 */
	public static String splitOnceFirst(final String data, final char delimiter)
	{
		// Seeded with "" because splitOnce leaves the holders untouched for null data, and
		// toString of a holder of null returns "null".
		MutableObject<String> first = new MutableObject<>("");
		MutableObject<String> second = new MutableObject<>("");
		
		splitOnce(data, delimiter, first, second);
		
		return first.toString();
	}
	
	/**
	 * Splits a data string into a first half and a second half based on a delimiter character. Returns the second half.
	 * 
	 * @param data is the unparsed data to split into halves.
	 * @param delimiter is the data delimiter to split at.
	 * 
	 * @return the second half, or an empty string if the string could not be split at the delimiter.
	 */
	public static String splitOnceSecond(final String data, final char delimiter)
	{
		MutableObject<String> first = new MutableObject<>("");
		MutableObject<String> second = new MutableObject<>("");
		
		splitOnce(data, delimiter, first, second);
		
		return second.toString();
	}
	
	/**
	 * Splits a data string into a list of strings based on a delimiter and trims leading/trailing whitespace.
	 * 
	 * @param data is the unparsed data to split into strings.
	 * @param delimiter is the data delimiter.
	 * 
	 * @return a list containing sub-strings.
	 */
	public static List<String> splitAndTrim(final String data, final String delimiter)
	{
		// Marry the two methods together to perform this common action
		final List<String> rc = split(data, delimiter);
		
		// Trims in place and drops entries that end up empty: " a , ,b" with "," gives [a, b].
		return trimLeadingTrailingWhitespace(rc);
	}
	
	/**
	 * Joins a list of strings together to form a single string, separated by delimiter.
	 * 
	 * @param data is a list containing sub-strings to be joined together by the delimiter.
	 * @param delimiter is the delimiter to insert between joined sub-strings.
	 * 
	 * @return any empty string in case of input parameter(s) error; otherwise, a single string containing the parsed data in the data list joined
	 * 	by using the delimiter string.
	 */
	public static String join(final List<String> data, final String delimiter)
	{
		// First, try to pass the parameters through as expected
		return join(data, 0, data == null ? 0 : data.size(), delimiter);
	}
	
	/**
	 * Joins a list of strings together to form a single string, separated by delimiter.
	 * 
	 * @param data is a list containing sub-strings to be joined together by the delimiter.
	 * @param first is the zero-based starting index in the data list to use.
	 * @param count is the number of elements to include in the data list using first as the starting point.
	 * @param delimiter is the delimiter to insert between joined sub-strings.
	 * 
	 * @return any empty string in case of input parameter(s) error; otherwise, a single string containing the parsed data in the data list joined
	 * 	by using the delimiter string.
	 */
	public static String join(final List<String> data, final int first, final int count, final String delimiter)
	{
		// Returns "" for a null or empty list, a count of 0, or first at or past the end.
		if (data == null || data.isEmpty() || count == 0 || first >= data.size()) {
			return "";
		}
		
		StringBuilder rc = new StringBuilder(1024);
		
		int loopCount = count;
		// Stops after count elements or at the list end, whichever comes first; a negative count
		// never reaches 0 and so joins everything from first. Example: [a, b, c, d], first 1,
		// count 2, "," gives "b,c".
		for (int i = first; i < data.size(); i++) {
			if (i != first) {
				// Without a delimiter the elements are concatenated directly.
				if (delimiter != null && !delimiter.isEmpty()) {
					rc.append(delimiter);
				}
			}
			
			rc.append(data.get(i));
			--loopCount;
			if (loopCount == 0) {
				break;
			}
		}
		
		return rc.toString();
	}
	
	/**
	 * Returns the index of the first element equal (case-sensitive) to s, or -1; a null or empty s
	 * always gives -1.
	 */
	public static int contains(final List<String> data, final String s)
	{
		if (data == null || data.isEmpty() || s == null || s.isEmpty()) {
			return -1;
		}
		
		for (int i = 0; i < data.size(); i++) {
			if (StringUtil.same(data.get(i), s)) {
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Matches elements that begin with s, not elements that s begins with: ["abc"] with "ab" gives
	 * 0.
	 */
	public static int containsPrefix(final List<String> data, final String s)
	{
		if (data == null || data.isEmpty() || s == null || s.isEmpty()) {
			return -1;
		}
		
		for (int i = 0; i < data.size(); i++) {
			if (StringUtil.startsWith(data.get(i), s)) {
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Sorts a list of strings by ascending order.
	 * 
	 * @param macAddresses is the list of strings to sort.
	 * 
	 * @return a sorted list of items.
	 */
	public static List<String> sort(final List<String> macAddresses)
	{
		// Returns a new list and leaves the input unchanged. Insertion sort by String.compareTo,
		// so ordering is case-sensitive ("B" before "a") and the cost grows with the square of the
		// size.
		if (macAddresses == null || macAddresses.isEmpty()) {
			return new ArrayList<>(0);
		}
		
		ArrayList<String> rc = new ArrayList<>(macAddresses.size());
		boolean inserted;
		
		for (int i = 0; i < macAddresses.size(); i++) {
			inserted = false;
			
			for (int j = 0; j < rc.size(); j++) {
				// Strictly less, so an element goes after existing equal ones and equal strings
				// keep their input order.
				if (macAddresses.get(i).compareTo(rc.get(j)) < 0) {
					inserted = true;
					rc.add(j, macAddresses.get(i));
					break;
				}
			}
			
			if (!inserted) {
				rc.add(macAddresses.get(i));
			}
		}
		
		return rc;
	}
	
	/**
	 * Removes duplicates and empty strings from the given list itself and returns it, keeping the
	 * first occurrence: [a, "", b, a] gives [a, b]. The list must support Iterator.remove; only
	 * null or empty input returns a new list.
	 */
	public static List<String> deDup(final List<String> data)
	{
		if (data == null || data.isEmpty()) {
			return new ArrayList<>(0);
		}
		
		ArrayList<String> unique = new ArrayList<>(data.size());
		boolean found;
		
		for (Iterator<String> i = data.iterator(); i.hasNext();) {
			String dataItem = i.next();
			found = false;
			
			for (int j = 0; j < unique.size(); j++) {
				if (StringUtil.same(unique.get(j), dataItem)) {
					found = true;
					break;
				}
			}
			
			if (found || dataItem.isEmpty()) {
				i.remove();
			} else {
				unique.add(dataItem);
			}
		}
		
		return data;
	}
	
	/**
	 * Removes, in place, empty strings and elements starting with prefix; a null prefix removes
	 * only the empties, an empty prefix removes everything.
	 */
	public static List<String> removePrefixMatches(final List<String> data, final String prefix)
	{
		if (data == null || data.isEmpty()) {
			return new ArrayList<>(0);
		}
		
		for (Iterator<String> i = data.iterator(); i.hasNext();) {
			String dataItem = i.next();
			
			if (dataItem.isEmpty() || StringUtil.startsWith(dataItem, prefix)) {
				i.remove();
			}
		}
		
		return data;
	}
	
	/**
	 * Works on the given list itself, which must support add and remove; null or empty input
	 * returns a new list instead. Whitespace-only entries become empty and are removed.
	 */
	public static List<String> trimLeadingWhitespace(final List<String> data)
	{
		if (data == null || data.isEmpty()) {
			return new ArrayList<>(0);
		}
		
		// Cache the current size
		final int size = data.size();
		
		// Replace each element in the list with a trimmed version
		for (int i = 0; i < size; i++) {
			// Add the trimmed item
			data.add(StringUtil.trimLeadingWhitespace(data.get(i)));
		}
		
		// Remove all of the original items from the list (which have already been trimmed and re-added to the list)
		for (int i = 0; i < size; i++) {
			// The trimmed copies were appended after the originals, so removing the first size
			// elements leaves them in their original order. Without the cached size the loops
			// would also run over the appended copies.
			data.remove(0);
		}
		
		// Remove any empty strings from the list
		for (Iterator<String> i = data.iterator(); i.hasNext();) {
			String dataItem = i.next();
			
			if (dataItem.isEmpty()) {
				i.remove();
			}
		}
		
		return data;
	}
	
	/**
	 * Same in-place steps as trimLeadingWhitespace, trimming only the end of each entry.
	 */
	public static List<String> trimTrailingWhitespace(final List<String> data)
	{
		if (data == null || data.isEmpty()) {
			return new ArrayList<>(0);
		}
		
		// Cache the current size
		final int size = data.size();
		
		// Replace each element in the list with a trimmed version
		for (int i = 0; i < size; i++) {
			// Add the trimmed item
			data.add(StringUtil.trimTrailingWhitespace(data.get(i)));
		}
		
		// Remove all of the original items from the list (which have already been trimmed and re-added to the list)
		for (int i = 0; i < size; i++) {
			data.remove(0);
		}
		
		// Remove any empty strings from the list
		for (Iterator<String> i = data.iterator(); i.hasNext();) {
			String dataItem = i.next();
			
			if (dataItem.isEmpty()) {
				i.remove();
			}
		}
		
		return data;
	}
	
	/**
	 * Same in-place steps as trimLeadingWhitespace, trimming both ends; splitAndTrim relies on
	 * this.
	 */
	public static List<String> trimLeadingTrailingWhitespace(final List<String> data)
	{
		if (data == null || data.isEmpty()) {
			return new ArrayList<>(0);
		}
		
		// Cache the current size
		final int size = data.size();
		
		// Replace each element in the list with a trimmed version
		for (int i = 0; i < size; i++) {
			// Add the trimmed item
			data.add(StringUtil.trimLeadingTrailingWhitespace(data.get(i)));
		}
		
		// Remove all of the original items from the list (which have already been trimmed and re-added to the list)
		for (int i = 0; i < size; i++) {
			data.remove(0);
		}
		
		// Remove any empty strings from the list
		for (Iterator<String> i = data.iterator(); i.hasNext();) {
			String dataItem = i.next();
			
			if (dataItem.isEmpty()) {
				i.remove();
			}
		}
		
		return data;
	}
}
