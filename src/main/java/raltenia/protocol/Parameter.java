/*
 * Holds one command parameter's metadata: title, minimum and maximum size, format, value, a
 * mandatory marker and a description, all strings. Unlike Return, no field has a default, so each
 * getter returns null until its setter runs.
 */
package raltenia.protocol;

public class Parameter {

 private String titulo;
 private String tamanho_min;
 private String tamanho_max;
 private String formato;
 private String valor;
 private String obrigatorio;
 private String descricao_par;

 public Parameter(){

 }

 /**
  * Sets only the value, so the title stays null and toString returns null for such a parameter.
  */
 public Parameter(String valor){
	 this.valor = valor;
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

 public String getValor() {
         return valor;
 }

 public void setValor(String vl) {
         valor = vl;
 }

 public String getObrigatorio() {
         return obrigatorio;
 }

 public void setObrigatorio(String ob) {
         obrigatorio = ob;
 }

 public String getDescricaoPar() {
         return descricao_par;
 }

 public void setDescricaoPar(String dp) {
         descricao_par = dp;
 }

 public String toString()
 {
	 return getTitulo();
 }
}
