/*
 * Sends messages to the log4j logger of the given class when no component is passed, or else
 * appends them to that component, which must be a JTextArea or the cast fails.
 */
package raltenia.utils;

import java.awt.Component;

import javax.swing.JTextArea;

import org.apache.log4j.Logger;

public class AppenderOut 
{
	public static void info(String msg, Class<?> clazz, Component comp, boolean verboseflag){
		if( comp == null ){
			Logger.getLogger(clazz).info(msg);
		}
		else if( verboseflag ){
			((JTextArea) comp).append(msg+"\r\n");
		}
	}

	/**
	 * Unlike info and debug, errors reach the text area whatever the verbose setting.
	 */
	public static void error(String msg, Class<?> clazz, Component comp){
		if( comp == null ){
			Logger.getLogger(clazz).error(msg);
		}else{
			((JTextArea) comp).append(msg+"\r\n");
		}
	}

	public static void debug(String msg, Class<?> clazz, Component comp, boolean verboseflag){
		if( comp == null ){
			Logger.getLogger(clazz).debug(msg);
		}else if( verboseflag ){
			((JTextArea) comp).append(msg+"\r\n");
		}
	}

	public static void debugNoNewLine(String msg, Class<?> clazz, Component comp, boolean verboseflag){
		if( comp == null ){
			Logger.getLogger(clazz).debug(msg);
		}else if( verboseflag ){
			((JTextArea) comp).append(msg);
		}
	}
}
