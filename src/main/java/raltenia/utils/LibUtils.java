/*
 * Static helpers for status bits and for hex or date text; showBytes passes its hex line to
 * AppenderOut.debug, so it goes to the logger or the text area in the same way.
 */
package raltenia.utils;

import java.awt.Component;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LibUtils
{

	// bit 0x10 of the status value flags paper out
	public static boolean testPaperOut(int b)
	{
		// Only bit 0x10 matters: 0x31 masks to 0x10 and gives true, while 0x21 masks to 0 and
		// gives false.
		b = b & 0x10;
		if( b == 0x10){
			return true;
		}
		return false;
	}

	public static void showBytes(int bytes[], Class<?> clazz, Component comp, boolean verboseflag){
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i< bytes.length; i++)
		{
			if( bytes[i] < 16 )
				sb.append("0"+Integer.toHexString(bytes[i])+" ");
			else
				sb.append(Integer.toHexString(bytes[i])+" ");
		}
		AppenderOut.debug(sb.toString(), clazz, comp, verboseflag);
	}

	public static String convertMiliSecToDate(long milliSecond){
		DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(milliSecond);
		return formatter.format(calendar.getTime());
	}

	public static String intArrayToHexString(int[] input, int startIndex, int endIndex)
	{
		String retorno = "";
		int temp = 0;
		// When startIndex is one past endIndex the loop is skipped and only this label is
		// returned; equal indexes return an empty string.
		if( startIndex == endIndex +1 ) 
			retorno = "PACOTE DE RESPOSTA VAZIO";
		for(int i=startIndex; i<endIndex; i++) {
			temp = input[i];
			if( temp < 16 ){
				retorno = retorno + "0" + Integer.toHexString(temp) + " ";
			} else {
				retorno = retorno + Integer.toHexString(temp) + " ";	
			}
		}
		return retorno;
	}
}
