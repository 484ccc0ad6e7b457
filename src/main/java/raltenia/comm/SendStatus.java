/*
 * Sends a two-byte status request (0x05, then the status code) over a stream pair and builds an
 * Answer from the reply, using three threads that share the fields below. init starts a fixed
 * 10-second timeout thread, then a reader that assembles incoming bytes into inputBuffsts, then
 * the sender. The sender writes the request and sleeps until the reader interrupts it with a
 * complete packet, then parses the packet or retransmits while counting tries. The timeout thread,
 * expired or interrupted, sets finish and wakes getAnswer, which waits for both threads to end and
 * returns the Answer.
 */
package raltenia.comm;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import raltenia.protocol.Answer;
import raltenia.protocol.BuffItem;
import raltenia.protocol.StatusReturn;
import raltenia.utils.AppenderOut;
import raltenia.utils.LibUtils;

public class SendStatus {

	/**
	 * Bytes the reader expects for the current packet, header byte included, so a complete packet
	 * fills indices 0 to tbr-1.
	 */
	private volatile int tbr = 0;
	/**
	 * Set by the sender after a failed attempt; the reader sees it at its next stored byte and
	 * restarts at index 0.
	 */
	private volatile boolean reseta;
	private Thread thrsts;
	private Thread thr2sts;
	/**
	 * One received packet as unsigned values 0 to 255; the reader writes 256 just after the last
	 * byte as an end marker that no byte can equal, hence an int array.
	 */
	private int[] inputBuffsts = new int[8218];
	private OutputStream outputStream;
	private InputStream inputStream;
	private Answer ans;
	/**
	 * Ends the sender loop at its next pass; the timeout thread also sets it together with
	 * timeover.
	 */
	private volatile boolean ok;
	private volatile boolean timeover;
	/**
	 * Guarded by finishObject and set only by the timeout thread; getAnswer waits on it.
	 */
	private boolean finish;
	/**
	 * Stops the reader loop and makes the sender return at its next check.
	 */
	private volatile boolean endsts;
	private Thread readersts;
	/**
	 * Index where the reader stores the next byte; the sender also resets it before each send.
	 */
	private volatile int ja = 0;
	private Object finishObject;
	/**
	 * Limit for the sender's try counter, which grows by 3 per silent or incomplete attempt and by
	 * 1 per busy or mismatched reply.
	 */
	private int tries;
	private int time_wak;
	private int timeout_co;
	/**
	 * While true the reader discards incoming bytes. It starts true, the reader sets it when a
	 * packet is complete so the sender can parse it undisturbed, and the sender clears it before
	 * each send.
	 */
	private volatile boolean lockedsts;
	private Component comp;
	private boolean info;
	private boolean debug;
	private int status = 0;
	private String brs = ""; 
	private String format = ""; 
	
	public SendStatus(InputStream in, OutputStream out, int status, String brs, String format, Component comp, int tries, int time_wak, int timeout_co, boolean info, boolean debug) {
		this.outputStream = out;
		this.inputStream = in;
		this.comp = comp;
		this.tries = tries;
		this.time_wak = time_wak;
		this.timeout_co = timeout_co;
		this.info = info;
		this.debug = debug;
		this.status = status;
		this.brs = brs;
		this.format = format;
		this.init();
	}

	/**
	 * Leaves comp null, which makes the reader log one line per read instead of one entry per
	 * byte.
	 */
	public SendStatus(InputStream in, OutputStream out, int status, String brs, String format, int tries, int time_wak, int timeout_co) {
		this.outputStream = out;
		this.inputStream = in;
		this.tries = tries;
		this.time_wak = time_wak;
		this.timeout_co = timeout_co;
		this.info = false;
		this.debug = false;
		this.status = status;
		this.brs = brs;
		this.format = format;
		this.init();
	}
	
	/**
	 * startTimer must run before inicialize because the reader loop runs only while thrsts is
	 * non-null. The sender starts last, after the reader has had 100 ms to begin reading.
	 */
	private void init() {
		this.reseta = false;
		this.ok = false;
		this.timeover = false;
		this.finish = false;
		this.endsts = false;
		this.lockedsts = true;
		this.finishObject = new Object();
		this.tbr = 0;
		this.ja = 0;
		this.ans = new Answer();
		this.ans.setBrs(this.brs);
		// The overall limit is fixed at 10000 ms here; timeout_co only bounds each single wait for
		// a reply.
		int timeout = 10000;
		// The Answer starts with one BuffItem carrying the format, which the sender's HEX branch
		// tests and fills.
		BuffItem bi = new BuffItem();
		bi.setFormato(this.format);
		this.ans.addBuffItem(bi);
		this.startTimer(timeout);
		this.inicialize();
		this.thrsts.start();
	}
	
	
	
	
	/**
	 * Starts the reader thread and pauses 100 ms so it is reading before the first request is
	 * written.
	 */
	public void inicialize() {
		this.readersts = new Thread(new SerialReader(this.inputStream));
		this.readersts.setName("ReaderSTS");
		this.endsts = false;
	    AppenderOut.debug("Start reader", SendStatus.class, this.comp, this.debug);
		this.readersts.start();
		try {
			Thread.sleep(100);
		} catch (InterruptedException t) {}
	}
    
    
	/**
	 * Changes the logging flags used by log calls made after this.
	 */
	public void setValues(boolean info, boolean debug) {
		this.info = info;
		this.debug = debug;
	}
    
    
	
    /**
     * Creates the sender thread without starting it and starts the timeout thread, so the
     * 10-second clock runs from here. Always returns true.
     */
    public boolean startTimer(int timeout) {
    	//Runnable     
        this.thrsts = new Thread(new StatusRun());
        this.thrsts.setName("STS");
        
        //Timeout
        this.thr2sts = new Thread(new StatusWait(timeout));
        this.thr2sts.setName("TimeoutSTS");
        this.thr2sts.start();
    	
        return true;
    }
    
    /**
     * Blocks until the timeout thread sets finish, on expiry or when interrupted, then spins until
     * both threads have ended. Setting endsts and clearing thrsts both end the reader loop.
     */
    public Answer getAnswer() {
    	synchronized(finishObject) {
    		while(!finish)
    			try{
    				finishObject.wait();
    			}catch(InterruptedException e){
    			}
    	}
    	
    	while(this.thrsts.isAlive()) ;
    	while(this.thr2sts.isAlive()) ;
        
        this.endsts = true;
        this.thrsts = null;
        this.thr2sts = null;
        this.readersts = null;
        return this.ans;
    }
    
    /**
     * endsts is set first so the reader stops and the sender leaves at its next check of the flag.
     * Interrupting the sender while it waits for a reply sends it into its packet-handling catch
     * block with whatever the buffer holds.
     */
    public void interruptSyn() {
    	this.endsts = true;
		this.thrsts.interrupt();
		if(this.thr2sts.isAlive())
			this.thr2sts.interrupt();
	}
    
	/**
	 * Bounds the whole exchange. An interrupt means the sender or interruptSyn ended it first;
	 * running out sets timeover and ok so the sender stops. Either way it sets finish and
	 * notifies, which is what releases getAnswer.
	 */
	private class StatusWait implements Runnable {

		private int timeout;
		
		public StatusWait(int timeout) {
			this.timeout = timeout;
		}

		public void run() {
			try {
				Thread.sleep(timeout);
			} catch (InterruptedException ed) {
				AppenderOut.debug(
						"Terminou antes do tempo m\u00e1ximo de "
								+ Integer.toString(timeout / 1000) + "s",
						SendStatus.class, comp, debug);
				synchronized (finishObject) {
					finish = true;
					finishObject.notify();
				}
				return;
			}

			AppenderOut.debug("Excedeu o tempo m\u00e1ximo de "
						+ Integer.toString(timeout / 1000) + "s",
					SendStatus.class, comp, debug);
			ok = true;
			timeover = true;
			
			synchronized (finishObject) {
				finish = true;
				finishObject.notify();
			}
		}
		
	}
	
	private class StatusRun implements Runnable {
		
		public void run() {
			if (!timeover) {
				boolean done;
				String temp = "";
				ok = false;
				if (endsts) {
					return;
				}

				int trys = 0;
				lockedsts = false;
				done = false;
				// Enviar o Status
				byte[] status_send = new byte[2];
				// The status code is truncated to one byte.
				status_send[0] = 0x05;
				status_send[1] = (byte)status;
				while (true) {
					if (ok == true) {
						break;
					} else {
						if (timeover || endsts) {
							ans.setSucesso(false);
							if (thr2sts.isAlive())
								thr2sts.interrupt();
							endsts = true;
							return;
						} else {
							// Each attempt resets tbr, the write index and the header, status and
							// length bytes the parser tests, and unlocks the reader before
							// sending, so a stale packet cannot pass as the reply.
							tbr = 12;
							//Apaga o buffer de echo
							inputBuffsts[10]= 0;
							inputBuffsts[9]=0;
							inputBuffsts[7]=0;
							inputBuffsts[0]=0;
							ja = 0;
							lockedsts = false;
							if (writeSerial(status_send, 0, 2) == false) {
								ans.setSucesso(false);
								if (thr2sts.isAlive())
									thr2sts.interrupt();
								endsts = true;
								return;
							}
							// Made unsigned only for the log: status 200 is stored as byte -56 and
							// printed as c8.
							int status_out = status_send[1];
							if (status_out < 0)
								status_out += 256;
							AppenderOut.debug(
									"Enviei SPR "
											+ Integer.toHexString(status_out),
									SendStatus.class, comp, debug);
							AppenderOut
									.debug("Verificar se o status foi respondido...",
											SendStatus.class, comp, debug);
							// achar o final do status
							try {
								// The reader interrupts this sleep when a packet is complete, so
								// the catch block is the reply path; a sleep that runs out means
								// no complete packet arrived within timeout_co ms.
								Thread.sleep(timeout_co);
							} catch (InterruptedException ex) {

								// pegar a primeira parte do CAB, ok eh 0x01

								if (inputBuffsts[0] == 1) {

									// testar o status com o status de
									// referencia i-7-8

									if (status_send[1] != (byte) inputBuffsts[7]
											&& inputBuffsts[4] == 0) {
										AppenderOut
												.error("Aviso - Recebido pacote diferente do esperado",
														SendStatus.class, comp);
										trys++;
										ok = false;
										continue;
									}

									// In the HEX case bytes 1 and 4 to 8 go to the Answer as
									// sequence, category and return fields; for category 0 the
									// data is returned as one hex string.
									if (!ans.getBrs().equals("VAZIO")
											&& ans.getBuffItem(0).getFormato()
													.equals("HEX")) {
										ans.setSeq(inputBuffsts[1]);
										ans.setCat(inputBuffsts[4]);
										ans.setRet(inputBuffsts[5],
												inputBuffsts[6],
												inputBuffsts[7],
												inputBuffsts[8]);

										// Retorno de sucesso com dados
										if (inputBuffsts[4] == 0) {
											ans.setSucesso(true);
											// The data length is little-endian in bytes 9 and 10,
											// and the data starts at index 11.
											int len = 0;
											len += inputBuffsts[9];
											len += (inputBuffsts[10] * 256);
											// Bytes 9 and 10 of 3 and 0 give len 3, so indices 11
											// to 13 are converted.
											String ret_hex = LibUtils
													.intArrayToHexString(
															inputBuffsts, 11,
															11 + (len - 1));
											ans.getBuffItem(0).setValor(ret_hex);
										} else {
											StatusReturn sr = new StatusReturn();
											AppenderOut.info(
													sr.getStatus_r(
															inputBuffsts[4],
															inputBuffsts[5],
															inputBuffsts[7]),
													SendStatus.class, comp,
													info);
										}
										break;
									}

									// Status text is logged for any nonzero category, and for
									// category 0 with an odd byte 5 only when a component is set.
									if ((inputBuffsts[4] == 0 && inputBuffsts[5] % 2 != 0)
											|| inputBuffsts[4] != 0) {
										StatusReturn sr = new StatusReturn();
										if (inputBuffsts[4] != 0
												|| (inputBuffsts[4] == 0 && comp != null))
											AppenderOut.info(sr
													.getStatus_r(
															inputBuffsts[4],
															inputBuffsts[5],
															inputBuffsts[7]),
													SendStatus.class, comp,
													info);
									}
									ans.setSucesso(true);
									ans.setSeq(inputBuffsts[1]);
									ans.setCat(inputBuffsts[4]);
									ans.setRet(inputBuffsts[5],
											inputBuffsts[6], inputBuffsts[7],
											inputBuffsts[8]);
									// Data starts at index 11, after the 11 header bytes; retorno
									// is the BuffItem that receives the next value.
									int i = 11;
									int retorno = 0; // retorno depende de qtos
														// status
									// tiver
									if (inputBuffsts[4] == 0) {
										ans.setSpr(inputBuffsts[7]);
										// percorre os dados ate a marca de fim (256)
										while (inputBuffsts[i + 1] != 256) {
											// Bytes collect in temp and a '|' (0x7c) flushes temp
											// into BuffItem retorno. When byte 5 is odd, the byte
											// two places before the marker flushes instead of
											// being appended. The loop stops on the byte just
											// before the marker, which never enters a value.
											if (inputBuffsts[i] != 0x7c
													&& ((inputBuffsts[i + 2] != 256) || (inputBuffsts[5] % 2 == 0))) {
												if ((inputBuffsts[i + 2] == 256)
														&& (inputBuffsts[5] % 2 == 0)) {
													if (inputBuffsts[i] != 0x7c) { // |
																					// é
																					// um
																					// separador
																					// de
																					// paramentros
														temp = temp
																+ (char) inputBuffsts[i];
													}
												} else {
													temp = temp
															+ (char) inputBuffsts[i];
												}
											} else {
												// A getBuffItem call that throws for an index past
												// the list leads to appending a new unnamed item
												// instead.
												try {
													ans.getBuffItem(retorno)
															.setValor(temp);
												} catch (Exception indexOut) {
													BuffItem bi = new BuffItem();
													bi.setNome("");
													bi.setValor(temp);
													ans.addBuffItem(bi);
												}
												temp = "";
												// retorno advances only once the Answer holds more
												// than one item; with a single item it stays 0.
												if (ans.getAllBuff().size() > 1) {
													retorno++;
												} else {
													retorno = 0;
												}
											}
											i++;
										}
									} else {
										// For a nonzero category no data is read; item retorno
										// (still 0) is blanked and the loop ends.
										if (ans.getAllBuff().size() != 0) {
											ans.getBuffItem(retorno).setValor(
													"");
											ok = true;
											AppenderOut.error("Erro no comando",
													SendStatus.class, comp);
											lockedsts = false;
											break;
										} else {
											ok = true;
											AppenderOut.debug("Sucesso",
													SendStatus.class, comp,
													debug);
											lockedsts = false;
											break;
										}
									}

									// Guarda o ultimo parametro pendente
									if ((!temp.isEmpty() && inputBuffsts[i + 1] == 256 && inputBuffsts[5] % 2 != 0 && (inputBuffsts[i - 1] != 0x7c) && !done)) {
										try {
											ans.getBuffItem(retorno).setValor(
													temp);
										} catch (Exception indexOut) {
											BuffItem bi = new BuffItem();
											bi.setNome("");
											bi.setValor(temp);
											ans.addBuffItem(bi);
										}
										done = true;
										ok = true;
										AppenderOut.debug("Sucesso",
												SendStatus.class, comp, debug);
										lockedsts = false;
										break;
									} else {
										// Resposta sem dados: garante um item vazio na resposta
										if ((temp.isEmpty()) && (inputBuffsts[i - 1] != 0x7c)) {
											if (ans.getAllBuff().size() != 0) {
												ans.getBuffItem(0).setValor("");
											} else {
												BuffItem bf = new BuffItem();
												bf.setNome("EMPTY");
												bf.setValor("");
												ans.addBuffItem(bf);
											}
										}
										temp = "";
										ok = true;
										AppenderOut.debug("Sucesso",
												SendStatus.class, comp, debug);
									}
									lockedsts = false;
									break;
								} else if (inputBuffsts[0] == 17) {
									AppenderOut
											.debug("Impressora Ocupada...retransmitindo",
													SendStatus.class, comp,
													debug);
									trys++;
									lockedsts = false;
								}
							}

							// Verificar condicao e retransmissao

							if (timeover || endsts) {
								ans.setSucesso(false);
								if (thr2sts.isAlive())
									thr2sts.interrupt();
								endsts = true;
								return;
							}
							// Reaching here means no reply was parsed. Header 1 means the wait ran
							// out before the packet completed and 0 means nothing arrived; each
							// costs 3 tries and sets reseta. Header 17 adds nothing more here.
							if (inputBuffsts[0] == 1 || inputBuffsts[0] == 17
									|| inputBuffsts[0] == 0) {
								// ok esperado
								if (inputBuffsts[0] == 1) {
									trys += 3;
									AppenderOut
											.info("Impressora respondeu pacote incompleto",
													SendStatus.class, comp,
													info);
									reseta = true;
									lockedsts = false;
								} else if (inputBuffsts[0] == 0) {
									trys += 3;
									AppenderOut
											.info("Impressora n\u00e3o responde...retransmitindo",
													SendStatus.class, comp,
													info);
									reseta = true;
									lockedsts = false;
								}

							} else {
								// Any other header, such as the 6, 21 or 22 the reader accepts,
								// also costs 3 tries.
								trys += 3;
								AppenderOut.info("Limpando buffer...",
										SendStatus.class, comp, info);
								reseta = true;
								lockedsts = false;
							}

							// With tries 5, a first silent attempt makes trys 3 and the request is
							// resent after time_wak; a second makes it 6 and the exchange fails.
							if (trys > tries) {
								AppenderOut.info(
										"Excedeu o numero de tentativas!",
										SendStatus.class, comp, info);
								lockedsts = false;
								ans.setSucesso(false);
								if (thr2sts.isAlive())
									thr2sts.interrupt();
								endsts = true;
								return;
							}
							try {
								Thread.sleep(time_wak);
							} catch (InterruptedException wak) {
							}
						}
					}// fecha transmitir
				}// fecha enq

				// Success path: stops the reader, clears the header bytes and interrupts the
				// timeout thread so it sets finish at once.
				endsts = true;
				inputBuffsts[0] = 0;
				inputBuffsts[1] = 0;
				if (thr2sts.isAlive())
					thr2sts.interrupt();
				return;
			}
		}

	}

	/**
	 * Writes the value's low byte through write(int), trying up to three times and logging each
	 * failure; returns false only when the third attempt fails.
	 */
	public boolean writeSerial(byte buffer) {
		boolean success = false;
		try {
			outputStream.write(buffer);
			success = true;
		} catch (Exception e) {
			AppenderOut.error(
					"Erro de escrita na serial: (1x)" + e.toString(),
					SendStatus.class, comp);
			// Mandar o bit + 1x
			try {
				outputStream.write(buffer);
				success = true;
			} catch (Exception ex) {
				AppenderOut.error(
						"Erro de escrita na serial: (2x)" + ex.toString(),
						SendStatus.class, comp);
				// Mandar o bit + 2x
				try {
					outputStream.write(buffer);
					success = true;
				} catch (Exception e2) {
					AppenderOut.error(
							"Erro de escrita na serial: (3x)" + e2.toString(),
							SendStatus.class, comp);
					success = false;
				}
			}
		}
		return success;
	}

	/**
	 * Same three-attempt retry for a slice of the array; the sender uses this overload for the
	 * request.
	 */
	public boolean writeSerial(byte[] buffer, int offset, int size) {
		boolean success = false;
		try {
			outputStream.write(buffer, offset, size);
			success = true;
		} catch (Exception e) {
			AppenderOut.error(
					"Erro de escrita na serial: (1x)" + e.toString(),
					SendStatus.class, comp);
			try {
				outputStream.write(buffer, offset, size);
				success = true;
			} catch (Exception ex) {
				AppenderOut.error(
						"Erro de escrita na serial: (2x)" + ex.toString(),
						SendStatus.class, comp);
				try {
					outputStream.write(buffer, offset, size);
					success = true;
				} catch (Exception e2) {
					AppenderOut.error(
							"Erro de escrita na serial: (3x)" + e2.toString(),
							SendStatus.class, comp);
					success = false;
				}
			}
		}
		return success;
	}

	/**
	 * Stores bytes into inputBuffsts at index ja and works out the packet size from the header
	 * byte. When the count is reached it writes the end marker, locks the buffer and interrupts
	 * the sender.
	 */
	private class SerialReader implements Runnable {
		InputStream in;

		public SerialReader(InputStream in) {
			this.in = in;
		}

		public void run() {
			byte[] buffer = new byte[8000];
			int len = -1;
			StringBuilder sb = new StringBuilder();
			try {
				// Ends when endsts is set or getAnswer clears thrsts. read blocks until data
				// arrives; at end of stream it returns -1 and the loop polls every 50 ms.
				while (!endsts && thrsts != null) {
					if ((len = this.in.read(buffer)) > -1 && thrsts != null) {
						for (int i = 0; i < len; i++) {
							// Java bytes are signed, so 0xFF reads as -1 and becomes 255.
							int temp = buffer[i];
							if (temp < 0)
								temp += 256;

							if (lockedsts)
								continue;
							if (reseta == true) {
								ja = 0;
								reseta = false;
							}
							inputBuffsts[ja] = temp;

							// Without a component, each read is logged as one line: the first ten
							// bytes of the chunk, plus its last byte when the chunk has more than
							// six.
							if (comp == null) {
								if (i == 0) {
									sb = new StringBuilder();
									if (temp < 16)
										sb.append("<0"
												+ Integer.toHexString(temp)
												+ " ");
									else
										sb.append("<"
												+ Integer.toHexString(temp)
												+ " ");
								} else if (i < 10) {
									if (temp < 16)
										sb.append("<0"
												+ Integer.toHexString(temp)
												+ " ");
									else
										sb.append("<"
												+ Integer.toHexString(temp)
												+ " ");
								}
								if (i + 1 == len) {
									if (len > 6) {
										if (temp < 16)
											sb.append("<0"
													+ Integer.toHexString(temp)
													+ " ");
										else
											sb.append("<"
													+ Integer
															.toHexString(temp)
													+ " ");
									}
									AppenderOut.debug(sb.toString(),
											SendStatus.class, comp, debug);
									AppenderOut.debug(
											"Recebi - "
													+ Integer.toString(len)
													+ " bytes",
											SendStatus.class, comp,
											debug);
								}
							} else {
								// With a component, each stored byte is logged as it arrives,
								// without a newline.
								if (temp < 16)
									AppenderOut.debugNoNewLine("<0"
													+ Integer.toHexString(temp)
													+ " ", SendStatus.class,
											comp, debug);
								else
									AppenderOut.debugNoNewLine("<"
													+ Integer.toHexString(temp)
													+ " ", SendStatus.class,
											comp, debug);
							}

							// Definir o total de bytes esperados
							if (inputBuffsts[0] == 6) {
								tbr = 1;
							} else if (inputBuffsts[0] == 17
									|| inputBuffsts[0] == 21) {
								tbr = 6;
							} else if (inputBuffsts[0] == 22) {
								tbr = 2;
							} else if (inputBuffsts[0] == 1) {
								// The test keeps the length added at index 10 from being reset to
								// 12 by later bytes.
								if (tbr < 12)
									tbr = 12;
							} else {
								// Any other first byte is line noise: it is dropped and the next
								// byte is stored at index 0 again.
								tbr = 0;
								ja = 0;
								continue;
							}
							// At index 10 the little-endian length in bytes 9 and 10 is added:
							// header 1 with length 5 gives tbr 17, so indices 0 to 16 form the
							// packet (11 header, 5 data, one trailing byte) and the marker goes at
							// 17.
							if (ja == 10) {
								tbr += inputBuffsts[9];
								tbr += (inputBuffsts[10] * 256);
								// Lengths reach 65535 while the buffer has 8218 slots; rejecting a
								// tbr of 8218 or more keeps the marker index inside the array.
								if (tbr >= inputBuffsts.length) {
									AppenderOut.error("Aviso - Tamanho de pacote inv\u00e1lido: "
											+ Integer.toString(tbr),
											SendStatus.class, comp);
									tbr = 0;
									ja = 0;
									continue;
								}
							}

							// Somar o numero de bytes recebidos
							ja++;
							// ja has already advanced, so the packet is complete when ja reaches
							// tbr; later bytes are dropped until the sender clears lockedsts.
							if (ja + 1 > tbr
									&& inputBuffsts[0] != 0) {
								lockedsts = true;
								AppenderOut.debug("", SendStatus.class, comp,
										debug);
								inputBuffsts[ja] = 256;
								ja = 0;
								// StatusRun trata o pacote recebido ao ser interrompido
								AppenderOut.debug("Caiu na recep\u00e7\u00e3o pronta", SendStatus.class, comp, debug);
								if (thrsts !=null)
									thrsts.interrupt();
							}
						}
					}
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
					}
				}
			} catch (IOException e) {
				// A read error ends the reader thread; the sender then sees no reply, and the
				// timeout or try limit ends the exchange.
				AppenderOut.error("Erro de leitura da serial "
								+ e.toString(), SendStatus.class, comp);
			}
		}
	}

}
