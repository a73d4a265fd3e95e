package com.dorvero.bigbrother.common;

public class Validator {

    /*
     * Test if string is blank or null
     * @param	value (String)
     * @return 	true  (if string is blank or null)
     *      	false (otherwise)
     */
    public static boolean isBlankOrNull(String value) {
        // Whitespace-only strings count as blank, since trim() removes them.
        return (value == null) || (value.trim().length() == 0);
    }
    
    /**
     * Test if a string is null, blank, or the word 'null'
     * 
     * @param str
     * @return true(if string is null, blank, or the word 'null')
     *         false(otherwise)
     */
    public static boolean isNull(String str) {
    	
        boolean isNull = false;
        
        // The literal word "null" counts as null after trimming, but the comparison is
        // case-sensitive, so "NULL" does not.
        if (str == null) {
            isNull = true;
        } else {
            String newstr = str.trim();
            isNull = newstr.equals("null") || newstr.equals("");
        }
        return isNull;
    }
    
    /**
     * Negation of isNull
     * 
     * @param str
     * @return true(if string is not null, blank, or the word 'null')
     *         false(otherwise)
     */
    public static boolean isNotNull(String str) {
        return !isNull(str);
    }

    /*
     * Convert string to integer
     * @param	s (String)
     * @return 	Integer (if success to convert)
     *          MIN_VALUE of Integer (otherwise)
     */
    public static int stringToInt(String s) {
    	// Integer.MIN_VALUE marks failure for null, empty, padded (" 5") or out-of-range input. It
    	// cannot be told apart from a real input of "-2147483648".
    	int ret = Integer.MIN_VALUE;
    	try {
    		ret = Integer.parseInt(s);
    	} catch (Exception e) {}    		
    	return ret;
    }
}
