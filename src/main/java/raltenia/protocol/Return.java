/*
 * Holds metadata for one field a command returns: title, minimum and maximum size, format, type
 * and description. All are strings that start empty rather than null, and Command keeps these
 * objects in its return list.
 */
package raltenia.protocol;

public class Return {
 private String titulo = "";
 private String tamanho_min = "";
 private String tamanho_max = "";
 private String formato = "";
 private String tipo = "";
 private String descricao_ret = "";

 public Return(){

 }

 /**
  * Sets only the title; the other fields keep their empty defaults.
  */
 public Return(String titulo){
	 this.titulo = titulo;
 }

 public String getTitulo() {
         return titulo;
 }

 public void setTitulo(String tl) {
         titulo = tl;
 }

 public String getTamMin() {
         return tamanho_min;
 }

 public void setTamMin(String tmi) {
         tamanho_min = tmi;
 }

 public String getTamMax() {
         return tamanho_max;
 }

 public void setTamMax(String tma) {
         tamanho_max = tma;
 }

 public String getFormato() {
         return formato;
 }

 public void setFormato(String ft) {
         formato = ft;
 }

 public String getTipo() {
         return tipo;
 }

 public void setTipo(String ti) {
         tipo = ti;
 }

 public String getDescricaoRet() {
         return descricao_ret;
 }

 public void setDescricaoRet(String dr) {
         descricao_ret = dr;
 }
}
