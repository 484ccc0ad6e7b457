package raltenia.comm;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import raltenia.utils.AppenderOut;

/** Classe que envia o sincronismo para a impressora e as rotinas auxiliares. */
public class SendSync {

	/** The thrsyn. */
	private Thread thrsyn, thr2syn;

	/** Quantidade de bytes esperados na resposta. */
	private volatile int tbr = 0;

	/** The endsyn. */
	private volatile boolean reseta, endsyn;

	/** The ok. */
	private volatile boolean ok, timeover, finish;

	/** The ja. */
	private volatile int inputBuffsyn[] = new int[8218], ans = 0, ja = 0;

	/** Output stream. */
	private OutputStream outputStream;

	/** Input stream. */
	private InputStream inputStream;

	/** The try sinc. */
	private int tries = 5;

	/** The timeout sinc. */
	private int time_wak = 100, timeout_co = 200;

	/** The readersyn. */
	private Thread readersyn;

	/** The finish object. */
	private Object finishObject;

	/** The lockedsyn. */
	private volatile boolean lockedsyn;

	/** Componente para o AppenderOut. */
	private Component comp;

	/** The info. */
	private boolean info, debug;

	/**
	 * Instantiates a new SendSync.
	 * 
	 * @param inR
	 *            InputStream.
	 * @param outR
	 *            OutputStream.
	 * @param comp
	 *            the comp
	 * @param info
	 *            boolean - imprimir informações.
	 * @param debug
	 *            Boolean - imprimir informações de debug.
	 */
	public SendSync(InputStream inR, OutputStream outR, Component comp, boolean info,
			boolean debug) {
		this.outputStream = outR;
		this.inputStream = inR;
		this.comp = comp;
		this.info = info;
		this.debug = debug;
		init();
	}

	/**
	 * Instantiates a new SendSync, não imprime informações e nem debug.
	 * 
	 * @param inR
	 *            InputStream.
	 * @param outR
	 *            OutputStream
	 */
	public SendSync(InputStream inR, OutputStream outR) {
		this.outputStream = outR;
		this.inputStream = inR;
		this.info = false;
		this.debug = false;
		init();
	}

	/**
	 * Inicialize todas as váriaveis.
	 */
	private void init() {
		this.reseta = false;
		this.ok = false;
		this.timeover = false;
		this.finish = false;
		this.endsyn = false;
		// While lockedsyn is true the reader drops every incoming byte; SyncRun clears it just
		// before sending.
		this.lockedsyn = true;
		this.finishObject = new Object();
		tbr = 0;
		ja = 0;
		int timeout = 10000;
		// The timeout thread starts here and thrsyn is created but not started, so the reader is
		// already running (plus its 100 ms head start) before the first sync byte goes out.
		startTimer(timeout);
		inicialize();
		thrsyn.start();
	}

	/**
	 * Inicializa o leitor.
	 */
	public void inicialize() {
		readersyn = new Thread(new SerialReader(inputStream));
		readersyn.setName("ReaderSYN");
		endsyn = false;
		AppenderOut.info("Start reader", SendSync.class, comp, this.info);
		readersyn.start();
		try {
			Thread.sleep(100);
		} catch (InterruptedException Ex) {
			// Nothing to do
		}
	}

	/**
	 * Define as flags de info e debug.
	 * 
	 * @param info
	 *            the info
	 * @param debug
	 *            the debug
	 */
	public void setValues(boolean info, boolean debug) {
		this.info = info;
		this.debug = debug;
	}

	/**
	 * Timeouter para o sync.
	 * 
	 * @param timeout
	 *            Int.
	 * @return Boolean sempre true.
	 */
	public boolean startTimer(int timeout) {
		thrsyn = new Thread(new SyncRun());
		thrsyn.setName("SYN");
		thr2syn = new Thread(new SyncWait(timeout));
		thr2syn.setName("TimeoutSYN");
		thr2syn.start();
		return true;
	}

	/**
	 * Aguarda o fim do sincronismo.
	 * 
	 * @return int Resposta do sincronismo.
	 */
	public int getAnswer() {
		// Blocks until SyncWait sets finish, either on timeout or when it is interrupted. ans
		// stays 0 unless a 0x16 reply arrived.
		synchronized (finishObject) {
			while (!finish) {
				try {
					finishObject.wait();
				} catch (InterruptedException e) {
					// Nothing to do;
				}
			}
		}
		while (thrsyn.isAlive()) {
			// Nothing to do
		}
		while (thr2syn.isAlive()) {
			// Nothing to do
		}
		// Setting endsyn and nulling thrsyn end the reader loop at its next check.
		endsyn = true;
		thrsyn = null;
		thr2syn = null;
		readersyn = null;
		return this.ans;
	}

	/**
	 * Interrompe o SYN.
	 */
	public void interruptSyn() {
		endsyn = true;
		thrsyn.interrupt();
		if (thr2syn.isAlive()) {
			thr2syn.interrupt();
		}
	}

	/**
	 * Thread aguardando um evento na serial.
	 */
	private class SyncWait implements Runnable {

		/** The timeout. */
		private int timeout;

		/**
		 * Instantiates a new sync wait.
		 * 
		 * @param timeout
		 *            the timeout
		 */
		public SyncWait(final int timeout) {
			this.timeout = timeout;
		}

		@Override
		public void run() {
			try {
				// Being interrupted means SyncRun or interruptSyn finished first. Only a full
				// sleep sets timeover.
				Thread.sleep(timeout);
			} catch (InterruptedException ed) {
				AppenderOut.debug("Terminou antes do tempo m\u00e1ximo de "
						+ Integer.toString(timeout / 1000) + "s", SendSync.class, comp, debug);
				synchronized (finishObject) {
					finish = true;
					finishObject.notify();
				}
				return;
			}
			AppenderOut.debug("Excedeu o tempo m\u00e1ximo de " + Integer.toString(timeout / 1000)
					+ "s", SendSync.class, comp, debug);
			// Setting ok also makes the ok checks in SyncRun and waitPrintIdle end their loops.
			ok = true;
			timeover = true;
			synchronized (finishObject) {
				finish = true;
				finishObject.notify();
			}
		}
	}

	/**
	 * SyncRun para o sync.
	 */
	private class SyncRun implements Runnable {

		/**
		 * Envia o sync e verifica a resposta.
		 */
		public void run() {
			int sec = 0, trys = 0;
			boolean wait = false;
			if (timeover) {
				return;
			}
			ok = false;
			if (endsyn) {
				return;
			}
			lockedsyn = false;
			sec = 0x16;
			while (!ok) {
				if (timeover) {
					return;
				}
				if (endsyn) {
					return;
				}
				// The first two slots are cleared so a reply left from an earlier round is not
				// read as a new one.
				tbr = 2;
				inputBuffsyn[1] = inputBuffsyn[0] = 0;
				if (ok) {
					break;
				}
				if (!wait) {
					if (timeover) {
						return;
					}
					if (endsyn) {
						return;
					}
					if (!writeSerial((byte) sec)) {
						if (thr2syn.isAlive()) {
							thr2syn.interrupt();
						}
						endsyn = true;
						return;
					}
				}
				if (ok) {
					break;
				}
				AppenderOut.info("Pedido de sincronismo enviado", SendSync.class, comp, info);
				wait = false;
				// An interrupt here means the reader has a full frame. If the sleep runs out
				// instead, the buffer is checked below as no reply or a partial reply.
				try {
					Thread.sleep(timeout_co);
				} catch (InterruptedException ex) {
					if (ok) {
						break;
					}
					// The sync reply is 0x16 followed by the answer byte returned by getAnswer.
					if (inputBuffsyn[0] == 0x16) {
						ans = inputBuffsyn[1];
						AppenderOut.debug("Sincronismo recebido", SendSync.class, comp, debug);
						lockedsyn = false;
						ok = true;
						break;
					} else if (inputBuffsyn[0] == 0x11) {
						AppenderOut.debug("Impressora Ocupada...retransmitindo", SendSync.class, comp,
								debug);
						if (!waitPrintIdle()) {
							lockedsyn = false;
							if (thr2syn.isAlive()) {
								thr2syn.interrupt();
							}
							endsyn = true;
							return;
						}
						AppenderOut.debug("Impressora Liberada", SendSync.class, comp, debug);
						// waitPrintIdle returns with ok set; clearing it lets the loop send the
						// sync again.
						ok = false;
						wait = false;
						lockedsyn = false;
						trys++;
					}
				}
				if (timeover || endsyn) {
					return;
				}
				if ((inputBuffsyn[0] != 0x16) && (inputBuffsyn[0] != 0x11) && (inputBuffsyn[0] != 0)) {
					AppenderOut.info("Limpando buffer...", SendSync.class, comp, info);
					reseta = true;
					trys++;
					lockedsyn = false;
				} else if (inputBuffsyn[0] == 0) {
					AppenderOut.info("Impressora n\u00e3o responde", SendSync.class, comp, info);
					reseta = true;
					trys++;
					lockedsyn = false;
				}
				// With tries = 5, the sixth failed round stops. Each round takes about 200 + 100
				// ms, well inside the 10 s timeout.
				if (trys > tries) {
					lockedsyn = false;
					AppenderOut.info("Excedeu o numero de tentativas!", SendSync.class, comp, info);
					if (thr2syn.isAlive()) {
						thr2syn.interrupt();
					}
					endsyn = true;
					return;
				}
				if (ok) {
					break;
				}
				try {
					Thread.sleep(time_wak);
				} catch (InterruptedException ex) {
					// Nothing to do
				}

				if (ok) {
					break;
				}
			}
			endsyn = true;
			inputBuffsyn[1] = inputBuffsyn[0] = 0;
			if (thr2syn.isAlive()) {
				thr2syn.interrupt();
			}
			return;
		}
	}

	/**
	 * Envia pedido de status e aguarda a impressora ficar livre.
	 * 
	 * @return boolean impressora livre == true, caso contrário false.
	 */
	private boolean waitPrintIdle() {
		boolean success = false;
		byte[] status = { 0x05, 0x00 };
		int trys = 0;
		if (timeover) {
			return success;
		}
		ok = false;
		if (endsyn) {
			return success;
		}
		while (!ok) {
			if (timeover) {
				return success;
			}
			if (endsyn) {
				return success;
			}
			// A status reply starts with 0x01 and is at least 12 bytes. Slots 0, 7, 9 and 10 are
			// cleared so stale length bytes are not reused.
			tbr = 0x0C;
			inputBuffsyn[10] = inputBuffsyn[9] = inputBuffsyn[7] = inputBuffsyn[0] = 0;
			if (ok) {
				break;
			}
			ja = 0;
			lockedsyn = false;
			if (!writeSerial(status, 0, 2)) {
				return success;
			}
			if (ok) {
				break;
			}
			AppenderOut.debug("Aguarda impressora estar livre para processar comando...",
					SendSync.class, comp, debug);
			try {
				Thread.sleep(timeout_co);
			} catch (InterruptedException Ex) {
				if (ok) {
					return success;
				}
				if (inputBuffsyn[0] == 1) {
					ok = true;
					lockedsyn = false;
					success = true;
					return success;
				} else if (inputBuffsyn[0] == 0x11) {
					AppenderOut.debug("Impressora Ocupada...retransmitindo", SendSync.class, comp,
							debug);
					trys++;
					lockedsyn = false;
				}
			}
			if (timeover || endsyn) {
				return success;
			}
			if ((inputBuffsyn[0] != 1) && (inputBuffsyn[0] != 0x11) && (inputBuffsyn[0] != 0)) {
				// Each failure other than busy adds 3, so with tries = 5 the second such failure
				// stops. A busy reply adds only 1.
				trys = trys + 3;
				AppenderOut.debug("Limpando buffer...", SendSync.class, comp, debug);
				reseta = true;
				lockedsyn = false;
			} else if (inputBuffsyn[0] == 1) {
				trys = trys + 3;
				AppenderOut.debug("Impressora respondeu pacote incompleto", SendSync.class, comp,
						debug);
				reseta = true;
				lockedsyn = false;
			} else if (inputBuffsyn[0] == 0) {
				trys = trys + 3;
				AppenderOut.debug("Impressora não responde...retransmitindo", SendSync.class, comp,
						debug);
				reseta = true;
				lockedsyn = false;
			}
			if (trys > tries) {
				AppenderOut.info("Excedeu o numero de tentativas!", SendSync.class, comp, info);
				success = false;
				lockedsyn = false;
				return success;
			}
			if (ok) {
				break;
			}
			try {
				Thread.sleep(time_wak);
			} catch (InterruptedException Ex) {
				// Do nothing
			}
			if (ok) {
				break;
			}
		}
		return success;
	}

	/**
	 * Write a byte to serial.
	 * 
	 * @param buffer
	 *            byte.
	 * @return boolean success or not.
	 */
	public boolean writeSerial(final byte buffer) {
		// Tries the write up to three times. Returns false only when all three attempts throw.
		boolean success = false;
		try {
			outputStream.write(buffer);
			success = true;
		} catch (Exception e) {
			AppenderOut.error("Erro de escrita na serial: (1x)" + e, SendSync.class, comp);
			try {
				outputStream.write(buffer);
				success = true;
			} catch (Exception ex) {
				AppenderOut.error("Erro de escrita na serial: (2x)" + ex, SendSync.class, comp);
				try {
					outputStream.write(buffer);
					success = true;
				} catch (Exception exe) {
					AppenderOut.error("Erro de escrita na serial: (3x)" + exe, SendSync.class, comp);
					success = false;
					return success;
				}
			}
		}
		return success;
	}

	/**
	 * Write byte[] to serial port.
	 * 
	 * @param buffer
	 *            the buffer
	 * @param offset
	 *            the offset
	 * @param size
	 *            the size
	 * @return boolean success or not.
	 */
	public boolean writeSerial(final byte[] buffer, final int offset, final int size) {
		boolean success = false;
		try {
			outputStream.write(buffer, offset, size);
			success = true;
		} catch (Exception e) {
			AppenderOut.error("Erro de escrita na serial: (1x)" + e, SendSync.class, comp);
			try {
				outputStream.write(buffer, offset, size);
				success = true;
			} catch (Exception ex) {
				AppenderOut.error("Erro de escrita na serial: (2x)" + ex, SendSync.class, comp);
				try {
					outputStream.write(buffer, offset, size);
					success = true;
				} catch (Exception exe) {
					AppenderOut.error("Erro de escrita na serial: (3x)" + exe, SendSync.class, comp);
					success = false;
					return success;
				}
			}
		}
		return success;
	}

	/**
	 * Class SerialReader para leitura dos dados na porta serial.
	 */
	private class SerialReader implements Runnable {

		/** The input stream. */
		InputStream in;

		/**
		 * Instantiates a new serial reader.
		 * 
		 * @param in
		 *            the in
		 */
		public SerialReader(final InputStream in) {
			this.in = in;
		}

		@Override
		public void run()

		{
			byte[] buffer = new byte[8000];
			int len = -1, temp = 0;
			int i = 0;
			StringBuilder sb = new StringBuilder();
			try {
				while (!endsyn && (thrsyn != null)) {
					if (((len = this.in.read(buffer)) > -1) && (thrsyn != null)) {
						for (i = 0; i < len; i++) {
							temp = buffer[i];
							// Maps the signed byte to 0..255, e.g. -1 becomes 255.
							if (temp < 0) {
								temp = 256 + temp;
							}
							if (!lockedsyn) {
								if (reseta) {
									ja = 0;
									reseta = false;
								}
								// Wraps to slot 0 before the last slot so the write at ja stays
								// inside the array.
								if (ja >= inputBuffsyn.length - 1) {
									ja = 0;
								}
								inputBuffsyn[ja] = temp;
								if (comp == null) {
									if (i == 0) {
										sb = new StringBuilder();
										if (temp < 16) {
											sb.append("<0" + Integer.toHexString(temp) + " ");
										} else {
											sb.append("<" + Integer.toHexString(temp) + " ");
										}
									} else if (i < 10) {
										if (temp < 16) {
											sb.append("<0" + Integer.toHexString(temp) + " ");
										} else {
											sb.append("<" + Integer.toHexString(temp) + " ");
										}
									}
									if ((i + 1) == len) {
										if (len > 6) {
											if (temp < 16) {
												sb.append("<0" + Integer.toHexString(temp) + " ");
											} else {
												sb.append("<" + Integer.toHexString(temp) + " ");
											}
										}
										AppenderOut.debug(sb.toString(), SendSync.class, comp, debug);
										AppenderOut.debug("Recebi - " + Integer.toString(len) + " bytes",
												SendSync.class, comp, debug);
									}
								} else {
									if (temp < 16) {
										AppenderOut.debugNoNewLine("<0" + Integer.toHexString(temp) + " ",
												SendSync.class, comp, debug);
									} else {
										AppenderOut.debugNoNewLine("<" + Integer.toHexString(temp) + " ",
												SendSync.class, comp, debug);
									}
								}

								// Expected length follows the first byte: 0x06 is 1 byte, 0x11 or
								// 0x15 is 6, 0x16 is 2, and 0x01 is at least 12. Any other first
								// byte is dropped, so the next byte overwrites slot 0.
								if (inputBuffsyn[0] == 0x06) {
									tbr = 1;
								} else if ((inputBuffsyn[0] == 0x11) || (inputBuffsyn[0] == 0x15)) {
									tbr = 6;
								} else if (inputBuffsyn[0] == 0x16) {
									tbr = 2;
								} else if (inputBuffsyn[0] == 0x01) {
									if (tbr < 12) {
										tbr = 12;
									}
								} else {
									if (inputBuffsyn[0] != 0x01) {
										tbr = 0;
										ja = 0;
										continue;
									}
								}
								if (ja == 10) {
									// For 0x01 frames bytes 9 (low) and 10 (high) add a length
									// when the 11th byte arrives, e.g. 0x10 and 0x01 give 12 + 16
									// + 256 = 284, capped at 8217.
									tbr = tbr + (inputBuffsyn[9]);
									tbr = tbr + (inputBuffsyn[10] * 256);
									if (tbr > inputBuffsyn.length - 1) {
										tbr = inputBuffsyn.length - 1;
									}
								}
								ja = ja + 1;
								// A frame is complete once the count of stored bytes reaches tbr,
								// e.g. tbr = 2 completes on the second byte (ja = 2, 3 > 2). A
								// zero first byte never completes a frame.
								if ((ja + 1) > tbr && inputBuffsyn[0] != 0) {
									lockedsyn = true;
									AppenderOut.debug("", SendSync.class, comp, debug);
									// 256 cannot be a received byte value, so it marks the slot
									// after the last byte. Relocking keeps later bytes from
									// overwriting the frame until a sender unlocks.
									inputBuffsyn[ja] = 256;
									ja = 0;
									AppenderOut.debug("Caiu na recep\u00e7\u00e3o pronta", SendSync.class,
											comp, debug);
									if (thrsyn != null) {
										// Wakes the sleep in SyncRun or waitPrintIdle, which only
										// inspect the buffer in their catch blocks.
										thrsyn.interrupt();
									}
								}
							}
						}
					}
					try {
						// Polls every 50 ms between reads.
						Thread.sleep(50);
					} catch (InterruptedException Ex) {
						// Nothing to do
					}
				}
			} catch (IOException e) {
				AppenderOut.error("Erro de leitura da serial " + e.toString(), SendSync.class, comp);
			}
		}
	}

}
