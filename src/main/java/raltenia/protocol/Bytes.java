/*
 * Builds a frame of byte values: the add methods append, chksum appends a checksum and getBytes
 * copies everything into an int array. Values live in the private bite list, not in the inherited
 * ArrayList; size() reports bite's length.
 */
package raltenia.protocol;

import java.util.ArrayList;

public class Bytes extends ArrayList<Object> {
 private static final long serialVersionUID = 1L;
 private ArrayList<Integer> bite = new ArrayList<Integer>();
 private String title;

 public String getTitle(){
 return title;
 }

 public void setTitle(String tt){
 title = tt;
 }

 public void addByte(int in){
 bite.add(in);
 }
 /**
  * The int argument selects List.remove(int), so this removes by index, not by value.
  */
 public void removeByte(int id){
 bite.remove(id);
 }
 public void setByte(int id, int in){
 bite.set(id, in);
 }
 public int getByte(int id){
 return bite.get(id);
 }

 public int size(){
 return bite.size();
 }

 public int[] getBytes(){
 int[] b = new int[bite.size()];
 for(int i=0; i<bite.size(); i++){
  b[i]=bite.get(i);
 }
 return b;
 }

 // Appends the sum of all bytes after the first one, modulo 256.
 public void chksum(){
 int chk = 0;

 // Starting at index 1 skips the first value; for example [2, 200, 100] gives (200+100)%256 = 44,
 // appended last.
 for(int i=1; i<bite.size(); i++){
  chk=(chk+bite.get(i))%256;
 }
 bite.add(chk);
 }

 // Appends the length as two bytes, low byte first.
 public void lengthBCD(String buf){
 // For example, a 300-character string appends 44 then 1.
 int a = buf.length();
 int msb = (a)/256;
 int lsb = (a)%256;
 bite.add(lsb);
 bite.add(msb);
 }

 public void lengthBCD(int len){
 int msb = (len)/256;
 int lsb = (len)%256;
 bite.add(lsb);
 bite.add(msb);
 }

 public void addBCD(String buf){
 // Chars above 255 are stored unchanged, as values over 255.
 for(int i=0; i<buf.length(); i++){
  bite.add((int)buf.charAt(i));
 }
 }

 // Stores signed bytes as unsigned values 0-255.
 public void addBCD(byte[] bytes, int len){
 for(int i=0; i<len; i++){
  if(bytes[i]>=0){
          bite.add((int)bytes[i]);
  }else{
          // For example, -1 is stored as 255.
          bite.add(256+bytes[i]);
  }
 }
 }
}
