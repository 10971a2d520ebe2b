package com.oblera.android.lib;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public final class Utils {
	
	public static final String FORMAT_DATE = "dd/MM/yyyy";
	public static final String FORMAT_DATETIME = "dd/MM/yyyy HH:mm:ss";
	public static final String FORMAT_DATETIME_FILE = "yyyyMMddHHmmss";
	public static final String FORMAT_TIME = "HH:mm:ss";
	
	public static byte[] intToByteArray(int value) {
		// Uses the device's native byte order, so the same value gives different bytes on little-
		// and big-endian platforms.
		ByteBuffer b = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder());
		b.putInt(value); 
	    
		return b.array();
	}
	
	public static byte[] stringToByteArray(String str) throws Exception {
        return str.getBytes("UTF8");
	}
	
	public static String byteArrayToString(byte[] bytes) throws Exception {
		return byteArrayToString(bytes, 0, bytes.length);
	}
	public static String byteArrayToString(byte[] bytes, int start, int length) throws Exception {
		return new String( bytes, start, length, "UTF8");
	}
	public static Date now() {
		Calendar cal = Calendar.getInstance();
		return cal.getTime();
	}
	
	public static Date dateAdd(Date date, int field, int amount) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(field, amount);
		return calendar.getTime();
	}
	
	public static Date dateAddHours(Date date, int hours) {
		return dateAdd(date, Calendar.HOUR, hours);
	}	
	
	public static Date dateAddDays(Date date, int days) {
		return dateAdd(date, Calendar.DATE, days);
	}	
	
	public static Date dateAddMonths(Date date, int months) {
		return dateAdd(date, Calendar.MONTH, months);
	}	
	
	public static Date dateAddYears(Date date, int years) {
		return dateAdd(date, Calendar.YEAR, years);
	}	
	
	public static double hoursBetween(Date date1, Date date2){
		Calendar aCal = Calendar.getInstance();
        Calendar bCal = Calendar.getInstance();
        aCal.setTime(date1);
        bCal.setTime(date2);
        long aLong = aCal.getTimeInMillis();
        long bLong = bCal.getTimeInMillis();
        // Positive when date1 is after date2. For example, 90 minutes apart gives 1.5.
        double diff = ((aLong - bLong) / 3600000.0);
        
	    return diff;
	}
	
	public static double minutesBetween(Date date1, Date date2){
		Calendar aCal = Calendar.getInstance();
        Calendar bCal = Calendar.getInstance();
        aCal.setTime(date1);
        bCal.setTime(date2);
        long aLong = aCal.getTimeInMillis();
        long bLong = bCal.getTimeInMillis();
        double diff = ((aLong - bLong) / 60000.0);
        
	    return diff;
	}	
	
	public static int MonthsBetween(Date now, Date then) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(now);
		Calendar thenCal = Calendar.getInstance();
		thenCal.setTime(then);
		
		// Only month and year fields count and days are ignored, so 31 Jan to 1 Feb gives 1. The
		// sign is dropped.
		int months = (thenCal.get(Calendar.MONTH) - cal.get(Calendar.MONTH))+ 
                	((thenCal.get(Calendar.YEAR) - cal.get(Calendar.YEAR))*12);
		
		return Math.abs(months);
	}
	
	/**
	 * Returns the number of days between two dates
	 * @param endDate
	 * @param startDate
	 * @return
	 */
	public static int daysBetween(Date endDate, Date startDate) {
        // Each time is cut to whole days since the epoch in UTC before subtracting, so this counts
        // UTC midnights crossed, not 24-hour spans.
        long day1 = endDate.getTime()/1000/60/60/24; 
        long day2 = startDate.getTime()/1000/60/60/24;
       return (int)(day1-day2);
	}
	
	/**
	 * Transforms a double number into a hours/minutes string
	 * @param hours the double value
	 * @return the string with mask hours:minutes
	 */
	public static String formatHoursMinutes(double hours) {
		// Minutes are not zero-padded. 1.25 gives "1:15" and 1.05 gives "1:3".
		int hores = (int) Math.floor(hours);
		int min = (int) round((hours-hores)*60, 0);
		if (min == 60) { hores++; min = 0; }
		
		return  hores + ":" + min;
	}
	
	public static String formatDateTime(String format, Date date) {
		if (date == null) return "";
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(date);
	}
	
	/**
	 * Returns the value passed as parameter as a String
	 * @param val	value to format
	 * @return	The String representation of the value
	 */
	public static String formatDouble(double val) {
		return Double.toString(val);
	}
	
	public static String formatDouble(double val, int decimals) {
		return formatDouble(round(val, decimals));
	}
	
	/**
	 * Returns the value passed as parameter as a String followed by the euro sign
	 * @param val	value to format
	 * @return	The String representation of the value followed by " €"
	 */
	public static String formatDoubleCurrency(double val) {
		return Double.toString(val) + " €";
	}
	
	public static String formatDoubleCurrency(double val, int decimals) {
		return formatDoubleCurrency(round(val, decimals));
	}	
	
	public static String getTempFilename() {
		// The name has second resolution, so calls within the same second return the same name.
		return formatDateTime(FORMAT_DATETIME_FILE, now());
	}
	
	public static double parseDouble(String str) {
		// Removes the " €" suffix added by formatDoubleCurrency, then any bare "€". Other text
		// still makes parseDouble throw.
		return Double.parseDouble(str.replace(" €","").replace("€", ""));
	}
	
	
	/**
	 * Generate price from original price using discount and surchange
	 * @param preu	Original price
	 * @param descompte	Discount
	 * @param recarrec	Surchange
	 * @return	Final price with discount and surchange applied
	 */
	public static double calcPreu(double preu, double descompte, double recarrec) {
		return calcPreu(preu,descompte,recarrec,2);
	}
	
	/**
	 * Generate price from original price using discount and surchange
	 * @param preu	Original price
	 * @param descompte	Discount
	 * @param recarrec	Surchange
	 * @param decimals Number of decimals
	 * @return	Final price with discount and surchange applied
	 */
	public static double calcPreu(double preu, double descompte, double recarrec, int decimals) {
		// The surcharge is applied before the discount, both as percentages. For example, 100 with
		// 10 surcharge and 10 discount gives 110 * 0.9 = 99.00.
		double preuIva = preu * (1 + recarrec / 100);
		
		preuIva = preuIva * (1 - descompte / 100);

		
		// Starting from Double.toString rounds the shortest decimal form, not the exact binary
		// value, so 2.675 becomes 2.68 at two decimals.
		String preuFinal=Double.toString(preuIva);
		BigDecimal bd = new BigDecimal(preuFinal);
		bd = bd.setScale(decimals, BigDecimal.ROUND_HALF_UP);

		return bd.doubleValue(); 
	}
	
	/**
	 * Return the file extension, separator separates the extension from the rest of the name
	 * @param fullPath String with complete path or only filename
	 * @param separator 
	 * @return String with file extension
	 */
	public static String getFileExtension(String fullPath, String separator) {
		// If separator is absent, lastIndexOf gives -1 and the whole string is returned.
		int dot = fullPath.lastIndexOf(separator);
		return fullPath.substring(dot + 1);
	}

	/**
	 * Round double number up to decimals
	 * @param val Number to be rounded
	 * @param decimals Number of decimals
	 * @return Rounded number with number of decimals passed as parameter
	 */
	public static double round(double val, int decimals) {
		// Same string route as calcPreu, so halves round up as written in decimal.
		BigDecimal bd = new BigDecimal(Double.toString(val));
		bd = bd.setScale(decimals, BigDecimal.ROUND_HALF_UP);

		return bd.doubleValue();
	}	
	
	/**
	 * Generate universal unique identifier (UUID)
	 * @return The UUID as a String object.
	 */
	public static String createGUID(){
		return UUID.randomUUID().toString();
	}

}
