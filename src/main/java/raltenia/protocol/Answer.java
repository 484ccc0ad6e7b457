/*
 * Holds the result of one exchange: sequence, spr and cat integers, four return integers, a
 * success flag, a brs string, a counter mult, and an ordered list of BuffItem entries appended by
 * addBuffItem. Everything is filled through setters after construction, which leaves mult and all
 * four return slots at zero.
 */
package raltenia.protocol;

import java.util.ArrayList;

public class Answer {
 private int seq;
 private int spr;
 private int cat;
 private int []ret;
 private boolean sucesso;
 private ArrayList<BuffItem> buffItens;
 private String brs="";
 private int mult;

 public Answer(){
         buffItens = new ArrayList<BuffItem>();
         ret = new int[4];
         this.mult = 0;
 }

 public void setBrs(String brs){
	 this.brs = brs;
 }

 public String getBrs(){
	 return brs;
 }

 public void addMult()
 {
	 this.mult++;
 }

 public int getMult()
 {
	 return mult;
 }

 public void setMult(int mult)
 {
	 this.mult = mult;
 }

 public void setSucesso(boolean suc)
 {
     sucesso = suc;
 }

 public boolean getSucesso()
 {
     return sucesso;
 }

 public void setSeq(int seq)
 {
     this.seq = seq;
 }
 public int getSeq()
 {
     return seq;
 }
 public void setSpr(int spr){
         this.spr = spr;
 }
 public void setCat(int cat){
         this.cat = cat;
 }
 /**
  * Writes all four slots at once, since the array is always length 4.
  */
 public void setRet(int r0, int r1, int r2, int r3){
         ret[0] = r0;
         ret[1] = r1;
         ret[2] = r2;
         ret[3] = r3;
 }
 public int getSpr(){
         return spr;
 }
 public int getCat(){
         return cat;
 }
 /**
  * Returns the internal array itself, so writes by the caller change this answer.
  */
 public int[] getRet(){
         return ret;
 }

 public BuffItem getBuffItem(int id){
         return buffItens.get(id);
 }
 public ArrayList<BuffItem> getAllBuff(){
         return buffItens;
 }

 public void addBuffItem(BuffItem bi){
         buffItens.add(bi);
 }

}
