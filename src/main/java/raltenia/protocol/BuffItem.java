/*
 * Describes one named field with its value, an expected value, a format, minimum and maximum sizes
 * kept as strings, a type, a description and a multiply flag. Each string starts empty, so its
 * getter returns "" rather than null until set, and multiply starts false.
 */
package raltenia.protocol;

public class BuffItem {
 private String nome = "";
 private String valor = "";
 private String valor_esp = "";
 private String formato = "";
 private boolean multiply;
 private String tamanho_min = "";
 private String tamanho_max = "";
 private String tipo = "";
 private String descricao_ret = "";

 public void setTipo(String tipo) {
         this.tipo = tipo;
 }
 public String getTipo() {
         return tipo;
 }

 public void setDesc(String desc) {
         this.descricao_ret = desc;
 }
 public String getDesc() {
         return descricao_ret;
 }

 /**
  * Sizes stay strings here; nothing in this class parses them or checks them against the value
  * length.
  */
 public void setTamMin(String tam_min){
         tamanho_min = tam_min;
 }
 public String getTamMin(){
         return tamanho_min;
 }
 public void setTamMax(String tam_max){
         tamanho_max = tam_max;
 }
 public String getTamMax(){
         return tamanho_max;
 }
 public void setNome(String nome){
         this.nome = nome;
 }
 public String getNome(){
         return nome;
 }
 public void setValor(String valor){
         this.valor = valor;
 }
 public String getValor(){
         return valor;
 }
 /**
  * Stores into valor_esp, kept apart from valor, which setValor writes.
  */
 public void setValorEsp(String valor){
         valor_esp = valor;
 }
 public String getValorEsp(){
         return valor_esp;
 }
 public void setFormato(String form){
         formato = form;
 }
 public String getFormato(){
         return formato;
 }
 public void setMultiply(boolean mu){
         multiply = mu;
 }
 public boolean getMultiply(){
         return multiply;
 }
}
