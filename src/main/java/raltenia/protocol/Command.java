/*
 * Describes one protocol command: its cmd and ext codes, title, type, print text, description, a
 * sequence number and a position, plus ordered lists of Parameter and Return entries. A command
 * carries either parameters added through addParameter or a raw byte array set through
 * setRawParameter, which also marks it as raw. toString labels the command by title and code.
 */
package raltenia.protocol;

import java.util.ArrayList;

public class Command {

	private int position = 0;
	private String tipo = "";
	private String titulo = "";
	private String cmd = "";
	private String ext = "";
	private String brs = "";
	private String impressao = "";
	private String descricao_cmd = "";
	private ArrayList<Parameter> parametros;
	private ArrayList<Return> retornos;

	private boolean raw_type = false;
	private byte[] raw_parameter;

	private int seq = 0;

	private boolean isPrintCommand = false;

	public Command() {
		parametros = new ArrayList<Parameter>();
		retornos = new ArrayList<Return>();
	}

	public Command(String cmd, String ext) {
		parametros = new ArrayList<Parameter>();
		retornos = new ArrayList<Return>();
		this.cmd = cmd;
		this.ext = ext;
	}

	/**
	 * Does not create the parameter list, so getAllPrm returns null for a command built this way;
	 * its input is read through getRawParameter.
	 */
	public Command(String cmd, String ext, byte[] input) {
		setRawParameter(input);
		retornos = new ArrayList<Return>();
		this.cmd = cmd;
		this.ext = ext;
	}

	public boolean isPrintCommand() {
		return isPrintCommand;
	}

	public void setPrintCommand(boolean in) {
		isPrintCommand = in;
	}

	/**
	 * Only setRawParameter calls this, and nothing clears the flag, so once a raw parameter is set
	 * raw_type stays true.
	 */
	private void setRawType() {
		raw_type = true;
	}

	public boolean isRawType() {
		return raw_type;
	}

	public void setRawParameter(byte[] input) {
		setRawType();
		// Keeps the caller's array reference rather than a copy, so later changes to that array
		// show here.
		raw_parameter = input;
	}

	public byte[] getRawParameter() {
		return raw_parameter;
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int po) {
		position = po;
	}

	public String getTipo() {
		return tipo;
	}

	public void setTipo(String t) {
		tipo = t;
	}

	public String getTitulo() {
		return titulo;
	}

	public void setTitulo(String tl) {
		titulo = tl;
	}

	public String getCmd() {
		return cmd;
	}

	public void setCmd(String cm) {
		cmd = cm;
	}

	public String getExt() {
		return ext;
	}

	public void setExt(String ex) {
		ext = ex;
	}

	public String getBrs() {
		return brs;
	}

	public void setBrs(String br) {
		brs = br;
	}

	public String getImpressao() {
		return impressao;
	}

	public void setImpressao(String imp) {
		impressao = imp;
	}

	public String getDesc() {
		return descricao_cmd;
	}

	public void setDesc(String de) {
		descricao_cmd = de;
	}

	public Parameter getParameter(int id) {
		return parametros.get(id);
	}

	public ArrayList<Parameter> getAllPrm() {
		return parametros;
	}

	public void addParameter(Parameter pr) {
		parametros.add(pr);
	}

	public Return getReturn(int id) {
		return retornos.get(id);
	}

	public ArrayList<Return> getAllRtn() {
		return retornos;
	}

	public void addReturn(Return rn) {
		retornos.add(rn);
	}

	public String toString() {
		String temp = "";
		// Code 255 adds ext to the label: title X, cmd 255, ext 3 gives X(255-3), while cmd 10
		// gives X(10).
		if (getCmd().equals("255"))
			temp = getTitulo() + "(" + getCmd() + "-" + getExt() + ")";
		else
			temp = getTitulo() + "(" + getCmd() + ")";
		return temp;
	}

}
